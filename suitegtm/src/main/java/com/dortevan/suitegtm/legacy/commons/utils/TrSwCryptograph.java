package com.dortevan.suitegtm.legacy.commons.utils;

import com.dortevan.suitegtm.legacy.commons.utils.exception.TrSwCryptographException;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;

/**
 * Utilitário para criptografar ou descriptografar informacoes.
 */
public final class TrSwCryptograph {

    /** Algoritmo da chave utilizada para criptografia */
    private static final String ALGO = "DES";
    
    /** Nome da propriedade com o algoritmo da cifra */
    private static final String ALGO_DB = "algorithm";

    /** Nome do arquivo de propriedades do algoritmo */
    private static final String PROPERTY_NAME = "cryptographKey";
    
    /** Nome da propriedade com a chave usada para a encriptação */
    private static final String PROPERTY_KEY = "key";
    
    private static IvParameterSpec iv = new IvParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
    
    private TrSwCryptograph() {}
    
    /**
     * Realiza a criptografia de uma string usando a chave e o algoritmo configurados
     *
     * @param data
     *          Texto a ser criptografado
     * @return String correspondente 
     * 			aos valores criptografados em Base64, ou nulo em caso de erro
     */
    public static String encrypt(String data) {
    	final ResourceBundle resourceBundle = ResourceBundle.getBundle(PROPERTY_NAME);
    	final String algorithm = resourceBundle.getString(ALGO_DB);
		String encryptedValue = null;
		final Key key = generateKey();
		try {
			
			   int length = data.length(); 
			   int qtdeSpacos = 0;
			   
			   // completa o texto com espacos antes de criptografar
			   qtdeSpacos = ((length + 7) / 8 * 8) - length;
			   
			   for(int i=0; i<qtdeSpacos; i++)
				   data += " ";
		         
			final Cipher c = Cipher.getInstance(algorithm);
			c.init(Cipher.ENCRYPT_MODE, key, iv);
			if (data != null) {
				final byte[] encVal = c.doFinal(data.getBytes());
				encryptedValue = Base64.encodeBase64String(encVal);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return encryptedValue;
	}
    
    /**
	 * Retorna a string descriptografada
	 *
	 * @param encryptedData
	 *            Dados a serem descriptografados
	 * @return String correspondente aos valores ja descriptografados
	 * @throws TrSwCryptographException
	 *             Erro ao descriptografar valores
	 */
    public static String decrypt(String encryptedData) throws TrSwCryptographException {
		String decryptedValue = null;
		final Key key = generateKey();
		final ResourceBundle resourceBundle = ResourceBundle.getBundle(PROPERTY_NAME);
		final String algorithm = resourceBundle.getString(ALGO_DB);
		try {
			final Cipher c = Cipher.getInstance(algorithm);
			c.init(Cipher.DECRYPT_MODE, key, iv);
			final byte[] decordedValue = Base64.decodeBase64(encryptedData);
			final byte[] decValue = c.doFinal(decordedValue);	
			decryptedValue = new String(decValue);
			decryptedValue = decryptedValue.replaceAll("\\s+$", "");
		} catch (final Exception e) {
			throw new TrSwCryptographException(e);
		}
		return decryptedValue;
	}
    
    /**
     * Configura a chave criptografia de acordo com o arquivo cryptographKey.properties
     *
     * @return Chave de acordo com algoritmo
     */
    private static Key generateKey() {
        final ResourceBundle resourceBundle = ResourceBundle.getBundle(PROPERTY_NAME);
        final String keyValue = resourceBundle.getString(PROPERTY_KEY);      
        final Key key = new SecretKeySpec(keyValue.getBytes(), ALGO);
        return key;
		
    }
    
    /**
	 * Codifica um texto em Base64
	 *
	 * @param value
	 *            Texto a ser codificado
	 * @return String codificada
	 * @throws TrSwCryptographException
	 *             Erro na codificação
	 */
	public static String encode(String value) throws TrSwCryptographException {
		String encodedValue = null;
		try {
			encodedValue = DatatypeConverter.printBase64Binary(value.getBytes(StandardCharsets.UTF_8));
		} catch (final Exception e) {
			throw new TrSwCryptographException(e);
		}
		return encodedValue;
	}

	/**
	 * Decodifica um texto em Base64
	 *
	 * @param value
	 *            Texto a ser decodificado
	 * @return Valor decodificado
	 * @throws TrSwCryptographException
	 *             Erro na decodificação
	 */
	public static String decode(String value) throws TrSwCryptographException {
		byte[] decodedValue = null;
		try {
			decodedValue = DatatypeConverter.parseBase64Binary(value);
		} catch (final Exception e) {
			throw new TrSwCryptographException(e);
		}
		return new String(decodedValue, StandardCharsets.UTF_8);
	}
	
}

/*
 * Encrypts and decrypts strings with AES in GCM mode, using a key that generateKey rebuilds from a
 * fixed constant on every call. encrypt draws a fresh IV, puts it in front of the ciphertext and
 * tag, and Base64-encodes the result. decrypt expects exactly that layout, so its input must come
 * from encrypt with the same key.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class TrSwTaxitCryptograph {

	private TrSwTaxitCryptograph() {

	}

	private static final String ALGO = "AES/GCM/NoPadding";
	private static final String KEY_ALGO = "AES";
	/**
	 * IV length in bytes; decrypt treats exactly this many leading bytes as the IV.
	 */
	private static final int GCM_IV_LENGTH = 12;
	/**
	 * Tag length in bits, i.e. 16 bytes added by doFinal, so a 5-byte input becomes 12 + 5 + 16 =
	 * 33 bytes before Base64.
	 */
	private static final int GCM_TAG_LENGTH = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String PROPERTY_NAME  = "cryptographKey";
	private static final String PROPERTY_KEY = "key";

	private static final String KEY_VALUE = "KEY_PLACEHOLDER0";

	/**
	 * Método utilizado para encriptar dados através do algoritmo AES/GCM/NoPadding
	 * 
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static String encrypt(String data) throws Exception {
		String encryptedValue = null;
		Key key = generateKey();
		try {
			Cipher c = Cipher.getInstance(ALGO);
			byte[] iv = new byte[GCM_IV_LENGTH];
			// A new random IV on each call makes equal inputs encrypt to different outputs.
			RANDOM.nextBytes(iv);
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
			//Verifica se a variavel data esta nula, caso não esta nula encripta
			if(data != null){
				// getBytes uses the platform default charset, and decrypt's new String does too,
				// so both sides must run with the same default.
				byte[] encVal = c.doFinal(data.getBytes());
				byte[] output = new byte[iv.length + encVal.length];
				System.arraycopy(iv, 0, output, 0, iv.length);
				System.arraycopy(encVal, 0, output, iv.length, encVal.length);
				encryptedValue = Base64.encodeBase64String(output);
			}
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException | InvalidAlgorithmParameterException e) {
					throw new Exception(e);
		}
		return encryptedValue;
	}
	/**
	 * Método utilizado para decriptar dados através do algoritmo AES/GCM/NoPadding 
	 * @param encryptedData
	 * @return
	 * @throws Exception
	 */
	public static String decrypt(String encryptedData) throws Exception {
		String decryptedValue = null;
		Key key = generateKey();
		try {
			Cipher c = Cipher.getInstance(ALGO);
			byte[] decordedValue = Base64.decodeBase64(encryptedData);
			// Input shorter than the IV prefix is rejected here; otherwise the doFinal length
			// below would be negative.
			if (decordedValue == null || decordedValue.length < GCM_IV_LENGTH) {
				throw new IllegalBlockSizeException("Dados encriptados inválidos");
			}
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, decordedValue, 0, GCM_IV_LENGTH));
			// A tag mismatch throws AEADBadTagException, a BadPaddingException, which is wrapped
			// in Exception.
			byte[] decValue = c.doFinal(decordedValue, GCM_IV_LENGTH, decordedValue.length - GCM_IV_LENGTH);
			decryptedValue = new String(decValue);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException | InvalidAlgorithmParameterException e) {
					throw new Exception(e);
		}
		return decryptedValue;
	}

	/*
	 * Método utilizado para gerar KEY 
	 * retorna chave gerada
	 */
	private static Key generateKey() {
		String keyValue = KEY_VALUE;
		// AES accepts only 16, 24 or 32 key bytes; any other length makes init throw
		// InvalidKeyException.
		Key key = new SecretKeySpec(keyValue.getBytes(), KEY_ALGO);
		return key;
	}

}

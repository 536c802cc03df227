package com.dortevan.suitegtm.legacy.commons.utils;

import com.dortevan.suitegtm.legacy.commons.utils.exception.TrSwCryptographException;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;

/**
 * An implementation of cryptographic operations.
 * 
 * 
 */
public final class TrSwCryptograph {
	private static final String		ALGO				= "DES";
	private static final String		ALGO_DB				= "DES/CBC/NoPadding";
	private static final String		PROPERTY_KEY		= "OFUSCADO";
	private static IvParameterSpec	iv					= new IvParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });

	/**
	 * Empty private constructor.
	 */
	private TrSwCryptograph() {

	}

	/**
	 * Encrypts the given data with DES after padding it with spaces, returning the result in Base64.
	 * 
	 * @param data : data to encrypt
	 * @return encrypted value, or null on failure
	 */
	public static String encrypt(String data) {
		// Null input or any cipher failure prints the stack trace and returns null instead of
		// throwing.
		String encryptedValue = null;
		Key key = generateKey();
		Cipher c;
		try {

			int length = data.length();
			int qtdeSpacos = 0;
			// Spaces pad the text to a multiple of 8, because NoPadding accepts only whole DES
			// blocks. Length 3 gets 21 spaces (24). Length 17 goes negative, so the fallback adds
			// 7 (24). Length 8 gets none.
			qtdeSpacos = (length % 8 * 8) - length;
			if (qtdeSpacos < 0) {
				qtdeSpacos = (8 - length % 8) % 8;
			}

			for (int i = 0; i < qtdeSpacos; i++) {
				data = data + " ";
			}

			c = Cipher.getInstance(ALGO_DB);
			c.init(Cipher.ENCRYPT_MODE, key, iv);
			if (data != null) {
				byte[] encVal = c.doFinal(data.getBytes());
				encryptedValue = Base64.encodeBase64String(encVal);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedValue;
	}

	/**
	 * Decrypts Base64 DES data and removes the trailing whitespace.
	 * 
	 * @param encryptedData : encrypted data
	 * @return decrypted value
	 * @throws TrSwCryptographException
	 */
	public static String decrypt(String encryptedData) throws TrSwCryptographException {
		String decryptedValue = null;
		Key key = generateKey();
		Cipher c;
		try {

			c = Cipher.getInstance(ALGO_DB);
			// The key and IV must be the same ones encrypt uses.
			c.init(Cipher.DECRYPT_MODE, key, iv);
			byte[] decordedValue = Base64.decodeBase64(encryptedData);
			byte[] decValue = c.doFinal(decordedValue);
			decryptedValue = new String(decValue);

			// limpa os espacos a direita
			decryptedValue = decryptedValue.replaceAll("\\s+$", "");
		} catch (Exception e) {
			// Every failure, malformed Base64 included, surfaces as TrSwCryptographException.
			throw new TrSwCryptographException(e);
		}
		return decryptedValue;
	}

	/**
	 * Generate an instance of Key using the provided hard-coded key
	 * 
	 * @return an instance of Key using the provided hard-coded key
	 */
	private static Key generateKey() { // NOPMD
		String keyValue = PROPERTY_KEY;
		// A new key object is built from the constant on every call.
		Key key = new SecretKeySpec(keyValue.getBytes(), ALGO);
		return key;
	}

	/**
	 * Encode a string with base64 implementation
	 * 
	 * @param value : string to encode
	 * @return : string encoded with Base64 algorithm
	 * @throws TrSwCryptographException
	 */
	public static String encode(String value) throws TrSwCryptographException {
		try {
			// encode and decode use UTF-8 explicitly, while encrypt and decrypt use the platform
			// charset.
			return DatatypeConverter.printBase64Binary(value.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new TrSwCryptographException(e);
		}
	}

	/**
	 * Decode a string with base64 implementation
	 * 
	 * @param value : encoded string
	 * @return : string decoded with Base64 algorithm
	 * @throws TrSwCryptographException
	 */
	public static String decode(String value) throws TrSwCryptographException {

		byte[] decodedValue = null;
		try {
			decodedValue = DatatypeConverter.parseBase64Binary(value);
		} catch (Exception e) {
			throw new TrSwCryptographException(e);
		}

		return new String(decodedValue, StandardCharsets.UTF_8);
	}

}

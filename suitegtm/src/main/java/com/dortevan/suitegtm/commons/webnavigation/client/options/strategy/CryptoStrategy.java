package com.dortevan.suitegtm.commons.webnavigation.client.options.strategy;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;

/**
 * Interface of an strategy for the crypto opperations
 */
public interface CryptoStrategy {

	/**
	 * Encode a string
	 * 
	 * @param str - The plain text to be encoded
	 * @return - Encoded String
	 */
	public String encode(String str) throws EnvironmentConfigurationException;
	/**
	 * Decode a string
	 * 
	 * @param str - Text Encoded
	 * @return - Plain String
	 */
	public String decode(String str) throws EnvironmentConfigurationException;
	
	/**
	 * Indicate if the given attribute holds an encrypted value
	 * 
	 * @param classOfAttribute - Class owning the attribute
	 * @param nameOfAttribute - Name of the attribute
	 * @return - true if is encrypted otherwise false
	 */
	public boolean isEncrypted(Class<?> classOfAttribute, String nameOfAttribute);
}

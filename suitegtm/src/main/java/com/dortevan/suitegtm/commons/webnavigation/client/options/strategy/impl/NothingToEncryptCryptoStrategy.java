package com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.impl;

import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.CryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;

/**
 * Just an Empty implementation of CryptoStrategy if developer
 * wants to do the crypto outside by him self just instantiate this class
 */
public class NothingToEncryptCryptoStrategy implements CryptoStrategy {

	@Override
	public String encode(String str) throws EnvironmentConfigurationException {
		return str;
	}

	@Override
	public String decode(String str) throws EnvironmentConfigurationException {
		return str;
	}

	@Override
	public boolean isEncrypted(Class<?> classOfAttribute, String nameOfAttribute) {
		// Returning false means IniWebClientOptions never calls encode or decode, so values are
		// used exactly as read and the file is never rewritten.
		return false;
	}
}

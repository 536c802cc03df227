/*
 * Crypto strategy that treats any attribute whose name contains pass, in any letter case, as a
 * secret and hands encoding and decoding to CryptoUtils.
 */
package com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.impl;

import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.CryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.security.crypto.CryptoUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the values to decode and any attribute that has
 * 'pass' in its name
 */
public class LegacySoftwayCryptoStrategy implements CryptoStrategy {

	@Override
	public String encode(String str) throws EnvironmentConfigurationException {
		return CryptoUtils.legacySoftwayCipherEncode(str);
	}

	@Override
	public String decode(String str) throws EnvironmentConfigurationException {
		return CryptoUtils.legacySoftwayCipherDecode(str);
	}

	@Override
	public boolean isEncrypted(Class<?> classOfAttribute, String nameOfAttribute) {
		// The class argument is ignored; for example proxyPassword and PASS both match, while a
		// null or empty name does not.
		return !StringUtils.isEmpty(nameOfAttribute) && nameOfAttribute.toLowerCase().contains("pass");
	}
}

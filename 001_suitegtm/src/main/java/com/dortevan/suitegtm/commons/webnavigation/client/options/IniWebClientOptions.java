package com.dortevan.suitegtm.commons.webnavigation.client.options;

import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.CryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.impl.NothingToEncryptCryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;

/**
 * Options read from the "WebClientOptions" section of an INI file. Each key is applied through its
 * public setter. Values the crypto strategy marks as encrypted are decoded, and plain values of
 * those keys are written back to the file encoded.
 */
public class IniWebClientOptions extends WebClientOptions {

	private String fileName;
	private String iniFilePath;
	private CryptoStrategy cryptoStrategy;

	public static final Logger logger = Logger.getLogger(IniWebClientOptions.class);

	/**
	 * A null strategy becomes NothingToEncryptCryptoStrategy, so cryptoStrategy is never null in
	 * tryToSet.
	 */
	public IniWebClientOptions(final CryptoStrategy cryptoStrategy) {
		if (cryptoStrategy == null) {
			this.cryptoStrategy = new NothingToEncryptCryptoStrategy();
		} else {
			this.cryptoStrategy = cryptoStrategy;
		}
	}

	public IniWebClientOptions() {
		this(null);
	}

	/**
	 * Load configurations from an INI file. The INI file must have a <code>WebClientOptions</code> section with all the
	 * attributes prefixed with <code>proxyOptions.</code> (for proxy settings only) or without this tag (all the other
	 * attributes). For instance: <br>
	 * <code>WebClientOptions<br>
	 * useSSL=true<br>
	 * useLaxRedirectStrategy=false<br>
	 * timeoutMillis=2000<br>
	 * proxyOptions.host=http://myproxy</code>
	 * 
	 * @param iniFilePath
	 *            path to INI file to be read
	 * @throws EnvironmentConfigurationException
	 */
	public void loadFromIni(final String iniFilePath) throws EnvironmentConfigurationException {
		readFromWini(IniUtils.loadWiniInstance(iniFilePath));
	}

	/**
	 * Load configurations from an INI file. The INI file must have a <code>WebClientOptions</code> section with all the
	 * attributes prefixed with <code>proxyOptions.</code> (for proxy settings only) or without this tag (all the other
	 * attributes). For instance: <br>
	 * <code>WebClientOptions<br>
	 * useSSL=true<br>
	 * useLaxRedirectStrategy=false<br>
	 * timeoutMillis=2000<br>
	 * proxyOptions.host=http://myproxy</code>
	 * 
	 * @param iniFile
	 *            file to be read
	 * @throws EnvironmentConfigurationException
	 */
	public void loadFromIni(final File iniFile) throws EnvironmentConfigurationException {
		readFromWini(IniUtils.loadWiniInstance(iniFile));
	}

	/**
	 * Load configurations from an INI file. The INI file must have a <code>WebClientOptions</code> section with all the
	 * attributes prefixed with <code>proxyOptions.</code> (for proxy settings only) or without this tag (all the other
	 * attributes). For instance: <br>
	 * <code>WebClientOptions<br>
	 * useSSL=true<br>
	 * useLaxRedirectStrategy=false<br>
	 * timeoutMillis=2000<br>
	 * proxyOptions.host=http://myproxy</code>
	 * 
	 * @param input
	 *            stream with the INI content to be read
	 * @throws EnvironmentConfigurationException
	 */
	public void loadFromIni(final InputStream input) throws EnvironmentConfigurationException {
		readFromWini(IniUtils.loadWiniInstance(input));
	}

	/**
	 * Load configurations from an INI file. The INI file must have a <code>WebClientOptions</code> section with all the
	 * attributes prefixed with <code>proxyOptions.</code> (for proxy settings only) or without this tag (all the other
	 * attributes). For instance: <br>
	 * <code>WebClientOptions<br>
	 * useSSL=true<br>
	 * useLaxRedirectStrategy=false<br>
	 * timeoutMillis=2000<br>
	 * proxyOptions.host=http://myproxy</code>
	 * 
	 * @param wini
	 *            already loaded INI to be read
	 */
	public void loadFromIni(final Wini wini) {
		readFromWini(wini);
	}

	private void readFromWini(final Wini wini) {
		// Reset on every load so log messages and the write-back never reuse a path from an
		// earlier load. Both stay empty when the Wini has no backing file, e.g. when it was read
		// from a stream.
		fileName = "";
		iniFilePath="";
		if (wini.getFile() != null) {
			fileName = wini.getFile().getName();
			iniFilePath = wini.getFile().getPath();
		}

		final Profile.Section webClientOptions = wini.get(WebClientOptions.class.getSimpleName());
		
		for (final String key : webClientOptions.keySet()) {
			// Splits on runs of dots, so "proxyOptions..host" gives ["proxyOptions", "host"]. Keys
			// with more than two parts are reported as invalid keys.
			final String[] subConfigs = key.split("\\.+");
			final String valueToSet = webClientOptions.get(key);
			try {
				if (subConfigs.length == 2) {
					// Both "proxy" and "proxyOptions" address the same ProxyOptions, which is
					// created on first use.
					if ("proxy".equals(subConfigs[0]) || "proxyOptions".equals(subConfigs[0])) {
						if (getProxyOptions() == null) {
							setProxyOptions(new ProxyOptions());
						}
						tryToSet(getProxyOptions(), subConfigs[1], valueToSet);
					} else {
						throw new NoSuchMethodException();
					}
				} else if (subConfigs.length == 1) {
					tryToSet(this, subConfigs[0], valueToSet);
				} else {
					throw new NoSuchMethodException();
				}
			} catch (final InvocationTargetException e) {
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_INVALID_VALUE, valueToSet, key, fileName));
			} catch (final NumberFormatException e) {
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_INVALID_VALUE, valueToSet, key, fileName));
			} catch (final NoSuchMethodException e) {
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_INVALID_KEY, valueToSet, key, fileName));
			} catch (final SecurityException e) {
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_ATTRIBUTE_NOT_ACCESSIBLE, valueToSet, key,
						fileName));
			} catch (final IllegalAccessException e) {
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_ATTRIBUTE_NOT_ACCESSIBLE, valueToSet, key,
						fileName));
			} catch (final Exception e) {
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_UNEXPECTED_CONFIG_ERROR, valueToSet, key,
						fileName, e.getMessage()));
			}
		}
	}

	/**
	 * Dynamically try to set a property from attribute name (key). <br>
	 * It works by calling the public setter (camelCase based on the key),<br>
	 * rather than setting directly a private/internal attribute.
	 */
	private void tryToSet(final Object obj, final String attributeName, String valueToSet)
			throws IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, EnvironmentConfigurationException {

		// Encryption is looked up against ProxyOptions for every attribute name, including
		// top-level ones.
		if (cryptoStrategy.isEncrypted(ProxyOptions.class, attributeName)) {
			final String CRYPTO = "crypto";
			final String PASS = "pass";
			final String BRACKET_R = "{";
			final String BRACKET_L = "}";
			boolean storedEncrypted = false;
			try {
				// The stored form is "crypto{...}". The prefix "crypto{" is 7 characters, hence
				// substring(7, length - 1); e.g. "crypto{abc}" decodes "abc".
				if (!valueToSet.startsWith(CRYPTO.concat(BRACKET_R)) || !valueToSet.endsWith(BRACKET_L)) {
					throw new Exception();
				}
				// Set before decoding, so a failing decode writes nothing back and the setter
				// receives the raw "crypto{...}" text.
				storedEncrypted = true;
				
				int length = valueToSet.length();
				valueToSet = cryptoStrategy.decode(valueToSet.substring(7, length - 1));

			} catch (Exception e) {
				// value not stored in the encrypted form yet: write it back encrypted
				String encodedPass = storedEncrypted ? null : cryptoStrategy.encode(valueToSet);
				// Only a plain value reaches here. The file gets the wrapped encoded form, while
				// the setter below still receives the plain value.
				if (encodedPass != null) {
					encodedPass = CRYPTO.concat(BRACKET_R).concat(encodedPass).concat(BRACKET_L);
					setFromFile(iniFilePath, PASS, encodedPass);
				}
			}
		}

		// Setters are tried in order String, int, Integer, boolean, Boolean, and the first match
		// wins; e.g. "timeoutMillis" maps to setTimeoutMillis. An unparsable int throws
		// NumberFormatException. Boolean.parseBoolean never fails: anything but "true" (any case)
		// becomes false.
		final String methodName = "set" + StringUtils.capitalize(attributeName);
		try {
			final Method method = obj.getClass().getMethod(methodName, String.class);
			method.invoke(obj, valueToSet);
		} catch (final NoSuchMethodException e1) {
			try {
				final Method method = obj.getClass().getMethod(methodName, int.class);
				final Integer intValue = Integer.parseInt(valueToSet);
				method.invoke(obj, intValue);
			} catch (final NoSuchMethodException e2) {
				try {
					final Method method = obj.getClass().getMethod(methodName, Integer.class);
					final Integer intValue = Integer.parseInt(valueToSet);
					method.invoke(obj, intValue);
				} catch (final NoSuchMethodException e3) {
					try {
						final Method method = obj.getClass().getMethod(methodName, boolean.class);
						final Boolean boolValue = Boolean.parseBoolean(valueToSet);
						method.invoke(obj, boolValue);
					} catch (final NoSuchMethodException e4) {
						// With no Boolean setter either, NoSuchMethodException reaches the caller
						// and is logged as an invalid key.
						final Method method = obj.getClass().getMethod(methodName, Boolean.class);
						final Boolean boolValue = Boolean.parseBoolean(valueToSet);
						method.invoke(obj, boolValue);
					}
				}
			}
		}
	}

	/**
	 * Rewrites the first section key whose first two parts, rejoined as "a.b", contain tagToFind,
	 * e.g. "proxyOptions.password" for "pass". The value is stored under that rejoined name.
	 * Failures are only logged.
	 */
	private void setFromFile(String iniFilePath, String tagToFind, String valueToSet) {
		
		if (iniFilePath == null || tagToFind == null || valueToSet == null) return;

		try {
			// Reloaded from disk rather than reusing the Wini being iterated by the caller.
			final Wini wini = IniUtils.loadWiniInstance(iniFilePath);
			String tag = WebClientOptions.class.getSimpleName();
			final Profile.Section webClientOptions = wini.get(tag);
			
			if (webClientOptions == null) return;
			
			for (final String key : webClientOptions.keySet()) {
				
				final String[] subConfigs = key.split("\\.+");
				
				if (subConfigs == null) return;
				
				if (subConfigs.length < 2) continue;
				
				String attribute = subConfigs[0].concat(".").concat(subConfigs[1]);
				
				if (!attribute.contains(tagToFind)) continue;
				
				wini.put(tag, attribute, valueToSet);
				// Writes the whole INI back to its file.
				wini.store();
				return;
			}
		} catch (EnvironmentConfigurationException e) {
			logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_READ_EXCEPTION, valueToSet, tagToFind, fileName, e.getMessage()));
		} catch (IOException e) {
			logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_IO_EXCEPTION, valueToSet, tagToFind, fileName, e.getMessage()));
		} catch (Exception e) {
			logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_UNEXPECTED_CONFIG_ERROR, valueToSet, tagToFind,
					fileName, e.getMessage()));
		}
	}
}

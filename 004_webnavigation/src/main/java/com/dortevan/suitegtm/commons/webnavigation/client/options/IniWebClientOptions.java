/*
 * Fills the inherited web client options from the WebClientOptions section of an INI file by
 * turning each key into a setter call found through reflection. Every loadFromIni overload ends in
 * readFromWini. That method remembers the file name and path, sends plain keys to this object and
 * proxy or proxyOptions keys to a lazily created ProxyOptions, and logs rather than throws any
 * failure on a single key. tryToSet first asks the crypto strategy whether the attribute holds a
 * secret: a value wrapped as crypto{...} is decoded, while a plain one is encoded and written back
 * to the same file through setFromFile. It then tries setters taking String, int, Integer, boolean
 * and Boolean, in that order.
 */
package com.dortevan.suitegtm.commons.webnavigation.client.options;

import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.CryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.impl.NothingToEncryptCryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;

/**
 * IniWebClientOptions contains properties for use with WebClient.
 * 
 * To update the default values set or apply an external file:
 * Call loadFromIni(String iniFilePath) method
 */
public class IniWebClientOptions extends WebClientOptions {
	
	/**
	 * Set by readFromWini before the section lookup and used only in log messages.
	 */
	private String fileName;
	/**
	 * Set by readFromWini; tells setFromFile which file to rewrite with an encoded secret.
	 */
	private String iniFilePath;
	/**
	 * Never null after construction; decides which attributes are secrets and how they are encoded
	 * and decoded.
	 */
	private CryptoStrategy cryptoStrategy;
	
	public static final Logger logger = Logger.getLogger(IniWebClientOptions.class);
	
	/**
	 * A null strategy becomes one whose isEncrypted always answers false, so tryToSet never
	 * touches encryption or rewrites the file.
	 */
	public IniWebClientOptions(CryptoStrategy cryptoStrategy) {
		if(cryptoStrategy == null) {
			this.cryptoStrategy = new NothingToEncryptCryptoStrategy(); 
		} else {
			this.cryptoStrategy = cryptoStrategy;
		}
	}
	
	public IniWebClientOptions() {
		this(null);
	}
	
	/**
	 * Used to load and replace your custom WebClientOptions
	 * @param iniFilePath
	 * @throws EnvironmentConfigurationException
	 */
	public void loadFromIni(String iniFilePath) throws EnvironmentConfigurationException {
		// Errors opening or parsing the file reach the caller as
		// EnvironmentConfigurationException; problems with single keys are only logged by
		// readFromWini.
		readFromWini(IniUtils.loadWiniInstance(iniFilePath));
	}
	/**
	 * @throws EnvironmentConfigurationException 
	 * @see loadFromIni(String iniFilePath)
	 */
	public void loadFromIni(File iniFile) throws EnvironmentConfigurationException {
		readFromWini(IniUtils.loadWiniInstance(iniFile));	
	}
	
	/**
	 * @param wini already loaded file
	 * @see loadFromIni(String iniFilePath)
	 */
	public void loadFromIni(Wini wini) {
		readFromWini(wini);		
	}
	
	/**
	 * Using reflection to load any parameter for the WebClientOptions class
	 * @param wini
	 */
	private void readFromWini(Wini wini) {
		fileName = wini.getFile().getName();
		iniFilePath = wini.getFile().getPath();
		// The section name is the simple class name, so the file needs a [WebClientOptions]
		// header; without it nothing is applied.
		Profile.Section webClientOptions = wini.get(WebClientOptions.class.getSimpleName());
		
		if (webClientOptions == null)
			return;
		
		for (String key : webClientOptions.keySet()) {
			// Splitting on runs of dots makes proxy.host and proxy..host both give two parts; a
			// key with three or more parts is rejected as unknown.
			String[] subConfigs = key.split("\\.+");
			
			//Write Property Values 
			String valueToSet = (String) webClientOptions.get(key);
			try {
				if(subConfigs.length == 2 ) {
					// Only the proxy prefixes may nest; ProxyOptions is created on first use, so a
					// file with no proxy keys leaves it as it was.
					if("proxy".equals(subConfigs[0]) || "proxyOptions".equals(subConfigs[0])) {
						if(this.getProxyOptions() == null) {
							this.setProxyOptions(new ProxyOptions());
						}
						tryToSet(this.getProxyOptions() , subConfigs[1], valueToSet);
					} else {  //Not part of WebClientOptions
						// Thrown so the shared catch below logs it as an invalid key and the loop
						// moves on to the next key.
						throw new NoSuchMethodException();
					}
				}else if (subConfigs.length == 1) {
					tryToSet(this, subConfigs[0], valueToSet);
				}else {  //Not part of WebClientOptions
					throw new NoSuchMethodException();
				}
			
			} catch (InvocationTargetException e) {
				// A setter that threw, or an int setter given a non-number, is reported as an
				// invalid value; the remaining keys are still processed.
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_INVALID_VALUE, valueToSet, key, fileName));
			} catch (NumberFormatException  e) {
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_INVALID_VALUE, valueToSet, key, fileName));
			} catch (NoSuchMethodException  e) {
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_INVALID_KEY, valueToSet, key, fileName));
			} catch (SecurityException e) {
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_ATTRIBUTE_NOT_ACCESSIBLE, valueToSet, key, fileName));
			} catch (IllegalAccessException e) {
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_ATTRIBUTE_NOT_ACCESSIBLE, valueToSet, key, fileName));
			} catch (Exception e) {
				// Any other failure, including an EnvironmentConfigurationException rethrown by
				// tryToSet when encoding fails, is logged with its message instead of stopping the
				// load.
				logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_UNEXPECTED_CONFIG_ERROR, valueToSet, key, fileName, e.getMessage()));
			}
		}
	}
	
	/**
	 * Try to set the attribute passed on the given attributeName with the passed value valueToSet 
	 * 
	 * @param obj
	 * @param attributeName
	 * @param valueToSet
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws EnvironmentConfigurationException
	 */
	private void tryToSet(Object obj, String attributeName, String valueToSet) throws IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, EnvironmentConfigurationException {
		
		// The strategy is asked about ProxyOptions for every target object, so top-level keys are
		// judged as if they belonged to ProxyOptions.
		if(cryptoStrategy.isEncrypted(ProxyOptions.class, attributeName)) {
			final String CRYPTO = "crypto";
			final String PASS = "pass";
			final String BRACKET_R = "{";
			final String BRACKET_L = "}";
			boolean storedEncrypted = false;
			
			try {
				// Example: crypto{abc} has length 11, so substring(7, 10) passes abc to decode and
				// the setter receives the decoded text.
				if(valueToSet.startsWith(CRYPTO.concat(BRACKET_R)) && valueToSet.endsWith(BRACKET_L)) {
					storedEncrypted = true;
					int length = valueToSet.length();
					valueToSet = cryptoStrategy.decode(valueToSet.substring(CRYPTO.length()+1 , length -1));
				}else{
					// Jumps to the catch below, which treats the value as plain text.
					throw new Exception();
				}
			}catch (Exception e) {
				String encodedPass;

				try {
					// A wrapped value that failed to decode is left alone in the file and passed
					// to the setter unchanged; plain text is encoded, wrapped as crypto{...} and
					// written back, while the setter still gets the plain text.
					encodedPass = storedEncrypted ? null : cryptoStrategy.encode(valueToSet);
					if(encodedPass != null) {
						encodedPass = CRYPTO.concat(BRACKET_R).concat(encodedPass).concat(BRACKET_L);
						// setFromFile matches PASS against key names, so the first nested key
						// containing pass receives the encoded form.
						setFromFile(iniFilePath, PASS, encodedPass);
					}
				} catch (EnvironmentConfigurationException e1) {
					throw e1;
				}
			}
		}
		
		// Example: attribute host becomes setHost.
		String methodName = "set" + StringUtils.capitalize(attributeName);
		
		try {
			Method method = obj.getClass().getMethod(methodName, String.class);
			method.invoke(obj, valueToSet);
		}catch (NoSuchMethodException e) {
			
			try {
				Method method = obj.getClass().getMethod(methodName, int.class);
				// A non-numeric value throws NumberFormatException here, which is not caught, so
				// no boolean setter is tried and readFromWini logs an invalid value.
				Integer intValue = Integer.parseInt(valueToSet);
				method.invoke(obj, intValue);
			}catch (NoSuchMethodException e1) {
				
				try {
					Method method = obj.getClass().getMethod(methodName, Integer.class);
					Integer intValue = Integer.parseInt(valueToSet);
					method.invoke(obj, intValue);
				}catch (NoSuchMethodException e2) {
					
					try {
						Method method = obj.getClass().getMethod(methodName, boolean.class);
						// parseBoolean yields true only for true in any letter case; any other
						// text, even yes or 1, sets false.
						Boolean boolValue = Boolean.parseBoolean(valueToSet);
						method.invoke(obj, boolValue);
					}catch (NoSuchMethodException e3) {
						// Last attempt: if there is no Boolean setter either, this
						// NoSuchMethodException leaves the method and is logged as an invalid key.
						Method method = obj.getClass().getMethod(methodName, Boolean.class);
						Boolean boolValue = Boolean.parseBoolean(valueToSet);
						method.invoke(obj, boolValue);
					}
				}
			}
		}
	}
	
	/**
	 * Try to update or write the value into file (permission required)
	 * @param iniFilePath
	 * @param tagToFind
	 * @param valueToSet
	 */
	private void setFromFile(String iniFilePath, String tagToFind, String valueToSet) {
		
		// Nothing is written without a path, a tag and a value; iniFilePath stays null until
		// readFromWini has run.
		if (iniFilePath == null || tagToFind == null || valueToSet == null)
			return;
		
		String tag;
		
		try {
			// Reloads the file into a separate instance, so the section that readFromWini is
			// iterating is not changed.
			Wini wini = IniUtils.loadWiniInstance(iniFilePath);
			tag = WebClientOptions.class.getSimpleName();
			Profile.Section webClientOptions;
			webClientOptions = wini.get(tag);
			
			if (webClientOptions == null)
				return;
			
			Iterator<String> keys = webClientOptions.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				String[] subConfigs = key.split("\\.+");
				String attribute;
				
				// Only nested keys such as proxy.password are candidates.
				if(subConfigs == null || subConfigs.length < 2)
					continue;
					
				attribute = subConfigs[0].concat(".").concat(subConfigs[1]);
				
				// Substring match: the first key whose prefix.name contains the tag is overwritten
				// and the file saved at once; later matches are untouched.
				if (attribute.contains(tagToFind)) {
					wini.put(tag, attribute, valueToSet);
					wini.store();
					return;
				}
			}
		}catch (EnvironmentConfigurationException e) {
			// Write-back failures are only logged, so the setter still receives the plain value.
			logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_READ_EXCEPTION, valueToSet, tagToFind, fileName, e.getMessage()));
			
		}catch (IOException e) {
			logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_IO_EXCEPTION, valueToSet, tagToFind, fileName, e.getMessage()));
		
		}catch (Exception e) {
			logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_UNEXPECTED_CONFIG_ERROR, valueToSet, tagToFind, fileName, e.getMessage()));
		}
	}
}

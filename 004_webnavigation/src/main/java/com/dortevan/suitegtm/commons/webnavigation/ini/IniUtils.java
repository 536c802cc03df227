package com.dortevan.suitegtm.commons.webnavigation.ini;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.io.File;
import java.io.IOException;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;

/**
 * Provide functionality to help in the process of load an INI resource and
 * resolve it into a {@code Wini} instance
 */
public class IniUtils {

    /**
     * Load an INI properties resource and contain into a {@code Wini} instance.
     * 
     * @throws EnvironmentConfigurationException
     *             If an error occurs during the process of resolve file.
     */
    public static Wini loadWiniInstance(File iniFile) throws EnvironmentConfigurationException {
	try {
	    return new Wini(iniFile);
	} catch (InvalidFileFormatException e) {
	    // Must stay before the IOException catch: ini4j's InvalidFileFormatException extends
	    // IOException, so swapping the order would not compile, and malformed content would lose
	    // its own message key.
	    throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_INI_INVALID_FORMAT_FILE_EXCEPTION, e,
		    iniFile.getPath());
	} catch (IOException e) {
	    // Covers a missing or unreadable file; the path is passed along so the message can name
	    // it.
	    throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_FILE_READ_EXCEPTION, e, iniFile.getPath());
	}
    }

    /**
     * Load an INI properties resource and contain into a {@code Wini} instance.
     * 
     * @throws EnvironmentConfigurationException
     *             If an error occurs during the process of resolve file.
     * @see #loadWiniInstance(File)
     */
    public static Wini loadWiniInstance(String iniFilePath) throws EnvironmentConfigurationException {

	// A relative path resolves against the process working directory.
	return loadWiniInstance(new File(iniFilePath));
    }
}

package com.dortevan.suitegtm.commons.webnavigation.ini;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;

/**
 * Ini files utilities
 *
 */
public class IniUtils {

    /**
     * Reads an ini file and stores its information into a Wini instance
     *
     * @param inputStream ini file input stream to read
     * @return Wini instance that represents the ini read
     * @throws EnvironmentConfigurationException
     */
    public static Wini loadWiniInstance(InputStream inputStream)
            throws EnvironmentConfigurationException {
        try {
            return new Wini(inputStream);
        } catch (InvalidFileFormatException ex) {
            // A stream has no path, so an empty string fills the message parameter.
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_INI_INVALID_FORMAT_FILE_EXCEPTION, ex, "");
        } catch (IOException ex) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_FILE_READ_EXCEPTION, ex, "");
        }
    }

    /**
     * Reads an ini file and stores its information into a Wini instance
     *
     * @param iniFile ini file to read
     * @return Wini instance that represents the ini read
     * @throws EnvironmentConfigurationException
     */
    public static Wini loadWiniInstance(File iniFile)
            throws EnvironmentConfigurationException {
        try {
            return new Wini(iniFile);
        } catch (InvalidFileFormatException ex) {
            // Both failures report the file path so the message points at the offending file.
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_INI_INVALID_FORMAT_FILE_EXCEPTION, ex, iniFile.getPath());
        } catch (IOException ex) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_FILE_READ_EXCEPTION, ex, iniFile.getPath());
        }
    }

    /**
     * Reads an ini file and stores its information into a Wini instance
     *
     * @param iniFilePath path of the ini file to read
     * @return Wini instance that represents the ini read
     * @throws EnvironmentConfigurationException
     */
    public static Wini loadWiniInstance(String iniFilePath)
            throws EnvironmentConfigurationException {
        // Delegates to the File overload; a null path makes new File throw NullPointerException
        // before any read.
        return (loadWiniInstance(new File(iniFilePath)));
    }
}

/*
 * Collects keystore helpers for TLS client authentication: loading a JKS file, opening the Windows
 * personal certificate store through the SunMSCAPI provider, and a trust strategy for HttpClient.
 * loadKeyStore builds on loadEmptyJavaKeystore. Each loader turns the checked JDK exceptions into
 * EnvironmentConfigurationException, carrying a message key plus the file path or store name
 * involved.
 */
package com.dortevan.suitegtm.commons.webnavigation.security.ssl;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.log4j.Logger;

public class DigitalCertificateUtils {

    protected static final Logger logger = Logger.getLogger(DigitalCertificateUtils.class);

    public static final String DEFAULT_JAVA_KEYSTORE = "JKS"; //$NON-NLS-1$

    /**
     * Store type for the current user's personal certificates under SunMSCAPI; its key entries
     * hold private keys usable for client authentication.
     */
    public static final String WINDOWS_PERSONAL_STORE = "Windows-MY"; //$NON-NLS-1$

    /**
     * Store type for the Windows trusted root certificates.
     */
    public static final String WINDOWS_TRUST_STORE = "Windows-ROOT"; //$NON-NLS-1$

    public static final String WINDOWS_DEFAULT_CERTIFICATE_PROVIDER = "SunMSCAPI"; //$NON-NLS-1$

    public static final String WINDOWS_ALTERNATE_CERTIFICATE_PROVIDER = "SunPKCS11"; //$NON-NLS-1$

    /**
     * In HttpClient, returning false does not reject a chain; it hands every chain to the default
     * trust manager's normal checks instead of accepting it outright.
     */
    public static final TrustStrategy PERMISSIVE_TRUST_STRATEGY = new TrustStrategy() {
        @Override
        public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            return false;
        }
    };

    /**
     * Returns a JKS instance that is not yet loaded; the caller must call load, with a stream or
     * null, before reading entries, or KeyStore methods throw KeyStoreException.
     */
    public static KeyStore loadEmptyJavaKeystore() throws EnvironmentConfigurationException {
        KeyStore ks = null;

        try {
            ks = KeyStore.getInstance(DEFAULT_JAVA_KEYSTORE);
        } catch (KeyStoreException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_TYPE_EXCEPTION, e,
                    DEFAULT_JAVA_KEYSTORE);
        }

        return ks;
    }

    public static KeyStore loadKeyStore(final String filePath, String password) throws EnvironmentConfigurationException {
        KeyStore ks = null;

        // A null password is replaced by an empty one, since toCharArray below would fail on null.
        if (password == null) {
            password = "";
        }

        try {
            ks = DigitalCertificateUtils.loadEmptyJavaKeystore();
            // try-with-resources closes the stream whether load succeeds or throws.
            try (FileInputStream in = new FileInputStream(filePath)) {
                ks.load(in, password.toCharArray());
            }
        } catch (CertificateException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_CERTIFICATE_EXCEPTION, e,
                    filePath);
        } catch (FileNotFoundException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_FILE_NOT_FOUND_EXCEPTION, e,
                    filePath);
        } catch (IOException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_IO_EXCEPTION, e, filePath);
        } catch (NoSuchAlgorithmException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_ALGORITHM_EXCEPTION, e,
                    filePath);
        }

        return ks;
    }

    public static KeyStore loadPersonalCertificatesFromOS() throws EnvironmentConfigurationException {
        KeyStore ks = null;


        try {
            ks = KeyStore.getInstance(WINDOWS_PERSONAL_STORE, WINDOWS_DEFAULT_CERTIFICATE_PROVIDER);
            // The MSCAPI store reads its entries from the operating system rather than a file, so
            // it is loaded with a null stream and a null password.
            ks.load(null, null);
            
            logger.info("Listando certificados encontrados: ");
            Enumeration<String> aliasEnum = ks.aliases();
            // Only aliases of key entries, those holding a private key, are logged;
            // certificate-only entries are skipped in the log but remain in the returned store.
            while (aliasEnum.hasMoreElements()) {
            	String aliasKey = aliasEnum.nextElement();            	
				if (ks.isKeyEntry(aliasKey)) {
					logger.info(aliasKey);
				}
			}            

        } catch (KeyStoreException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_TYPE_PROVIDER_EXCEPTION,
                    e, WINDOWS_PERSONAL_STORE, WINDOWS_DEFAULT_CERTIFICATE_PROVIDER);
        } catch (NoSuchProviderException e) {
            throw new EnvironmentConfigurationException(
                    MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_UNKNOWN_PROVIDER_EXCEPTION, e,
                    WINDOWS_DEFAULT_CERTIFICATE_PROVIDER, WINDOWS_PERSONAL_STORE);
        } catch (NoSuchAlgorithmException e) {
            // An unknown store type reuses the unknown-provider message key, passing only the
            // store name as argument.
            throw new EnvironmentConfigurationException(
                    MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_UNKNOWN_PROVIDER_EXCEPTION, e, WINDOWS_PERSONAL_STORE);
        } catch (CertificateException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_CERTIFICATE_EXCEPTION, e,
                    WINDOWS_PERSONAL_STORE);
        } catch (IOException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_IO_EXCEPTION, e,
                    WINDOWS_PERSONAL_STORE);
        }
        // The returned store is already loaded, unlike the one from loadEmptyJavaKeystore, so
        // callers read entries from it directly.
        return ks;
    }
}

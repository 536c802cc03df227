/*
 * Builds KeyStore instances for client-certificate use: an empty store of the JDK's JKS type, a
 * JKS store read from a file with a password, and the Windows personal store read through the
 * SunMSCAPI provider. Each checked exception the KeyStore API throws in these methods is wrapped
 * in EnvironmentConfigurationException. The wrapper carries a message key plus the store type,
 * provider or file path as arguments, so callers handle a single exception type. Store and
 * provider names are exposed as constants for use elsewhere.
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DigitalCertificateUtils {

    /**
     * Within this class, only the personal-store loader writes to it, listing the aliases it
     * finds.
     */
    protected final static Logger logger = LogManager.getLogger(DigitalCertificateUtils.class);

    /**
     * Tipo de certificate store padrão do Java
     */
    public final static String DEFAULT_JAVA_KEYSTORE = "JKS";

    /**
     * Tipo de certificate store do Windows
     */
    public final static String WINDOWS_PERSONAL_STORE = "Windows-MY";

    /**
     * Tipo de certificate store do Windows para Certicados CA
     * 
     */
    public final static String WINDOWS_TRUST_STORE = "Windows-ROOT";

    /**
     * Registro de provider do Windows
     */
    public final static String WINDOWS_DEFAULT_CERTIFICATE_PROVIDER = "SunMSCAPI";

    /**
     * Registro de provider alternativo do Windows.
     */
    public final static String WINDOWS_ALTERNATE_CERTIFICATE_PROVIDER = "SunPKCS11";

    /**
     * aceita qualquer cadeia de certificados do servidor (opção acceptAnyServerCertificate)<BR/>
     * <BR/>
     * org.apache.http.conn.ssl.TrustStrategy<BR/>
     */

    public final static TrustStrategy PERMISSIVE_TRUST_STRATEGY = new TrustStrategy() {                // NOPMD
        @Override
        public boolean isTrusted(
                final X509Certificate[] chain, String authType) throws CertificateException {
            return true;
        }
    };

    /**
     * Cria um KeyStore vazio do tipo padrão do Java ({@value #DEFAULT_JAVA_KEYSTORE}).
     * 
     * @return KeyStore não carregado
     * @throws EnvironmentConfigurationException se o tipo de KeyStore não estiver disponível
     */

    public static KeyStore loadEmptyJavaKeystore() throws EnvironmentConfigurationException {
        KeyStore ks = null;
        try {
            // getInstance returns an uninitialized store; load must be called on it, with a null
            // stream to start it empty, before entries can be read or set. A KeyStoreException
            // here means no installed provider supplies JKS.
            ks = KeyStore.getInstance(DigitalCertificateUtils.DEFAULT_JAVA_KEYSTORE);
        } catch (final KeyStoreException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_TYPE_EXCEPTION, e, new Object[] { DigitalCertificateUtils.DEFAULT_JAVA_KEYSTORE });
        }
        return ks;
    }

    /**
     * Carrega o Keystore Java através do path informado.
     * 
     * @param filePath Caminho absoluto do arquivo
     * @param password Senha do certificado
     * @return KeyStore carregado
     */
    public static KeyStore loadKeyStore(String filePath, String password) throws EnvironmentConfigurationException {
        KeyStore ks = null;
        if (password == null) {
            // A null password is read as empty, so load receives an empty char array instead of
            // toCharArray failing on null.
            password = "";
        }
        try {
            // An EnvironmentConfigurationException from this call is not among the catches below
            // and propagates unchanged.
            ks = loadEmptyJavaKeystore();
            // try-with-resources closes the stream after load, also when load throws; the
            // exception then reaches the catches below.
            try (FileInputStream input = new FileInputStream(filePath)) {
                ks.load(input, password.toCharArray());
            }

        } catch (CertificateException e) {

            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_CERTIFICATE_EXCEPTION, e, new Object[] { filePath });
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // keep its own message key. A wrong JKS password surfaces from load as an IOException.
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_FILE_NOT_FOUND_EXCEPTION, e, new Object[] { filePath });
        } catch (final IOException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_IO_EXCEPTION, e, new Object[] { filePath });
        } catch (final NoSuchAlgorithmException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_ALGORITHM_EXCEPTION, e, new Object[] { filePath });
        }
        return ks;
    }

    /**
     * Carrega os certificados pessoais diretamente do armazenamento de certificados do sistema.
     * 
     * @return certificados pessoais do sistema.
     * @throws EnvironmentConfigurationException se o armazenamento não puder ser carregado
     */
    public static KeyStore loadPersonalCertificatesFromOS() throws EnvironmentConfigurationException {
        KeyStore ks = null;

        try {
            // Windows-MY is the current user's personal store, opened through the SunMSCAPI
            // provider. Where that provider is not installed, getInstance throws
            // NoSuchProviderException.
            ks = KeyStore.getInstance(DigitalCertificateUtils.WINDOWS_PERSONAL_STORE, DigitalCertificateUtils.WINDOWS_DEFAULT_CERTIFICATE_PROVIDER);
            // Loading with a null stream and null password reads the entries from the operating
            // system's store instead of from a file.
            ks.load(null, null);
            logger.info("Listando certificados encontrados: ");
            final Enumeration<String> aliasEnum  = ks.aliases();
            while (aliasEnum.hasMoreElements()) {
                String aliasKey = aliasEnum.nextElement();
                // Only key entries, meaning aliases with a private key usable for client
                // authentication, are logged. Certificate-only entries stay in the returned store
                // but are not listed.
                if (ks.isKeyEntry(aliasKey)) {
                    logger.info(aliasKey);
                }
                   
            }
        } catch (final KeyStoreException e) {
            // KeyStoreException can come from getInstance, aliases or isKeyEntry, and all of them
            // are reported under the same key with store type and provider.
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_TYPE_PROVIDER_EXCEPTION, e, new Object[] { DigitalCertificateUtils.WINDOWS_PERSONAL_STORE,
                    DigitalCertificateUtils.WINDOWS_DEFAULT_CERTIFICATE_PROVIDER });
        } catch (final NoSuchProviderException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_UNKNOWN_PROVIDER_EXCEPTION, e, new Object[] {
                    DigitalCertificateUtils.WINDOWS_DEFAULT_CERTIFICATE_PROVIDER, DigitalCertificateUtils.WINDOWS_PERSONAL_STORE });
        } catch (final NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException from load reuses the unknown-provider message key, with
            // only the store name as argument.
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_UNKNOWN_PROVIDER_EXCEPTION, e, new Object[] { DigitalCertificateUtils.WINDOWS_PERSONAL_STORE });
        } catch (final CertificateException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_CERTIFICATE_EXCEPTION, e, new Object[] { DigitalCertificateUtils.WINDOWS_PERSONAL_STORE });
        } catch (final IOException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_IO_EXCEPTION, e, new Object[] { DigitalCertificateUtils.WINDOWS_PERSONAL_STORE });
        }
        return ks;
    }
}

/*
 * STAND-IN for the "Windows-MY" personal certificate store of Windows. It reads the PKCS12 file
 * certificados.p12 (two valid client certificates and one expired) and names each entry by the
 * common name of its certificate, as the Windows store shows it. The store is read-only; the
 * password the caller passes for a key is ignored, as on Windows.
 */
package com.dortevan.suitegtm.stubs.mscapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public final class WindowsMyKeyStore extends KeyStoreSpi {

    static final String STORE_FILE = "certificados.p12";
    static final char[] STORE_PASSWORD = "suitegtm".toCharArray();

    private KeyStore file;
    /** name shown by the store -> alias inside the PKCS12 file */
    private final Map<String, String> names = new LinkedHashMap<String, String>();

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try (InputStream in = WindowsMyKeyStore.class.getClassLoader().getResourceAsStream(STORE_FILE)) {
            file = KeyStore.getInstance("PKCS12");
            file.load(in, STORE_PASSWORD);
            names.clear();
            for (String alias : Collections.list(file.aliases())) {
                names.put(commonName((X509Certificate) file.getCertificate(alias)), alias);
            }
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }

    public static String commonName(X509Certificate certificate) {
        try {
            for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            throw new IllegalStateException(e);
        }
        return certificate.getSubjectX500Principal().getName();
    }

    private String alias(String name) {
        return names.get(name);
    }

    @Override
    public Key engineGetKey(String name, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return alias(name) == null ? null : file.getKey(alias(name), STORE_PASSWORD);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String name) {
        try {
            return alias(name) == null ? null : file.getCertificateChain(alias(name));
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String name) {
        try {
            return alias(name) == null ? null : file.getCertificate(alias(name));
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Date engineGetCreationDate(String name) {
        try {
            return alias(name) == null ? null : file.getCreationDate(alias(name));
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(names.keySet());
    }

    @Override
    public boolean engineContainsAlias(String name) {
        return names.containsKey(name);
    }

    @Override
    public int engineSize() {
        return names.size();
    }

    @Override
    public boolean engineIsKeyEntry(String name) {
        return names.containsKey(name);
    }

    @Override
    public boolean engineIsCertificateEntry(String name) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, String> entry : names.entrySet()) {
            if (engineGetCertificate(entry.getKey()).equals(cert)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void engineSetKeyEntry(String name, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // Refuses to add a key entry in this stub, whereas the SunMSCAPI Windows-MY store can add
        // a key entry and its chain to the Windows personal store.
        throw new KeyStoreException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineSetKeyEntry(String name, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String name, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineDeleteEntry(String name) throws KeyStoreException {
        // Deleting fails too in this stub, where SunMSCAPI removes the entry's certificate from
        // the Windows store.
        throw new KeyStoreException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("Windows-MY stand-in is read-only");
    }
}

/*
 * Wraps the legacy TrSwCryptograph calls so callers deal only with
 * EnvironmentConfigurationException: encoding turns a null result into that exception, and
 * decoding rewraps the library's checked exception.
 */
package com.dortevan.suitegtm.commons.webnavigation.security.crypto;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwCryptograph;
import com.dortevan.suitegtm.legacy.commons.utils.exception.TrSwCryptographException;

/**
 * Cifra legada Softway das senhas gravadas nos arquivos INI, delegada a
 * TrSwCryptograph (chave e algoritmo do bundle cryptographKey).
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Only null counts as failure here; any other result, including an empty string, is returned
     * unchanged.
     */
    public static String legacySoftwayCipherEncode(String str) throws EnvironmentConfigurationException {
        String encoded = TrSwCryptograph.encrypt(str);
        if (encoded == null) {
            throw new EnvironmentConfigurationException("Falha ao criptografar o valor informado.");
        }
        return encoded;
    }

    /**
     * The library exception is kept as the cause, and whatever decrypt returns, null included,
     * passes through as is.
     */
    public static String legacySoftwayCipherDecode(String str) throws EnvironmentConfigurationException {
        try {
            return TrSwCryptograph.decrypt(str);
        } catch (TrSwCryptographException e) {
            throw new EnvironmentConfigurationException("Falha ao descriptografar o valor informado.", e);
        }
    }
}

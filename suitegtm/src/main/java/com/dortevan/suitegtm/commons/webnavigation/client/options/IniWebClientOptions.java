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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;

/**
 * Estrutura que define opções de configuração de um WebClient através de um
 * arquivo INI. Adicionalmente, herda opções configuráveis de WebClientOptions e
 * realiza a leitura utilizando a API Ini4J.
 *
 * Opções de uso:
 * <ul>
 * <li>IniWebClientOptions():Opções padrão através de WebClientOptions()
 * <li>IniWebClientOptions(CryptoStrategy):Estrategia de criptografia
 * </ul>
 *
 * Opções de atribuição de valores:
 * <ul>
 * <li>loadFromIni(String)</li> Carrega opções a partir de uma String contendo o
 * caminho de um arquivo INI
 * <li>loadFromIni(File)</li> Carrega opções a partir de um File
 * <li>loadFromIni(InputStream)</li> Carrega opções a partir de um InputStream
 * <li>loadFromIni(Wini)</li> Carrega opções a partir de um Wini
 * </ul>
 *
 */
public class IniWebClientOptions extends  WebClientOptions {

    private String fileName;
    private String iniFilePath;
    private CryptoStrategy cryptoStrategy;
    public static final Logger logger = LogManager.getLogger(IniWebClientOptions.class);

    /**
     * Cria uma instância de IniWebClientOptions com CryptoStrategy.
     *
     * @param cryptoStrategy - estratégia de criptografia; se nula, nada é criptografado
     */
    public IniWebClientOptions(CryptoStrategy cryptoStrategy) {
        if (cryptoStrategy == null) {
            this.cryptoStrategy = new NothingToEncryptCryptoStrategy();
        } else {
            this.cryptoStrategy = cryptoStrategy;
        }
    }

    /**
     * Cria uma instância de IniWebClientOptions com opções padrão.
     */
    public IniWebClientOptions() {
        this(null);
    }

    /**
     * Carrega opções a partir de uma String contendo o caminho de um arquivo
     * INI.
     *
     * @param iniFilePath - String contendo o caminho de arquivo INI.
     * @throws EnvironmentConfigurationException - falha ao carregar o arquivo INI
     */
    public void loadFromIni(String iniFilePath) throws EnvironmentConfigurationException {
        readFromWini(IniUtils.loadWiniInstance(iniFilePath));
    }

    /**
     * Carrega opções a partir de um File
     *
     * @param iniFile - arquivo INI
     * @throws EnvironmentConfigurationException - falha ao carregar o arquivo INI
     */
    public void loadFromIni(File iniFile) throws EnvironmentConfigurationException {
        readFromWini(IniUtils.loadWiniInstance(iniFile));

    }

    /**
     * Carrega opções a partir de um InputStream
     *
     * @param input - conteúdo INI
     * @throws EnvironmentConfigurationException - falha ao carregar o conteúdo INI
     */
    public void loadFromIni(InputStream input) throws EnvironmentConfigurationException {
        readFromWini(IniUtils.loadWiniInstance(input));
    }

    /**
     * Carrega opções a partir de um Wini
     * 
     * @param wini - instância Wini já carregada
     */
    public void loadFromIni(Wini wini) {
        readFromWini(wini);
    }

    /**
     * Applies each key of the "WebClientOptions" section to a setter. A one-part key targets this
     * object. "proxy.x" or "proxyOptions.x" targets the proxy options, which are created when
     * absent. Each bad key is logged and skipped, so one invalid entry never stops the rest from
     * loading. A missing section leaves every option unchanged.
     */
    private void readFromWini(Wini wini) {
        String valueToSet;
        // Reset on every load so warnings and the write-back path never carry values from an
        // earlier file. Both stay empty when the Wini has no backing file.
        fileName = "";
        iniFilePath = "";
        if (wini.getFile() != null) {
            fileName = wini.getFile().getName();
            iniFilePath = wini.getFile().getPath();
        }
        Profile.Section webClientOptions = wini.get(WebClientOptions.class.getSimpleName());
        if (webClientOptions == null) {
            return;
        }
        for (String key : webClientOptions.keySet()) {
            // Runs of dots count as one separator, so "proxy..host" splits into the same two parts
            // as "proxy.host".
            String[] subConfigs = key.split("\\.+");
            valueToSet = webClientOptions.get(key);
            try {
                if (subConfigs.length == 2) {
                    if ("proxy".equals(subConfigs[0]) || "proxyOptions".equals(subConfigs[0])) {
                        if (getProxyOptions() == null) {
                            setProxyOptions(new ProxyOptions());
                        }
                        tryToSet(getProxyOptions(), subConfigs[1], valueToSet);
                    } else {
                        // Unknown prefixes and keys with three or more parts all end up as the
                        // invalid-key warning.
                        throw new NoSuchMethodException();
                    }
                } else if (subConfigs.length == 1) {
                    tryToSet(this, subConfigs[0], valueToSet);
                } else {
                    throw new NoSuchMethodException();
                }
            } catch (InvocationTargetException e) {
                logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_INVALID_VALUE, valueToSet, key, this.fileName));
            } catch (NumberFormatException e) {
                logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_INVALID_VALUE, valueToSet, key, this.fileName));
            } catch (NoSuchMethodException e) {
                logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_INVALID_KEY, valueToSet, key, this.fileName));
            } catch (SecurityException e) {
                logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_ATTRIBUTE_NOT_ACCESSIBLE, valueToSet, key, this.fileName));
            } catch (IllegalAccessException e) {
                logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_ATTRIBUTE_NOT_ACCESSIBLE, valueToSet, key, this.fileName));
            } catch (Exception e) {
                logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_UNEXPECTED_CONFIG_ERROR, valueToSet, key, this.fileName, e.getMessage()));
            }
        }
    }

    /**
     * Looks up a setter named "set" plus the capitalized attribute, trying parameter types in this
     * order: String, int, Integer, boolean, Boolean. The first match wins, so a String setter
     * shadows any numeric overload. Example: "port" with "8080" reaches setPort(int) only when no
     * setPort(String) exists.
     */
    private void tryToSet(Object obj, String attributeName, String valueToSet) throws IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, EnvironmentConfigurationException {
        final String CRYPTO = "crypto";
        final String PASS = "pass";
        final String BRACKET_R = "{";
        final String BRACKET_L = "}";
        // For an attribute the strategy marks as encrypted, a value wrapped as "crypto{...}" is
        // unwrapped and decoded before it is set. A plain value is set as it is, and its encoded
        // form is written back to the file.
        if (cryptoStrategy.isEncrypted(ProxyOptions.class, attributeName)) {
            if (valueToSet.startsWith(CRYPTO.concat(BRACKET_R)) && valueToSet.endsWith(BRACKET_L)) {
                try {
                    // Drops the 7-character "crypto{" prefix and the 1-character "}" suffix, so
                    // "crypto{abc}" becomes "abc".
                    valueToSet = valueToSet.substring(CRYPTO.length() + BRACKET_R.length(), valueToSet.length() - BRACKET_L.length());
                    valueToSet = cryptoStrategy.decode(valueToSet);
                } catch (Exception e) {
                    // Decode failures are wrapped so readFromWini reports them as an invalid
                    // value.
                    throw new InvocationTargetException(e);
                }
            } else {
                // Valor ainda não criptografado: grava a versão criptografada no arquivo
                String encodedPass = cryptoStrategy.encode(valueToSet);
                if (encodedPass != null) {
                    encodedPass = CRYPTO.concat(BRACKET_R).concat(encodedPass).concat(BRACKET_L);
                    setFromFile(iniFilePath, PASS, encodedPass);
                }
            }
        }
        String methodName = "set".concat(StringUtils.capitalize(attributeName));
        try {
            Method method = obj.getClass().getMethod(methodName, String.class);
            method.invoke(obj, valueToSet);
        } catch (NoSuchMethodException e1) {
            try {
                Method method = obj.getClass().getMethod(methodName, int.class);
                // A non-numeric value throws NumberFormatException here, which readFromWini logs
                // as an invalid value.
                Integer intValue = Integer.parseInt(valueToSet);
                method.invoke(obj, intValue);
            } catch (NoSuchMethodException e2) {
                try {
                    Method method = obj.getClass().getMethod(methodName, Integer.class);
                    Integer intValue = Integer.parseInt(valueToSet);
                    method.invoke(obj, intValue);
                } catch (NoSuchMethodException e3) {
                    try {
                        Method method = obj.getClass().getMethod(methodName, boolean.class);
                        // parseBoolean never fails: anything other than "true", ignoring case,
                        // yields false.
                        Boolean boolValue = Boolean.parseBoolean(valueToSet);
                        method.invoke(obj, boolValue);
                    } catch (NoSuchMethodException e4) {
                        // When no overload matches, this NoSuchMethodException reaches the caller
                        // and is logged as an invalid key.
                        Method method = obj.getClass().getMethod(methodName, Boolean.class);
                        Boolean boolValue = Boolean.parseBoolean(valueToSet);
                        method.invoke(obj, boolValue);
                    }
                }
            }
        }
    }

    /**
     * Rewrites the first key in the section whose first two parts contain tagToFind, then stores
     * the file. One-part keys are skipped. Failures are only logged, so the load that triggered
     * the write still continues.
     */
    private void setFromFile(String iniFilePath, String tagToFind, String valueToSet) {
        if ((iniFilePath == null) || (tagToFind == null) || (valueToSet == null)) {
            return;
        }
        try {
            Wini wini = IniUtils.loadWiniInstance(iniFilePath);
            String tag = WebClientOptions.class.getSimpleName();
            Profile.Section webClientOptions = wini.get(tag);
            if (webClientOptions == null) {
                return;
            }

            for (String key : webClientOptions.keySet()) {
                String[] subConfigs = key.split("\\.+");
                if (subConfigs == null) {
                    return;
                }
                if (subConfigs.length < 2) {
                    continue;
                }
                String attribute = subConfigs[0].concat(".").concat(subConfigs[1]);
                if (attribute.contains(tagToFind)) {
                    // Writes under the normalized "a.b" form, so "proxy..pass" is stored as
                    // "proxy.pass".
                    wini.put(tag, attribute, valueToSet);
                    wini.store();
                    return;
                }
            }
        } catch (EnvironmentConfigurationException e) {
            logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_READ_EXCEPTION, valueToSet, tagToFind, this.fileName, e.getMessage()));
        } catch (IOException e) {
            logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOAD_KEYSTORE_IO_EXCEPTION, valueToSet, tagToFind, this.fileName, e.getMessage()));
        } catch (Exception e) {
            logger.warn(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_INI_UNEXPECTED_CONFIG_ERROR, valueToSet, tagToFind, this.fileName, e.getMessage()));
        }
    }

}

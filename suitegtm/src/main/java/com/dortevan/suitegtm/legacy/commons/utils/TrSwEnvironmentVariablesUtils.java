package com.dortevan.suitegtm.legacy.commons.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilitário para substituir variáveis de ambiente (${VAR} ou %VAR%) em valores.
 */
public final class TrSwEnvironmentVariablesUtils {

    private static final Pattern ENV_VAR = Pattern.compile("\\$\\{(\\w+)\\}|%(\\w+)%");

    private TrSwEnvironmentVariablesUtils() {}

    /**
     * Substitui as variáveis de ambiente encontradas no valor; as que não
     * existem no ambiente ficam como estão.
     *
     * @param value valor a resolver
     * @return valor com as variáveis substituídas, ou nulo se o valor for nulo
     */
    public static String resolveValueWithEnvVars(String value) {
        if (value == null) {
            return null;
        }
        final Matcher matcher = ENV_VAR.matcher(value);
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            final String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            final String envValue = System.getenv(name);
            matcher.appendReplacement(result, Matcher.quoteReplacement(envValue != null ? envValue : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}

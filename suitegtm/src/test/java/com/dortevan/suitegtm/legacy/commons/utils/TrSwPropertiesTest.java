/*
 * Checks that TrSwProperties replaces ${NAME} and %NAME% with environment variable values when
 * loading, skips keys listed as excluded and leaves unknown variables untouched. load borrows a
 * real environment variable so the expected values can be computed. It keeps that variable's name
 * and value in shared static fields, which the assertions then read.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TrSwPropertiesTest {

    /**
     * String.format turns %1$s into the variable name and %% into %, and Properties.load then
     * turns the doubled backslash into one, so windows becomes %NAME% followed by a single
     * backslash and retorno.
     */
    static final String CONTENT = "pasta=${%1$s}/retorno\n"
            + "windows=%%%1$s%%\\\\retorno\n"
            + "senha=${%1$s}\n"
            + "desconhecida=${SUITEGTM_SEM_VALOR} e %%SUITEGTM_SEM_VALOR%%\n";

    static String name;
    static String value;

    static TrSwProperties load(TrSwProperties properties) throws Exception {
        for (Map.Entry<String, String> env : System.getenv().entrySet()) {
            // Only a name made of word characters, with a non-empty value, is usable in both
            // reference syntaxes.
            if (env.getKey().matches("\\w+") && !env.getValue().isEmpty()) {
                name = env.getKey();
                value = env.getValue();
                break;
            }
        }
        properties.load(new StringReader(String.format(CONTENT, name)));
        return properties;
    }

    @Test
    void resolvesEnvironmentVariablesButInTheKeysLeftOut() throws Exception {
        // The exclusion Senha matches the key senha, so the comparison ignores case.
        TrSwProperties properties = load(new TrSwProperties(true, Arrays.asList("Senha")));
        assertEquals(value + "/retorno", properties.getProperty("pasta"));
        assertEquals(value + "\\retorno", properties.getProperty("windows"));
        assertEquals("${" + name + "}", properties.getProperty("senha"));
        assertEquals("${SUITEGTM_SEM_VALOR} e %SUITEGTM_SEM_VALOR%", properties.getProperty("desconhecida"));
        // A default passed to getProperty is resolved as well, while a missing key without a
        // default stays null.
        assertEquals(value, properties.getProperty("ausente", "%" + name + "%"));
        assertNull(properties.getProperty("ausente"));

        TrSwProperties all = load(new TrSwProperties(true, Collections.<String>emptyList()));
        assertEquals(value, all.getProperty("senha"));
        // The no-argument constructor resolves nothing.
        assertEquals("${" + name + "}", load(new TrSwProperties()).getProperty("senha"));
    }
}

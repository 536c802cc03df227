/*
 * Tests loading web client options from the WebClientOptions section of an ini file. Timeouts, the
 * redirect mode and proxy settings are read, the clear-text proxy password is rewritten into the
 * file in encrypted form, and a second load decrypts it into an object equal to the first. The
 * other test shows that a value that does not parse, an unknown key and an empty host leave the
 * defaults in place.
 */
package com.dortevan.suitegtm.commons.webnavigation.client.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.impl.LegacySoftwayCryptoStrategy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniWebClientOptionsTest {

    @TempDir
    Path dir;

    @Test
    void loadsTheSectionAndKeepsThePasswordEncryptedInTheIni() throws Exception {
        File ini = dir.resolve("robo.ini").toFile();
        // The password is in clear text and the login uses an escaped backslash, as a user would
        // type them.
        Files.write(ini.toPath(), ("[WebClientOptions]\n"
                + "connectionTimeout=30\nsocketTimeout=40\nconnectionRequestTimeout=50\n"
                + "useLaxRedirectStrategy=true\n"
                + "proxy.enabled=true\nproxy.type=NTLM\nproxy.host=proxy.empresa\nproxy.port=3128\n"
                + "proxy.user=EMPRESA\\joao\nproxy.pass=segredo\n").getBytes(StandardCharsets.UTF_8));

        // Built with the legacy crypto strategy, which the test expects to encrypt the password
        // when it is written back and decrypt it when it is read.
        IniWebClientOptions first = new IniWebClientOptions(new LegacySoftwayCryptoStrategy());
        first.loadFromIni(ini.getPath());

        assertEquals(30, first.getConnectionTimeout());
        assertEquals(40, first.getSocketTimeout());
        assertEquals(50, first.getConnectionRequestTimeout());
        assertTrue(first.isUseLaxRedirectStrategy());
        assertTrue(first.isProxyCredentialsConfigured());
        assertEquals("NTLM", first.getProxyOptions().getType());
        assertEquals("proxy.empresa", first.getProxyOptions().getHost());
        assertEquals(3128, first.getProxyOptions().getPort());
        assertEquals("EMPRESA\\joao", first.getProxyOptions().getUser());
        assertEquals("segredo", first.getProxyOptions().getPass());

        String written = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
        // The rewrite may put spaces around the equals sign, so both forms are accepted; the value
        // must start with the crypto{ marker.
        assertTrue(written.contains("proxy.pass = crypto{") || written.contains("proxy.pass=crypto{"), written);
        // The clear password must be gone from the whole file, not only from its key.
        assertFalse(written.contains("segredo"));

        IniWebClientOptions second = new IniWebClientOptions(new LegacySoftwayCryptoStrategy());
        // Loaded through the File overload rather than the path String, so both entry points run;
        // equals must hold across the encrypted round trip.
        second.loadFromIni(ini);
        assertEquals("segredo", second.getProxyOptions().getPass());
        assertEquals(first, second);
    }

    @Test
    void invalidValuesAndUnknownKeysKeepTheDefaults() throws Exception {
        File ini = dir.resolve("robo.ini").toFile();
        // socketTimeout is not a number, naoExiste is not an option and proxy.host is empty.
        Files.write(ini.toPath(), "[WebClientOptions]\nsocketTimeout=abc\nnaoExiste=1\nproxy.host=\n".getBytes(StandardCharsets.UTF_8));

        // Default constructor, with no crypto strategy given.
        IniWebClientOptions options = new IniWebClientOptions();
        options.loadFromIni(ini);

        assertEquals(new WebClientOptions().getSocketTimeout(), options.getSocketTimeout());
        // An empty host counts as no proxy configured.
        assertFalse(options.isProxyConfigured());
    }
}

/*
 * Checks that a certificate saved in the storage config wins over the one named in the ini. The
 * ini names ACME, the config names another company, and the site must see exactly one login, with
 * the config's certificate.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ACME;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.child;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ini;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiscomexWebStorageConfigTest {

    @Test
    void aValidCertificateOfTheStorageConfigIsTheOneThatLogsIn(@TempDir Path root) throws Exception {
        HttpsServer server = SiscomexWebRun.startSite();
        try {
            File config = root.resolve("conexao.cfg").toFile();
            Files.write(config.toPath(), "CertificateDocument=BETA IMPORTADORA S A:98765432000110\n".getBytes(StandardCharsets.UTF_8));

            // -StorageConfig points the program at the file written just above.
            SiscomexWebRun.run(server, root, "LOGIN", Collections.singletonMap("LOGIN", child(ini(ACME, ""))),
                    "-SD", "-StorageConfig=" + config.getAbsolutePath());

            // A single entry also shows the ini's certificate was never tried.
            assertEquals(Collections.singletonList("BETA IMPORTADORA S A:98765432000110"), SiscomexImportSite.SITE.logins());
        } finally {
            server.stop(0);
        }
    }
}

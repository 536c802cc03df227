/*
 * Checks that when a document is preselected in WebClientOptions, the TLS connection presents the
 * matching client certificate and the option is rewritten to that certificate's full label.
 * presentedCertificate runs a one-off web action against the test server's certificate endpoint
 * and returns what it answered. robotOptions builds the base options that this test and the
 * chooser-dialog test both pass to WebClient.configureInstance before making a request.
 */
package com.dortevan.suitegtm.commons.webnavigation.security.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.Test;

class CertificateByDocumentTest {

    static class Context extends AbstractWebNavigationContext {
    }

    /** Asks the stand-in which client certificate the TLS connection presented. */
    static String presentedCertificate(int port) throws WebNavigationException {
        // One-element array so the anonymous action, which can only capture effectively final
        // locals, can hand its result back to the caller.
        String[] seen = new String[1];
        new AbstractWebAction<Context>() {
            @Override
            protected int doAction(Context context) throws WebNavigationException {
                // get returns the HTTP status and the body is read afterwards, so the result reads
                // as status, a space, then the server's answer.
                int status = get("https://127.0.0.1:" + port + "/certificado");
                seen[0] = status + " " + getResponseContent();
                return status;
            }
        }.callAction(new Context());
        return seen[0];
    }

    static WebClientOptions robotOptions() {
        WebClientOptions options = new WebClientOptions();
        options.setLoadClientCertificatesFromOS(true);
        options.setAcceptAnyServerCertificate(true);
        return options;
    }

    @Test
    void thePreselectedDocumentChoosesTheCertificate() throws Exception {
        HttpsServer server = GovernmentSitesServer.start(0);
        try {
            WebClientOptions options = robotOptions();
            // Both the selected flag and the document are set before configureInstance, so the
            // action's client is configured with them.
            options.setCertificateSelected(true);
            options.setCertificate("98765432000110");
            WebClient.configureInstance(options);

            assertEquals("200 BETA IMPORTADORA S A:98765432000110", presentedCertificate(server.getAddress().getPort()));
            // The option no longer holds the bare document but the chosen certificate's
            // name:document label.
            assertEquals("BETA IMPORTADORA S A:98765432000110", options.getCertificate());
        } finally {
            server.stop(0);
        }
    }
}

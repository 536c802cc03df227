/*
 * Checks that without a preselected document the certificate request opens a Swing dialog with a
 * combo box of certificates, and that the entry the user picks is the one presented over TLS. The
 * request runs on another thread through CertificateByDocumentTest.presentedCertificate because it
 * blocks until the dialog is answered. Meanwhile the test thread polls the open windows for the
 * combo box, checks its items, selects one and confirms it on the event thread, then waits for the
 * request's result.
 */
package com.dortevan.suitegtm.commons.webnavigation.security.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CertificateChooserDialogTest {

    /**
     * Depth-first search of the component tree: a component is tested before its children and the
     * first match wins; returns null when nothing matches.
     */
    static <C> C find(Container container, Class<C> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                C found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void withoutDocumentTheUserPicksAmongTheValidCertificates() throws Exception {
        HttpsServer server = GovernmentSitesServer.start(0);
        try {
            WebClient.configureInstance(CertificateByDocumentTest.robotOptions());
            int port = server.getAddress().getPort();
            // Runs off the test thread because the request blocks while the dialog waits; an
            // exception becomes the result string so the final assertion shows it.
            CompletableFuture<String> presented = CompletableFuture.supplyAsync(() -> {
                try {
                    return CertificateByDocumentTest.presentedCertificate(port);
                } catch (Exception e) {
                    return e.toString();
                }
            });

            JComboBox<?> combo = null;
            JOptionPane pane = null;
            // Polls up to 100 times at 100 ms, about 10 seconds, for a showing window that holds a
            // combo box.
            for (int wait = 0; wait < 100 && combo == null; wait++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && find(window, JComboBox.class) != null) {
                        combo = find(window, JComboBox.class);
                        pane = find(window, JOptionPane.class);
                    }
                }
            }
            assertNotNull(combo);
            List<Object> offered = new ArrayList<Object>();
            for (int i = 0; i < combo.getItemCount(); i++) {
                offered.add(combo.getItemAt(i));
            }
            // Exactly two certificates must be offered; the list itself is the failure message.
            assertEquals(2, offered.size(), offered.toString());
            assertEquals(true, offered.contains("ACME COMERCIO EXTERIOR LTDA:12345678000195"));
            assertEquals(true, offered.contains("BETA IMPORTADORA S A:98765432000110"));

            JComboBox<?> chosen = combo;
            JOptionPane dialog = pane;
            // Swing components are changed on the event dispatch thread; setting the pane's value
            // to OK_OPTION answers the dialog as if OK were pressed.
            SwingUtilities.invokeAndWait(() -> {
                chosen.setSelectedItem("ACME COMERCIO EXTERIOR LTDA:12345678000195");
                dialog.setValue(JOptionPane.OK_OPTION);
            });

            // Waits at most 30 seconds for the unblocked request to finish with the chosen
            // certificate.
            assertEquals("200 ACME COMERCIO EXTERIOR LTDA:12345678000195", presented.get(30, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}

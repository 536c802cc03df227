/*
 * Runs main on a background thread with a storage config whose stored certificate is not among
 * those the site offers. It then plays the user through Swing: it waits for the certificate combo
 * box, checks the certificates offered, picks one and confirms. After main returns, it closes the
 * window still showing through its Fechar button. Finally it checks that the site saw a single
 * login with the picked certificate and that the config now stores it. Components are found by
 * walking the component tree of each showing window, polled every 100 ms.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.child;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ini;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.Retorno;
import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The login job with the dialogs on: the user picks the certificate, the storage config keeps it. */
class SiscomexWebLoginTest {

    /**
     * The certificate the test picks; the same text is expected in the site's login list and in
     * the stored config.
     */
    static final String BETA = "BETA IMPORTADORA S A:98765432000110";

    /**
     * Depth-first search that returns the first component of the type, descending into nested
     * containers; it returns null when there is none.
     */
    static <C> C find(Container container, Class<C> type) {
        for (Component component : container.getComponents()) {
            C found = type.isInstance(component) ? type.cast(component)
                    : component instanceof Container ? find((Container) component, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The showing window holding a component of the type (and, for a button, the text), waited for. */
    static <C> C waitFor(Class<C> type, String text) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 s, and returns null on timeout; a non-null
        // text is only for JButton lookups, since the match is cast to JButton.
        for (int wait = 0; wait < 300; wait++) {
            for (Window window : Window.getWindows()) {
                // Windows not showing are skipped, so closed dialogs from earlier runs are not
                // matched.
                C found = window.isShowing() ? find(window, type) : null;
                if (found != null && (text == null || text.equals(((JButton) found).getText()))) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void theUserPicksTheCertificateWhenTheStoredOneHasExpiredAndTheLoginStoresIt(@TempDir Path root) throws Exception {
        HttpsServer server = SiscomexWebRun.startSite();
        try {
            // The stored certificate belongs to a company the site does not offer, so the program
            // has to ask the user.
            File config = root.resolve("conexao.cfg").toFile();
            Files.write(config.toPath(), "LoginDone=true\nCertificateDocument=GAMA TRADING LTDA:11222333000181\n".getBytes(StandardCharsets.UTF_8));
            // main blocks while the chooser is open, so it runs on another thread while this one
            // drives the dialog.
            CompletableFuture<Retorno> run = CompletableFuture.supplyAsync(() -> {
                try {
                    // ini(null, ...) leaves out the CERTIFICADO section, so the ini names no
                    // certificate.
                    return SiscomexWebRun.run(server, root, "LOGIN", Collections.singletonMap("LOGIN", child(ini(null, ""))),
                            "-StorageConfig=" + config.getAbsolutePath());
                } catch (Exception e) {
                    // Wrapped as unchecked because a Supplier cannot throw checked exceptions;
                    // run.get reports it as an ExecutionException.
                    throw new IllegalStateException(e);
                }
            });

            JComboBox<?> combo = waitFor(JComboBox.class, null);
            assertNotNull(combo);
            List<Object> offered = new ArrayList<Object>();
            for (int i = 0; i < combo.getItemCount(); i++) {
                offered.add(combo.getItemAt(i));
            }
            // Compared as sets, since the order of the combo's items is not asserted.
            assertEquals(new HashSet<Object>(Arrays.asList("ACME COMERCIO EXTERIOR LTDA:12345678000195", BETA)), new HashSet<Object>(offered));
            // The option pane is looked up in the combo's own dialog, so setValue reaches the
            // right chooser.
            JOptionPane chooser = find(SwingUtilities.getWindowAncestor(combo), JOptionPane.class);
            // Selection and confirmation run on the event dispatch thread; setting OK_OPTION as
            // the pane's value confirms the chooser as pressing OK would.
            SwingUtilities.invokeAndWait(() -> {
                combo.setSelectedItem(BETA);
                chooser.setValue(JOptionPane.OK_OPTION);
            });

            // Waits at most 60 s for main to return.
            Retorno retorno = run.get(60, TimeUnit.SECONDS);
            // A window with a Fechar button is still showing after main returns, and it is closed
            // here.
            JButton fechar = waitFor(JButton.class, "Fechar");
            assertNotNull(fechar);
            SwingUtilities.invokeAndWait(fechar::doClick);

            assertEquals(Collections.singletonList(BETA), SiscomexImportSite.SITE.logins());
            String stored = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
            assertTrue(stored.contains("CertificateDocument=" + BETA) && stored.contains("LoginDone=true"), stored);
            // The child's di.ini and a top-level SuiteGTM.log both come back in the return zip.
            assertTrue(retorno.children.get("LOGIN").containsKey("di.ini") && retorno.entries.containsKey("SuiteGTM.log"));
        } finally {
            // Each test starts its own server and stops it even when an assertion fails.
            server.stop(0);
        }
    }
}

/*
 * Checks that the dialog's main shows the dialog: main runs on a daemon thread so it cannot hold
 * the JVM, and the test polls the open windows every 100 ms, about 10 seconds at most, then
 * disposes what it found and waits up to 5 seconds for main.
 */
package com.dortevan.suitegtm.commons.webnavigation.debug;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Window;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

class ContentAidedDevelopmentDialogTest {

    @Test
    void mainOpensTheDebugDialog() throws Exception {
        Thread main = new Thread(() -> ContentAidedDevelopmentDialog.main(new String[0]));
        main.setDaemon(true);
        main.start();

        JDialog dialog = null;
        for (int wait = 0; wait < 100 && dialog == null; wait++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof ContentAidedDevelopmentDialog && window.isShowing()) {
                    dialog = (JDialog) window;
                }
            }
        }
        assertNotNull(dialog);
        dialog.dispose();
        main.join(5000);
    }
}

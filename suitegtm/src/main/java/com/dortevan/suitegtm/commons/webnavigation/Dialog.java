/*
 * Shows simple Swing dialogs through static methods that share one current dialog, one option pane
 * and an error flag, so each new call replaces the dialog that dialogDispose and the close button
 * act on. showDialog opens a non-modal message and adds a close button when isError is true.
 * showDialogCaptcha shows an image with a text field in a modal confirm dialog and returns the
 * typed value, or shows an error message when no image is given. dialogDispose closes the current
 * dialog based on the error flag and its force argument.
 */
package com.dortevan.suitegtm.commons.webnavigation;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

public class Dialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Replaced on every show call; only the latest pane can be reached.
     */
    private static JOptionPane optionPane;

    private static JDialog dialog;
    /**
     * Set only by showDialog. While it is true, dialogDispose(false) leaves the dialog open, so
     * closing notices stay until a forced close or the user closes them.
     */
    private static boolean error;

    /**
     * Close-button handler: disposes the current dialog and then sends it a window-closing event.
     */
    private static class DrawListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (Dialog.dialog == null)
                return;

            Dialog.dialog.dispose();
            
            Dialog.dialog.dispatchEvent(new WindowEvent(Dialog.dialog, WindowEvent.WINDOW_CLOSING));
        }
    }

    public static void showDialog(String message, String title, boolean isError) {
        
        error = isError;

        dialog = new JDialog();
        // The empty options array leaves the pane with no buttons of its own, so only the added
        // close button or the window's close control dismisses it.
        optionPane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
                new Object[] {}, null);

        // Atributos da caixa de dialogo
        dialog.setSize(200, 200);
        dialog.setLocationRelativeTo(null);
        dialog.setTitle(title);
        // Non-modal, so showDialog returns at once and the calling thread keeps running while the
        // dialog is shown.
        dialog.setModal(false);
        dialog.setUndecorated(false);

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(optionPane);

        // Packing happens before the button is added, so the size is worked out without it.
        dialog.pack();

      //Se foi enviado a opcao "exibirFechar"
        if (isError) {
            // Create button
            JButton button = new JButton("Fechar");
            button.setVisible(true);
            button.addActionListener(new DrawListener());
            button.setSize(200, 200);
            //Alinhar a esquerda
            button.setHorizontalAlignment(SwingConstants.LEFT);
            optionPane.add(button);
        }

        dialog.setVisible(true);
    }

    /**
     * Metodo utilizado para exibir a imagem do captcha, permite ao usuario digitar
     * o valor no campo e devolve a string escrita
     * 
     * @param image
     * @param isError
     * @return
     */
    public static String showDialogCaptcha(Image image, Boolean isError) {
        
        // Returns the typed text only when it is non-empty and OK was pressed (response 0);
        // cancelling, closing or leaving the field empty gives null.
        if (image != null) {
            // Only the parameter is reassigned; the shared error flag keeps its value.
            isError = false;
        
            dialog = new JDialog();
            optionPane = new JOptionPane(null, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
                    new Object[] {}, null);
    
            // Atributos da caixa de dialogo
            dialog.setSize(200, 200);
            dialog.setLocationRelativeTo(null);
            dialog.setModal(false);
            dialog.setUndecorated(false);
    
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setContentPane(optionPane);
    
            dialog.pack();
    
            JLabel jLabelIMAGE = new JLabel(new ImageIcon(image));
    
            JFormattedTextField jTextFieldCaptcha = new JFormattedTextField();
            jTextFieldCaptcha.setText("");
            jTextFieldCaptcha.setPreferredSize(new Dimension(20, 20));
            jTextFieldCaptcha.setColumns(12);
            
            JComponent[] fields = {
            jLabelIMAGE,
            jTextFieldCaptcha};
    
            // showConfirmDialog is modal and blocks until the user answers, using dialog only as
            // its parent.
            int response = JOptionPane.showConfirmDialog(
                dialog,
                fields,
                "Captcha",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
            
            String captchaValue = jTextFieldCaptcha.getText();
            
            // JOptionPane.OK_OPTION equals 0.
            if ((!StringUtils.isEmpty(captchaValue)) && (response == 0)) {
                return captchaValue;
            }
        } else {
            // With a null image, a modal error message is shown and the method returns null.
            isError = true;
            dialog = new JDialog();
            optionPane = new JOptionPane(null, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null,
                new Object[] {}, null);

            // Atributos da caixa de dialogo
            dialog.setSize(200, 200);
            dialog.setLocationRelativeTo(null);
            dialog.setModal(false);
            dialog.setUndecorated(false);

            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setContentPane(optionPane);

            dialog.pack();

            JLabel information = new JLabel();
            information.setText("Erro ao tentar recuperar o captcha para prosseguir o processamento.");
            
            JLabel tryAgainLater = new JLabel();
            tryAgainLater.setText("Por favor tente novamente em alguns minutos.");

            // Create button
            JButton button = new JButton("Fechar");
            button.setVisible(true);
            button.addActionListener(new DrawListener());
            button.setSize(200, 200);
            //Alinhar a esquerda
            button.setHorizontalAlignment(SwingConstants.LEFT);
            optionPane.add(button);

            JComponent[] fields = {
            information,
            tryAgainLater};

            JOptionPane.showMessageDialog(
                dialog,
                fields,
                "Aviso",
                JOptionPane.ERROR_MESSAGE);
        }

        return null;
    }
    
    /**
     * With force false the dialog closes only when the last showDialog call was not an error; with
     * force true it always closes. A null dialog means no dialog has been shown yet.
     */
    public static void dialogDispose(boolean forceDispose) {
        if (dialog == null)
            return;

        if (!error) {
            dialog.dispose();
        }

        if (forceDispose) {
            dialog.dispose();
        }
    }

    /**
     * Hides the current dialog and sends a window-closing event whose source is this instance
     * rather than the current dialog.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (dialog == null)
            return;

        dialog.setVisible(false);
        dialog.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }
}

/*
 * Shows small non-modal Swing windows through static methods that all reuse one shared dialog
 * field, so only the most recently created window can be closed by dialogDispose or the button
 * listener. showDialog displays a message, with a Fechar button when its error flag is set, and
 * that flag decides whether dialogDispose(false) closes the window. showDialogCaptcha asks the
 * user to type the text of an image, or shows an error message when no image is given.
 */
package com.dortevan.suitegtm.commons.webnavigation;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

public class Dialog extends JDialog implements ActionListener {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static and overwritten by every show call, so earlier windows can no longer be reached
	 * through it.
	 */
	private static JOptionPane optionPane;
	private static JDialog dialog;
	/**
	 * Set only by showDialog; showDialogCaptcha leaves it unchanged.
	 */
	private static boolean error;

	
	public static void showDialog(String message, String title,boolean error) {
		Dialog.error = error;
		
		dialog = new JDialog();
		// The empty options array removes the pane's default buttons, so a plain message window
		// has no button and stays until code disposes it.
		optionPane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, new Object[] {}, null);

	    dialog.setSize(200, 200);
	    dialog.setLocationRelativeTo(null);
	    dialog.setTitle(title);
	    dialog.setModal(false);
	    dialog.setUndecorated(false);
	    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	    dialog.setContentPane(optionPane);
	    dialog.pack();
    
	    // Error windows get a Fechar button whose listener disposes the shared dialog.
	    if (error){
		    JButton button = new JButton("Fechar");
		    button.setVisible(true);
		    button.addActionListener(new DrawListener());
		    
		    button.setSize(200, 200);
		    button.setHorizontalAlignment(SwingConstants.LEFT);
		    
		    optionPane.add(button);
	    }
    
	    // Non-modal, so this call returns at once and the caller keeps running while the window is
	    // shown.
	    dialog.setVisible(true);
	}
	
	public static String showDialogCaptcha(Image image, Boolean isErrorDialog) {
		String captchaValue = null;
		
		if (image != null) {
			isErrorDialog = false;
			
			dialog = new JDialog();
			optionPane = new JOptionPane(null, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, new Object[] {}, null);
			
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
		    
		    Object[] array = {jLabelIMAGE, jTextFieldCaptcha};
		    // showConfirmDialog is modal and blocks until the user answers; the dialog built above
		    // serves only as its parent.
		    int answer =  JOptionPane.showConfirmDialog(dialog, array, "Captcha", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		    
		    captchaValue = jTextFieldCaptcha.getText();
		    // The typed text is returned only when it is non-empty and the user chose OK (0);
		    // cancel, closing the window or an empty field all fall through to return null.
		    if (!StringUtils.isEmpty(captchaValue) && answer == 0) {
		    	return captchaValue;
		    }
		    
		} else {
			isErrorDialog = true;
			
			dialog = new JDialog();
			// With no image an error message is shown instead, and this path always ends with a
			// null return.
			optionPane = new JOptionPane(null, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null, new Object[] {}, null);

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

		    JButton button = new JButton("Fechar");
		    button.setVisible(true);
		    button.addActionListener(new DrawListener());
		    
		    button.setSize(200, 200);
		    button.setHorizontalAlignment(SwingConstants.LEFT);
		    
		    optionPane.add(button);
		    
		    Object[] array = {information, tryAgainLater};
		    // Modal, so the method returns only after the user dismisses the message.
		    JOptionPane.showMessageDialog(dialog, array, "Aviso", JOptionPane.ERROR_MESSAGE);
		}
	    
	    return null;
	}


	private static class DrawListener implements ActionListener {
        public void actionPerformed(final ActionEvent e) {
            if(dialog == null)
                return;
            dialog.dispose();
            // A closing event is sent after dispose so that window listeners on the dialog are
            // notified.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        }
    }
	
	
	/**
	 * Does nothing if no dialog has been shown yet; with force false, a window shown with error
	 * true stays open, and force true disposes it in every case.
	 */
	public static void dialogDispose(boolean force){
	    if(dialog == null)
    	    return;
	    
		if(!error){
			dialog.dispose();
		}
	    
	    if(force)dialog.dispose();
	}
	
	/**
	 * Hides the shared dialog rather than disposing it; the closing event names this instance as
	 * its source.
	 */
	public void actionPerformed(ActionEvent e) {
		if(dialog == null)
			return;
	    dialog.setVisible(false);
	    dialog.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}
	
}

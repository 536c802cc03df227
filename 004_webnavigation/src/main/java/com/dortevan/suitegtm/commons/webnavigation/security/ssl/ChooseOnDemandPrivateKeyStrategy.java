/*
 * Chooses which client-certificate alias the TLS handshake uses. On the first call it asks the
 * user through a Swing dialog listing every offered alias; on later calls it reuses the alias
 * stored in the shared WebClient options. The choice is written back into those options, so the
 * first handshake prompts the user. Later ones try an exact match, ignoring case, then a substring
 * match, and otherwise return the stored name unchanged.
 */
package com.dortevan.suitegtm.commons.webnavigation.security.ssl;

import com.dortevan.suitegtm.commons.webnavigation.Dialog;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.exception.CertificateChoosingException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.LabelKey;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.net.Socket;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.http.conn.ssl.PrivateKeyDetails;
import org.apache.http.conn.ssl.PrivateKeyStrategy;
import org.apache.log4j.Logger;

public class ChooseOnDemandPrivateKeyStrategy implements PrivateKeyStrategy {
	private static Logger logger = Logger.getLogger(ChooseOnDemandPrivateKeyStrategy.class);
	@Override
	public String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket) {
		// A failure to reach the shared WebClient or its options counts as no prior choice, so the
		// dialog is shown.
		boolean isCertificateSelected = false;
		
		WebClient webClient = null;
        WebClientOptions options = null;
		try {
			webClient = WebClient.getInstance();
			options = webClient.getOptions();
			isCertificateSelected = options.isCertificateSelected();
		} catch (Exception e) {
			isCertificateSelected = false;
		}
		
		
		Set<String> keySet = aliases.keySet();
		
		
		if (!isCertificateSelected) {
			Dialog.dialogDispose(true);
			// The combo lists aliases in the map's key order; with an empty map nothing is
			// selected, which leads to the second branch below.
			JComboBox<String> privateKeyCombo = new JComboBox<String>();
            for (String privateKey : keySet) {
            	
            	privateKeyCombo.addItem(privateKey);
            }
            
            JComponent[] components = new JComponent[] { 
            		new JLabel(I18nUtils.getLabel(LabelKey.SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_LABEL))                   		
                    , privateKeyCombo, };

            int returnVal;
            
            try {
            	// getResource returns null when the icon file is absent, and the ImageIcon
            	// constructor then throws NullPointerException; the catch shows a notice and
            	// repeats the same dialog without the icon.
            	Icon certIcon = new ImageIcon(getClass().getClassLoader().getResource("resources/digital_certificate_48px.png"));
            	returnVal = JOptionPane.showConfirmDialog(null, components, I18nUtils.getLabel(LabelKey.SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_TITLE), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE , certIcon);
			} catch (NullPointerException e) {
				String message = "Erro ao processar informações, por favor, tente novamente.";
				String title = "Aviso";
				Dialog.showDialog(message, title, true);
				
				returnVal = JOptionPane.showConfirmDialog(null, components, I18nUtils.getLabel(LabelKey.SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_TITLE), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			}
            
            // Only OK with a selection stores the alias; setting the flag makes later handshakes
            // skip the dialog and take the matching branch instead.
            if (returnVal == JOptionPane.OK_OPTION && privateKeyCombo.getSelectedItem() != null) {
            	options.setCertificateSelected(true);
            	options.setCertificate(privateKeyCombo.getSelectedItem().toString());
            	
    		    webClient.setOptions(options);
    		    
    		    String message = "Processando, por favor aguarde.";
				String title = "Aviso";

    		    Dialog.showDialog(message, title, false);
    		    logger.info("CHAVE DE ACESSO: "+privateKeyCombo.getSelectedItem().toString());
            	return privateKeyCombo.getSelectedItem().toString();
            } else if (returnVal == JOptionPane.OK_OPTION && privateKeyCombo.getSelectedItem() == null){
				String message = "Certificados não encontrados, por favor, tente novamente.";
				String title = "Aviso";
				Dialog.showDialog(message, title, true);

            	throw new CertificateChoosingException(MessageKey.SW_WEB_NAV_EX_NO_CLIENT_CERTIFICATE_CHOSEN);
            } else {
            	throw new CertificateChoosingException(MessageKey.SW_WEB_NAV_EX_NO_CLIENT_CERTIFICATE_CHOSEN);
            }
            
		} else {
			// match the previously chosen certificate against the available aliases, ignoring case
			for (String privateKey : keySet) {
				String certificado = options.getCertificate();
				if (privateKey.toUpperCase().equals(certificado.toUpperCase())) {					
					return privateKey.toString();
				}
			}
			// Second pass, a case-insensitive substring match: a stored "abc" matches alias
			// "XABC:1", and the full alias then replaces the stored name in the options object.
			for (String privateKey : keySet) {
				if (privateKey.toUpperCase().contains(options.getCertificate().toUpperCase())) {											
					options.setCertificate(privateKey);					
					return privateKey.toString();
				}
			}
		}
		
		// Reached only when neither pass finds a matching alias; the stored name is returned as
		// is.
		return options.getCertificate();
	}


}

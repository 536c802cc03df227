/*
 * Picks which client-certificate alias an HttpClient TLS handshake should present. When no web
 * client already holds a chosen certificate, it lists the aliases whose certificate chains are
 * currently valid in a Swing dialog. It then records the user's pick in the options of the first
 * valid client and in a shared static field, and returns it. Otherwise it maps the stored choice
 * onto one of the offered aliases. All of this runs under one static lock, so concurrent
 * handshakes through this class show at most one dialog at a time, and later ones see the stored
 * choice.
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
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChooseOnDemandPrivateKeyStrategy implements PrivateKeyStrategy {
	
	private static Logger logger = LogManager.getLogger(ChooseOnDemandPrivateKeyStrategy.class);
	
	/**
	 * Shared by every instance, so handshakes on different clients are serialized through the
	 * whole selection logic.
	 */
	private static Object lock = new Object();
	
	/**
	 * Static, so the last alias chosen in the dialog is visible through any instance; the
	 * stored-choice branch never updates it.
	 */
	private static String key;
	
    public String chooseAlias(final Map<String, PrivateKeyDetails> aliases, final Socket socket) {
        final Set<String> keySet = aliases.keySet();
        WebClient webClientWithCertificateSelected = null;
        synchronized(lock) {
        	try {
        		// Any failure while looking up a client that already has a certificate is treated
        		// as none, which leads to the dialog.
        		webClientWithCertificateSelected = WebClient.getFirstWebClientCertificateSelected();
        	} catch (Exception e) {
        		webClientWithCertificateSelected = null;
        	}
        	if (webClientWithCertificateSelected == null) {
        		WebClient webClient = WebClient.getFirstValidInstance();
        		WebClientOptions options = webClient.getOptions();
        		Dialog.dialogDispose(true);
        		JComboBox<String> privateKeyCombo = new JComboBox<>();
        		// The combo follows the map's key order. An alias is offered only if every
        		// certificate in its chain passes checkValidity at the current time, and an alias
        		// with an empty chain is offered as is.
        		for (final String privateKey: keySet) {
        			X509Certificate cert = null;
        			try
        			{
        				X509Certificate[] certChain = aliases.get(privateKey).getCertChain();
        				for (int i = 0; i < certChain.length; i++) {
        					cert = certChain[i];
        					cert.checkValidity();
        				}
        				privateKeyCombo.addItem(privateKey);
        			} catch (CertificateExpiredException e) {
        				// cert holds the certificate whose check threw, because the inner loop
        				// stops at the first failure.
        				logger.error("Certificado "+privateKey+" vencido em "+cert.getNotAfter().toString()+" ("+cert.getIssuerDN().getName()+")");
        			} catch (CertificateNotYetValidException e) {
        				logger.error("Certificado "+privateKey+" fora do prazo em "+cert.getNotBefore().toString()+" ("+cert.getIssuerDN().getName()+")");
        			} 
        		}
        		int returnVal = 0;
        		JComponent[] components = { new JLabel(I18nUtils.getLabel(LabelKey.SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_LABEL)), privateKeyCombo};
        		try {
        			// A missing icon resource gives a null URL. A NullPointerException from this
        			// block shows a warning and then asks again without an icon.
        			Icon certIcon = new ImageIcon(getClass().getClassLoader().getResource("resources/digital_certificate_48px.png"));
        			returnVal = JOptionPane.showConfirmDialog(null, components, I18nUtils.getLabel(LabelKey.SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_TITLE), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, certIcon);
        		}
        		catch (NullPointerException e) {
        			String message = "Erro ao processar informações, por favor, tente novamente.";
        			String title = "Aviso";
        			Dialog.showDialog(message, title, true);
        			returnVal = JOptionPane.showConfirmDialog(null, components, I18nUtils.getLabel(LabelKey.SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_TITLE), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        		}
        		// Only OK with a selection returns an alias. The choice is written back to the
        		// client's options, so later handshakes take the stored-choice branch instead of
        		// prompting again.
        		if (returnVal == JOptionPane.OK_OPTION && privateKeyCombo.getSelectedItem() != null) {
        			options.setCertificateSelected(true);
        			options.setCertificate(privateKeyCombo.getSelectedItem().toString());
        			webClient.setOptions(options);
        			String message = "Processando, por favor aguarde.";
					String title = "Aviso";
					Dialog.showDialog(message, title, false);
        			logger.info("CHAVE DE ACESSO: "+privateKeyCombo.getSelectedItem().toString());
        			setKey(privateKeyCombo.getSelectedItem().toString());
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
        		WebClientOptions options = webClientWithCertificateSelected.getOptions();
        		String certificado = options.getCertificate();
        		// Exact match wins; otherwise the first alias containing the stored name replaces it
        		for (final String privateKey: keySet) {
        			if (privateKey.toUpperCase().equals(certificado.toUpperCase())) {
        				return privateKey.toString();
        			}
        		}
        		// Example: a stored name cert-a and an alias CERT-A:01 fail the exact test but
        		// pass this one, and the alias is written back so the next handshake matches
        		// exactly.
        		for (final String privateKey: keySet) {
        			if (privateKey.toUpperCase().contains(options.getCertificate().toUpperCase())) {
        				options.setCertificate(privateKey);
        				return privateKey.toString();
        			}
        		}
        		// With no match, the stored name is returned unchanged even though it is not a key
        		// of aliases.
        		return options.getCertificate();
        	}
        }
    }

	/**
	 * Returns null until a user has picked an alias in the dialog.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		ChooseOnDemandPrivateKeyStrategy.key = key;
	}
}

/*
 * Implements the HTTP client's PrivateKeyStrategy by picking which client-certificate alias the
 * TLS handshake uses. While holding a static lock, it looks for a WebClient that already has a
 * certificate selected. If there is none, it lists the aliases whose whole chain is currently
 * valid in a Swing combo box and asks the user to choose. The choice is stored in the first valid
 * WebClient's options and in the static key field, then returned. If a WebClient already has a
 * selection, the configured name is matched against the offered aliases, first exactly and then by
 * substring, ignoring case.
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

/**
 * Esta classe encontra o certificado e retorna a chave para esse certificado.
 * 
 *
 */
public class ChooseOnDemandPrivateKeyStrategy implements PrivateKeyStrategy {

    private static Logger logger = LogManager.getLogger(ChooseOnDemandPrivateKeyStrategy.class);
    /**
     * Static, so every instance shares one lock: concurrent handshakes are serialized, and a later
     * caller sees any selection an earlier one wrote into the WebClient options.
     */
    private static Object lock = new Object();
    /**
     * Static, so the last alias picked in the dialog is shared by every instance; it is written
     * only after a successful choice.
     */
    private static String key;

    @Override
    public String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket) {

        final Set<String> keySet = aliases.keySet();
        WebClient webClientWithCertificateSelected = null;

        synchronized (lock) {

            try {
                // Any failure of this lookup is treated like having no selected client, which
                // leads to the dialog.
                webClientWithCertificateSelected = WebClient.getFirstWebClientCertificateSelected();
            } catch (Exception e) {
                webClientWithCertificateSelected = null;
            }

            // Caso não exista uma instancia de WebClient com certificado selecionado
            if (webClientWithCertificateSelected == null) {
                WebClient webClient = WebClient.getFirstValidInstance();
                WebClientOptions options = webClient.getOptions();

                Dialog.dialogDispose(true);
                JComboBox<String> privateKeyCombo = new JComboBox<String>();

                // An alias is offered only if every certificate in its chain passes checkValidity
                // against the current time. At the first expired or not-yet-valid one, the alias
                // is logged and left out, with cert pointing at the failing certificate for the
                // message.
                for (final String privateKey : keySet) {
                    X509Certificate cert = null;
                    try {
                        final X509Certificate[] certChain = aliases.get(privateKey).getCertChain();
                        for (int i = 0; i < certChain.length; i++) {
                            cert = certChain[i];
                            cert.checkValidity();
                        }
                        privateKeyCombo.addItem(privateKey);
                    } catch (final CertificateExpiredException e) {
                        logger.error("Certificado " + privateKey + " vencido em " + cert.getNotAfter().toString() + " ("
                                + cert.getIssuerDN().getName() + ")");
                    } catch (final CertificateNotYetValidException e) {
                        logger.error("Certificado " + privateKey + " fora do prazo em " + cert.getNotBefore().toString()
                                + " (" + cert.getIssuerDN().getName() + ")");
                    }
                }
                JComponent[] components = { new JLabel(I18nUtils.getLabel(LabelKey.SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_LABEL)),
                        privateKeyCombo };
                int returnVal = 0;

                try {

                    Icon certIcon = new ImageIcon(
                            getClass().getClassLoader().getResource("resources/digital_certificate_48px.png"));

                    // If the icon resource is missing, getResource returns null and the ImageIcon
                    // constructor throws NullPointerException. That case is handled below by
                    // showing the same dialog without an icon.
                    returnVal = JOptionPane.showConfirmDialog(null, components,
                            I18nUtils.getLabel(LabelKey.SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_TITLE), JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE, certIcon);

                } catch (NullPointerException e) {
                    Dialog.showDialog("Erro ao processar informações, por favor, tente novamente.", "Aviso", true);
                    returnVal = JOptionPane.showConfirmDialog(null, components,
                            I18nUtils.getLabel(LabelKey.SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_TITLE), JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                }

                // 0 is JOptionPane.OK_OPTION. An OK with an empty combo, where no alias had a
                // valid chain, gets its own notice, but it throws the same exception as a cancel.
                if (returnVal == 0 && privateKeyCombo.getSelectedItem() != null) {
                    options.setCertificateSelected(true);
                    options.setCertificate(privateKeyCombo.getSelectedItem().toString());
                    webClient.setOptions(options);
                    Dialog.showDialog("Processando, por favor aguarde.", "Aviso", false);
                    logger.info("CHAVE DE ACESSO: " + privateKeyCombo.getSelectedItem().toString());
                    setKey(privateKeyCombo.getSelectedItem().toString());
                    return privateKeyCombo.getSelectedItem().toString();
                } else if (returnVal == 0 && privateKeyCombo.getSelectedItem() == null) {
                    Dialog.showDialog("Certificados não encontrados, por favor, tente novamente.", "Aviso", true);
                    throw new CertificateChoosingException(MessageKey.SW_WEB_NAV_EX_NO_CLIENT_CERTIFICATE_CHOSEN);
                } else {
                    throw new CertificateChoosingException(MessageKey.SW_WEB_NAV_EX_NO_CLIENT_CERTIFICATE_CHOSEN);
                }
            }
            final WebClientOptions options = webClientWithCertificateSelected.getOptions();
            String certificado = options.getCertificate();

            for (String privateKey : keySet) {
                // An exact match ignoring case wins first; for example, configured "client-a"
                // matches alias "CLIENT-A".
                if (privateKey.toUpperCase().equals(certificado.toUpperCase())) {
                    return privateKey.toString();
                }
            }

            for (String privateKey : keySet) {
                // Otherwise the first alias in keySet order that contains the configured name is
                // used and written back. For example, "client" matches "MyClient-A", and the
                // options then hold "MyClient-A", so later calls take the exact-match path.
                if (privateKey.toUpperCase().contains(options.getCertificate().toUpperCase())) {
                    options.setCertificate(privateKey);
                    return privateKey.toString();
                }
            }

            // With no match at all, the configured name is returned unchanged even though no
            // offered alias carries it.
            return options.getCertificate();
        }
    }

    public String getKey() {
        return ChooseOnDemandPrivateKeyStrategy.key;
    }

    public void setKey(String key) {
        ChooseOnDemandPrivateKeyStrategy.key = key;
    }
}

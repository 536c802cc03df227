/*
 * Logs the user in through the digital-certificate login by first loading that URL's request
 * actions and then running them in the same chain. On any failure it logs the error, shows a modal
 * dialog with a shortened error message titled with the name of the context's configuration file,
 * and rethrows a WebNavigationException carrying the original, unshortened message.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.login;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.enumeration.EnumWebNavigationUrl;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Efetua o login no site usando o certificado digital do usuário.
 */
public class LoginCertificateDigitalAction extends AbstractWebAction<WebContext> {
	private static Logger logger = Logger.getLogger(LoginCertificateDigitalAction.class);

	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {
		try {
			// The load step has to come first, because the execute step runs the actions loaded
			// before it.
			chainAction(new WebLoadRequestAction(EnumWebNavigationUrl.LOGIN_CERTIFICATE_DIGITAL.getMethod()));
			chainAction(new WebExecuteRequestAction());
		} catch (Exception e) {
			String mensagem = trataMensagemDeErro(e);
			mensagem = trataMensagemDeErro(mensagem);
			logger.error("O login não foi realizado com sucesso.");
			// The dialog is modal with no parent window, so the exception below is rethrown only
			// after the user closes the dialog.
			JOptionPane.showMessageDialog(null, new StringBuilder("O login não foi realizado com sucesso. Por favor tente de novo.\n").append("Problema: ").append(mensagem).toString(), navigationContext.getWini_cs_web().getFile().getName(), JOptionPane.INFORMATION_MESSAGE);
			throw new WebNavigationException(e.getMessage());
		}

		return 0;
	}

	/**
	 * Takes the first non-null text in this order: the message, the localized message, the cause's
	 * message. If all are null, it falls back to a fixed notice that points to the logs.
	 */
	private String trataMensagemDeErro(Exception exception){
		String mensagem;
		if(exception.getMessage() != null){
			mensagem = exception.getMessage();
		}else if(exception.getLocalizedMessage() != null){
			mensagem = exception.getLocalizedMessage();
		}else if(exception.getCause()!= null && exception.getCause().getMessage() != null){
			mensagem = exception.getCause().getMessage();
		}else{
			mensagem = "Não identificado. Por favor verifique os logs.";
		}
		return mensagem;
	}


	//Método para deixar a mensagem mais limpa
	private String trataMensagemDeErro(String message) {
		if (message == null) return "";
		// Keeps only the text starting two characters after the last colon. For example,
		// 'java.io.IOException: timeout' has its colon at 19, so the text from 21 on, 'timeout',
		// is returned. A colon in the last position overruns the string, and the caught exception
		// keeps the full message.
		int indice = message.lastIndexOf(":");
		if (indice == -1) return message;
		indice = indice + 2;

		try{
			message = message.substring(indice);
		}catch (IndexOutOfBoundsException i){
			return message;
		}
		return message;
	}
}

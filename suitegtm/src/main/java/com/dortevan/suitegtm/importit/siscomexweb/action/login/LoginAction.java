/*
 * Logs in to the Siscomex web site with a client certificate, then records the login in the
 * context and, when enabled, in the system configuration file. A shared static error flag stops
 * the action before any request. Otherwise it opens the public start page and lets
 * SiscomexWebGetPost judge the status code. It throws on a 407 or any other non-200 reply, closes
 * the certificate-choice dialog, then opens the private start page, where the certificate is used,
 * and judges that reply the same way. After that it marks the context as logged in and copies the
 * certificate document from the web client options.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.login;

import com.dortevan.suitegtm.commons.webnavigation.Dialog;
import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ConnectionConfiguration;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginAction extends AbstractWebAction<SiscomexWebContext> {

	private Logger logger = null;

	/**
	 * Read once when the action object is created, not on each doAction call.
	 */
	boolean exibeDialog = ExibeDialog.getExibeDialog();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction#doAction(
	 * com.dortevan.suitegtm.commons.webnavigation.WebNavigationContext)
	 */
	@Override
	protected int doAction(final SiscomexWebContext navigationContext) throws WebNavigationException {

		logger = LogManager.getLogger(Thread.currentThread().getName());

		logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_ACCESSING_CERT_LOGIN));

		setAcceptAllHttpStatus(true);

		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, true);

		// The flag is static on WebSolution, so once it is set, any login attempt ends here with
		// -1 without contacting the site.
		if (WebSolution.b_erro) {

			logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess, vai gravar no ini e ir para o próximo.");

			util.addError(
					"Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
			WebSolution.b_erro = true;
			return -1;
		}

		int valida = 0;

		if (exibeDialog) {
			DialogThreads.setMessage(navigationContext.getThreadNumber(),
					"Realizando autenticação no site ...");
		}

		logger.info("Fazendo primeiro acesso ao site, solicitando permissao de acesso");
		get(WebSolution.MAIN_URL+"siscomexImpweb-7/inicio.html");

		// The status check is split in two: this constructor takes the status code, and the static
		// valida() call right after returns its verdict, so construction must come first.
		new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "");

		valida = SiscomexWebGetPost.valida();

		if (valida == -1)
			return -1;

		// Reached only when valida() did not already return -1; a proxy failure throws instead of
		// returning, which ends the flow harder than a -1.
		if (getResponse().getStatusLine().getStatusCode() == 407) {
			logger.info("Erro no Proxy - 407 Proxy authentication required");
			/*
			 * Problema ao autenticar com o proxy, interrompendo fluxo.
			 */
			String message = "407 Proxy authentication required - Problema de autenticação com o proxy.";
			util.addError(message);

			throw new WebNavigationException(message);
		}

		// Any status other than 200 that gets past valida() is treated as fatal as well.
		if (getResponse().getStatusLine().getStatusCode() != 200) {
			logger.info("Erro no acesso ao site - " + getResponse().getStatusLine().getStatusCode() + " "
					+ getResponse().getStatusLine().getReasonPhrase());
			/*
			 * Diferente de 200, dados inconsistentes retornados e assim interrompendo fluxo.
			 */
			String message = getResponse().getStatusLine().getStatusCode() + " "
					+ getResponse().getStatusLine().getReasonPhrase() + " - Problema ao acessar o site.";
			util.addError(message);

			throw new WebNavigationException(message);

		}

		/*
		 * Terminando a dialog da escolha do Certificado
		 */
		Dialog.dialogDispose(true);

		/*
		 * CHAMADA PRINCIPAL, ONDE REALIZA A REQUISIÇÃO DE ACESSO UTILIZANDO O CERTIFICADO.
		 */
		logger.info("Utilizando informacao do certificado para acesso");
		
		get(WebSolution.MAIN_URL+"siscomexImpweb-7/private_siscomeximpweb_inicio.do"); 

		// The private page is checked in the same two-step way as the public one.
		new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "");

		valida = SiscomexWebGetPost.valida();

		if (valida == -1)
			return -1;

		navigationContext.setLoginDone(true);

		// The client is looked up by this action's instance name so that its options hold the
		// certificate used for the request.
		WebClient webClient = WebClient.getInstance(this.getWebClientInstanceName());
		WebClientOptions options = webClient.getOptions();

		navigationContext.setCertificateDocument(options.getCertificate());

		logger.info("carregando informacoes no ini");
		// The map from getSystemConfigurations is extended with the login data and written back; a
		// write failure is only printed, and login still returns 0.
		if (ConnectionConfiguration.isStorageconfig()) {
			Map<String, String> data = ConnectionConfiguration.getSystemConfigurations();

			data.put("LoginDone", "true");
			data.put("InstanceName", this.getWebClientInstanceName());
			data.put("CertificateDocument", navigationContext.getCertificateDocument());
			logger.info("Dados a serem gravados" + data);
			try {
				ConnectionConfiguration.writeSystemConfigurationFile(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}
}

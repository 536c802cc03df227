/*
 * Fetches the diagnosis for a transmitted import declaration and saves its XML file into the
 * thread's workspace. The transmission number comes from the child INI file and is formatted as
 * nine digits, a dash and one digit. It is posted to the diagnosis page, and any DI number found
 * there is written back to the INI file. A second post fetches the XML attachment, which is saved,
 * renamed after the transmission number and handed on to DownloadDeclarationXmlAction. A -1 return
 * stops the flow, whether from the shared too-many-access flag, a failed status check or no usable
 * file name.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.di;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

/**
 * Action responsável por dar a operacionalidade para o serviço de consulta de
 * erro de uma transacao. É necessário a inicialização dos parâmetros dessa
 * transmissão e a posterior da execução do serviço.
 * 
 */
public class ConsultDeclarationDiagnosisFileAction extends AbstractWebAction<SiscomexWebContext> {
	private Logger logger = null;
	/**
	 * Shared singleton used only to read the DI number out of the diagnosis page.
	 */
	SiscomexWebElement element = SiscomexWebElement.getInstance();

	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		logger = LogManager.getLogger(Thread.currentThread().getName());

		// The "DIAGNOSTICO" label ties this helper to the diagnosis step; the helper records
		// user-facing errors and builds the body of the second request.
		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, "DIAGNOSTICO");

		// Accepting every HTTP status lets each response's status code reach SiscomexWebGetPost,
		// which decides whether to stop.
		setAcceptAllHttpStatus(true);

		logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_RETRIEVE_DIAGNOSIS_START));

		// When a previous action has set the too-many-access flag, no request is made and the step
		// ends with -1 after recording the error.
		if(WebSolution.b_erro) {
			logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess, vai gravar no ini e ir para o próximo.");
			util.addError("Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
			WebSolution.b_erro = true;
			return -1;
		}
		
		int valida = 0;
		String transmissionNumber = "";
		Wini wini = navigationContext.getChildWini();
		// The primary session is tried first and the send-declaration session is the fallback;
		// when both are missing, the number stays null.
		transmissionNumber = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_TRANSMISSAO_INI_KEY.getValue());
		if (transmissionNumber == null) {
			transmissionNumber = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.NUM_TRANSMISSAO_INI_KEY.getValue());
		}
		// Adds the check-digit dash to a bare number, so "1234567890" becomes "123456789-0"; this
		// needs at least ten characters.
		if (transmissionNumber != null && transmissionNumber.indexOf("-") == -1) {
			transmissionNumber = transmissionNumber.substring(0, 9) + "-" + transmissionNumber.substring(9, 10);
		}
		boolean exibeDialog = ExibeDialog.getExibeDialog();
		if (exibeDialog) {
			DialogThreads.setMessage(navigationContext.getThreadNumber(), "Consultando diagnostico da DI " + transmissionNumber + " ...");
		}

		List<NameValuePair> formParameters = new ArrayList<NameValuePair>();

		formParameters.add(new BasicNameValuePair("nrTransmissaoInt", transmissionNumber));
		formParameters.add(new BasicNameValuePair("identificacaoRascunho", ""));
		formParameters.add(new BasicNameValuePair("voltarDi", "listadiagtrans"));
		formParameters.add(new BasicNameValuePair("nrTransmissao", transmissionNumber));
		formParameters.add(new BasicNameValuePair("filter", ""));
		formParameters.add(new BasicNameValuePair("filter", ""));
		formParameters.add(new BasicNameValuePair("filter", ""));

		UrlEncodedFormEntity encodedFormEntity;

		try {
			encodedFormEntity = new UrlEncodedFormEntity(formParameters);
		} catch (UnsupportedEncodingException e) {
			String error = I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName());

			// The error is stored under ERRO_CON in the diagnosis section before throwing; if
			// storing fails, the file-write exception is thrown instead.
			try {
				wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), "ERRO_CON", error);
				wini.store();
			} catch (IOException e1) {
				throw new WebNavigationException(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e1);
			}

			throw new WebNavigationException(error, e);
		}

		post(WebSolution.MAIN_URL + Property.SEND_DECLARATION_DIAGNOSIS_URL.getValue(), encodedFormEntity);

		new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "DIAGNOSTICO");

		// The static result reflects the checker built just above, so it must be read right after
		// each request.
		valida = SiscomexWebGetPost.valida();

		if (valida == -1) {
			return -1;
		}

		// A page that can't be parsed leaves the document null, and the DI extraction below then
		// fails silently; reading the DI number is best-effort.
		Document document = null;

		try {
			document = getResponseDocument();
		} catch (Exception e) {
		}

		try {
			String numberDi = element.getValueByAttribute(document, "select", "#registrarDiagnostico > table > tbody > tr:nth-child(1) > td > label > b");

			// Separators are stripped before storing, so "21/1234567-8" is stored as "2112345678".
			if (StringUtils.isEmpty(numberDi) == false) {
				numberDi = numberDi.replaceAll("/", "");
				numberDi = numberDi.replaceAll("-", "");
				wini.add(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_DI_INI_KEY.getValue(), numberDi);
				wini.store();
			}
		} catch (Exception e) {
		}

		formParameters = new ArrayList<NameValuePair>();

		// The XML endpoint takes the number without the dash, for example "1234567890".
		formParameters.add(new BasicNameValuePair("nrTransmissao", transmissionNumber.replace("-", "")));

		post(WebSolution.MAIN_URL + Property.CONSULT_DECLARATION_DIAGNOSIS_FILE_XML_URL.getValue(), util.getBuilder(formParameters));

		new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "DIAGNOSTICO");

		valida = SiscomexWebGetPost.valida();

		if (valida == -1) {
			return -1;
		}

		String contentDisposition = getResponseHeaderValue("content-disposition");
		String contentType = getResponseHeaderValue("content-type");

		logger.debug("Conteúdo da variável [contentDisposition]: " + contentDisposition);
		logger.debug("Conteúdo da variável [contentType]: " + contentType);

		String fileName = null;

		// A file name is read only for a download-type content type; the regex captures up to the
		// first dot plus ".xml", so "attachment; filename=diag.xml" gives "diag.xml".
		if (contentType.toLowerCase().contains("application/octet-stream") || contentType.toLowerCase().contains("application/download")) {
			fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.xml)");
		}

		logger.debug("Filename: " + fileName);

		if (StringUtils.isEmpty(fileName)) {
			String message = "Falha ao tentar recuperar o arquivo XML do diagnóstico da DI.";
			util.addError(message);
			return -1;
		}

		File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);

		// A stale file of the same name is deleted first; if deletion fails, nothing is downloaded
		// or chained and the method still returns 0.
		if (fileToDownload.exists() == false || (fileToDownload.exists() && fileToDownload.delete())) {
			logger.info("Arquivo a fazer download: [" + fileToDownload + "]");
			downloadResponseContentToFile(fileToDownload);

			// The saved file is renamed to the dash-free transmission number, for example
			// "1234567890.xml".
			fileName = transmissionNumber.replaceAll("-", "") + ".xml";
			File newFile = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);
			boolean renameFile = fileToDownload.renameTo(newFile);
			if (renameFile) {
				logger.info("Nome do xml alterado com sucesso, para " + fileName + ".");
			}

			// The next action is chained whether or not the rename succeeded.
			chainAction(new DownloadDeclarationXmlAction());
			
		}
		return 0;
	}
}

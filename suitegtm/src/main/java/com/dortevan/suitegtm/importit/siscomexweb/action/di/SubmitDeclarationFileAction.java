/*
 * Uploads a declaration text file named in the child INI to the Siscomex web service and reads the
 * transmission number from the returned HTML. It then posts that number to fetch a diagnosis XML
 * and saves it in the child workspace folder. The Wini from the context is shared state: it
 * supplies the file name and send type, and it receives the transmission number or an error
 * message, each stored right away. After every GET or POST, the response status code goes to
 * SiscomexWebGetPost.valida, and a result of -1 ends the action with -1. The static
 * WebSolution.b_erro flag can stop the run before any request is made, and the action returns 0 on
 * success.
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
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.select.Elements;

public class SubmitDeclarationFileAction extends AbstractWebAction<SiscomexWebContext> {

	/**
	 * Created on each doAction call and named after the current thread, so log lines go to that
	 * thread's logger; it is null until doAction runs.
	 */
	private Logger logger = null;
	
	/**
	 * Read once when the action instance is built; it decides whether progress text is pushed to
	 * this thread's dialog.
	 */
	boolean exibeDialog = ExibeDialog.getExibeDialog();
	
	/**
	 * 	[0] Ok
	 *  [-1] Retorna erro!
	 */
	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		// Set before the first request; the status code of each response is later handed to
		// SiscomexWebGetPost.
		setAcceptAllHttpStatus(true);
		logger = LogManager.getLogger(Thread.currentThread().getName());
		logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_SEND_DECLARATION_FILE_START));
		
		Wini wini = navigationContext.getChildWini();

		// Obtém o nome do arquivo que será enviado
		String arquivoTxt = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.ARQUIVO_ENVIO_INI_KEY.getValue());
		// tipoEnvio only selects the log and dialog text below; the upload and diagnosis steps run
		// the same way for both values.
		String tipoEnvio = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.TIPO_ENVIO_INI_KEY.getValue());

		// Identifica o tipo de envio
		if (Property.TIPO_ENVIO_ANALISE_INI_PARAM.getValue().equalsIgnoreCase(tipoEnvio)) {
			logger.info("Processando o envio como análise");
			if(exibeDialog)
				DialogThreads.setMessage(navigationContext.getThreadNumber(), "Processando DI como análise ..." );
			
		} else {
			logger.info("Processando o envio como registro");
			if(exibeDialog)
				DialogThreads.setMessage(navigationContext.getThreadNumber(), "Processando DI como registro ..." );
		}
		
		// The static flag is shared by every action. When it is already set, the too-many-accesses
		// message is stored under REGISTRO/ERRO and -1 is returned without any request, and the
		// flag stays true whether or not the store succeeded.
		if(WebSolution.b_erro == true) {
			logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess, vai gravar no ini e ir para o próximo.");
			try {
				wini.put("REGISTRO", "ERRO",
						"Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
				wini.store();
			} catch (IOException e1) {
				WebSolution.b_erro = true;
				return -1;
			}
			WebSolution.b_erro = true;
			return -1;
		}
		
		get(WebSolution.MAIN_URL + Property.SEND_DECLARATION_FILE_MAIN_URL.getValue());
		

		// A -1 from valida here stops the action before the file is uploaded.
		SiscomexWebGetPost SiscomexWebGetPost = new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "REGISTRO");
		int valida = SiscomexWebGetPost.valida();
		if(valida == -1 ) 
			return valida;

		
		// The name comes straight from the INI and is joined to the child workspace folder with
		// "/".
		final File fileToSend = new File(navigationContext.getChildWorkspaceFolder() + "/" + arquivoTxt);

		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		// The file is sent as text/plain under the form field name from properties, keeping its
		// own file name.
		multipartEntityBuilder.addBinaryBody(Property.SEND_DECLARATION_FILE_INPUT_NAME.getValue(), fileToSend, ContentType.create("text/plain"), fileToSend.getName());
		multipartEntityBuilder.setBoundary(String.valueOf(fileToSend.getUsableSpace())); 
		HttpEntity entity = multipartEntityBuilder.build();
		
		post(WebSolution.MAIN_URL + Property.SEND_DECLARATION_POST_URL.getValue(), entity);
		
		
		SiscomexWebGetPost = new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "REGISTRO");
		valida = SiscomexWebGetPost.valida();
		if(valida == -1 ) 
			return valida;
				
		// The three selectors are tried in this order: primary success table, alternate success
		// layout, then the structural error table; the first one with a match decides the outcome.
		String cssQuerySuccessTransmissionNumberAlt = "#corpo > table:nth-child(2) > tbody > tr:nth-child(2) > td:nth-child(2)";
		String cssQuerySuccessTransmissionNumber = "#TABLE_1 > tbody > tr:nth-child(2) > td:nth-child(2)";
		String cssQueryStructuralError = "#tabListaDI > tbody > tr:nth-child(2) > td:nth-child(2)";
		String errors = "";

		String nrTransmissao = "";

		try {
			if (getResponseDocument().select(cssQuerySuccessTransmissionNumber).size() > 0) {
				
				Elements tds = getResponseDocument().select(cssQuerySuccessTransmissionNumber);
				// Only the first matching cell is read. For example, "123-456/7" is stored as
				// "1234567", while nrTransmissao itself keeps its separators for the later post.
				nrTransmissao = tds.get(0).text();
				
				// Salva o "Número da Transmissão" sem os caracteres "-" e "/"
				wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(),
						Property.NUM_TRANSMISSAO_INI_KEY.getValue(), nrTransmissao.replaceAll("-", "").replaceAll("/", ""));
				wini.store();
				
			} else if (getResponseDocument().select(cssQuerySuccessTransmissionNumberAlt).size() > 0) {
				Elements tds = getResponseDocument().select(cssQuerySuccessTransmissionNumberAlt);
				nrTransmissao = tds.get(0).text();
				
				// Salva o "Número da Transmissão" sem os caracteres "-" e "/"
				wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(),
						Property.NUM_TRANSMISSAO_INI_KEY.getValue(), nrTransmissao.replaceAll("-", "").replaceAll("/", ""));
				wini.store();
				
			} else if (getResponseDocument().select(cssQueryStructuralError).size() > 0) {
				Elements errorMsg = getResponseDocument().select(cssQueryStructuralError);
				// Both the stored and the thrown message are the localized diagnosis text from
				// I18nUtils, and throwing ends the action before the diagnosis request.
				String msg = I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_STRUCTURAL_ERROR_DIAG);
				
				wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(),
						Property.ERROR_INI_KEY.getValue(), msg);
				wini.store();
				
				throw new WebNavigationException(msg);
			} else {
				// Resposta não reconhecida
				errors = I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_SEND_DECLARATION_RESPONSE_PARSE_ERROR);
				logger.error(errors);

				wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(),
						Property.ERROR_INI_KEY.getValue(), errors);
				wini.store();
				
				throw new WebNavigationException(errors);

			}
		} catch (IOException e1) {
			// An IOException from any wini.store in the branches above is wrapped with the INI
			// file's name.
			throw new WebNavigationException(
					I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e1);
		}

		// ****************************************************************************************************************
		// Processa o envio como análise
		// ****************************************************************************************************************

		logger.debug("Tratando o envio como análise");
		List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
		// Only "-" is removed here, so "123-456/7" is posted as "123456/7".
		formParameters.add(new BasicNameValuePair("nrTransmissao", nrTransmissao.replaceAll("-", "")));

		UrlEncodedFormEntity encodedFormEntity;
		try {
			encodedFormEntity = new UrlEncodedFormEntity(formParameters);
		} catch (UnsupportedEncodingException e) {
			throw new WebNavigationException(I18nUtils.getMessage(
					MessageKey.SW_SISCOMEX_WEB_ACTION_PARAMETER_INSTANTIATE_ERROR, SubmitDeclarationFileAction.class.getName()), e);
		}
		post(WebSolution.MAIN_URL + Property.CONSULT_DECLARATION_DIAGNOSIS_FILE_XML_URL.getValue(), encodedFormEntity);
		
		SiscomexWebGetPost = new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "REGISTRO");
		valida = SiscomexWebGetPost.valida();
		if(valida == -1 ) 
			return valida;

		String fileName = null;

		final String contentDisposition = getResponseHeaderValue("content-disposition");
		final String contentType = getResponseHeaderValue("content-type");

		logger.debug("Conteúdo da variável [contentDisposition]: " + contentDisposition);
		logger.debug("Conteúdo da variável [contentType]: " + contentType);

		// A file name is taken only for octet-stream or download content types. The regex captures
		// a dot-free name ending in .xml, for example "attachment; filename=diag123.xml" gives
		// "diag123.xml".
		if (contentType.toLowerCase().contains("application/octet-stream")
				|| contentType.toLowerCase().contains("application/download")) {
			fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.xml)");
		}

		logger.debug("Filename: " + fileName);

		// Without a usable name, the error is stored in the INI and thrown, so nothing is
		// downloaded.
		if (fileName == null || fileName.isEmpty()) {
			String error = "Falha ao tentar recuperar o arquivo XML";
			try {
				wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(),
						Property.ERROR_INI_KEY.getValue(), error);
				wini.store();
			} catch (IOException e1) {
				throw new WebNavigationException(
						I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e1);
			}
			throw new WebNavigationException(error);
		}

		File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);
		logger.info("File downloaded to: [" + fileToDownload + "]");

		// An existing file is deleted before the download. If that delete fails, the download is
		// skipped, the old file stays, and the action still returns 0.
		if (!fileToDownload.exists() || fileToDownload.delete()) {
			downloadResponseContentToFile(fileToDownload);
		}

		// 0 means the transmission number was stored and the diagnosis step completed.
		return 0;
	}
}

/*
 * Downloads the DSI diagnosis XML for a transmission number read from the child ini file. It opens
 * the diagnosis menu page, posts the consult form, then posts the XML request. When that last
 * response's content type marks a download, it saves the body into the child workspace folder
 * under the name taken from content-disposition. Failures are recorded through the SiscomexWebUtil
 * instance and returned as -1.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.dsi;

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
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;

public class ConsultDsiDiagnosisFileAction extends AbstractWebAction<SiscomexWebContext> {

	/**
	 * Reassigned on every doAction call, so each run logs under the name of the thread running it.
	 */
	private Logger logger = null;
	
	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		
		logger = LogManager.getLogger(Thread.currentThread().getName());
				
		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, "DIAGNOSTICO");
		
		setAcceptAllHttpStatus(true);
		
		/*
		 *  Recuperando instâcia do arquivo ini.
		 */
		logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_RETRIEVE_DIAGNOSIS_START));
		
		Wini wini = navigationContext.getChildWini();
		// Without the ini there is no transmission number, so the action stops with -1 before
		// sending any request.
		if (wini == null) {
			String message = "Não foi possível recuperar o arquivo.ini";
			util.addError(message);
			logger.error("[DSI-DIAGNOSTICO] Não foi possível recuperar o arquivo.ini");
			return -1;
		}
		
		/*
		* REALIZANDO ACESSO A PÁGINA DE CONSULTA DE DIAGNÓSTICO DA DSI:
		*/
		get(WebSolution.MAIN_URL + "dsi-web/dsi/ConsultarDiagnosticoMenu.do");
		
		/*
		 * RECUPERANDO VALORES BASE:
		 */
		String numberTransmission = wini.get(Property.SISCOMEXWEB_DSI_INI_SESSION.getValue(), Property.NUM_TRANSMISSAO_INI_KEY.getValue());
		// Falls back to the send-declaration section when the DSI section has no transmission
		// number key.
		if (numberTransmission == null) {
			numberTransmission = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.NUM_TRANSMISSAO_INI_KEY.getValue());
		}
		String process = wini.get(Property.SISCOMEXWEB_DSI_INI_SESSION.getValue(), Property.PROCESSO_DSI_INI_KEY.getValue());
		
		/*
		* Se não estiver executando pelo console, exibe dialog utilizando threads.
		* Parâmetro que informa se o dialog deve ser exibido ou não: "- ExibeDialog=S".
		*/
		boolean exibeDialog = ExibeDialog.getExibeDialog();
		
		/*
		 *  EXIBINDO DIALOG MENSAGEM THREADS:
		 */
		if (exibeDialog) {
			DialogThreads.setMessage(navigationContext.getThreadNumber(), "Recuperando XML diagnóstico da transmissão " + numberTransmission + "...");
		}
		
		/*
		 * EFETUANDO REQUEST PARA CONSULTA:
		 */
		List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
		formParameters.add(new BasicNameValuePair("nrTransmissaoInt", util.format("#########-#", numberTransmission)));
		formParameters.add(new BasicNameValuePair("nrTransmissao", util.format("#########-#", numberTransmission)));
		formParameters.add(new BasicNameValuePair("identificacaoRascunho", ""));
		formParameters.add(new BasicNameValuePair("filter", ""));
		// The three identical empty "filter" pairs are sent as three separate fields, since the
		// list keeps repeated names.
		formParameters.add(new BasicNameValuePair("filter", ""));
		formParameters.add(new BasicNameValuePair("filter", ""));
		
		post(WebSolution.MAIN_URL + "dsi-web/ConsultarDiagnostico.do", util.getBuilder(formParameters));
		
		/*
		 * REQUEST PARA DOWNLOAD DO ARQUIVO:
		 */			
		formParameters = new ArrayList<NameValuePair>();
		formParameters.add(new BasicNameValuePair("nrTransmissao", util.format("#########-#", numberTransmission)));
		// The download request carries the process number as identificacaoRascunho, while the
		// consult request sent that field empty.
		formParameters.add(new BasicNameValuePair("identificacaoRascunho", process));
		
		/*
		* RECUPERANDO O XML DE DIAGNÓSTICO.
		*/
		logger.debug("Recuperando XML diagnóstico. Número de transmissão: " + util.format("#########-#", numberTransmission));
		
		post(WebSolution.MAIN_URL + "dsi-web/ConsultarDiagnosticoXml.do", util.getBuilder(formParameters));
		
		
		/*
		* CAPTURANDO NOME DO ARQUIVO XML.
		*/
		String fileName = numberTransmission + ".xml";
		// Built before the response is inspected so the error names both identifiers, with the
		// transmission in the same mask used in the requests.
		String messageError = "Falha ao tentar recuperar o arquivo XML de diagnóstico, arquivo não encontrado para o número de DSI informado. "
				+"Número de transmissão informado: " + util.format("#########-#", numberTransmission) + ". Número de processo informado: " + process;
		
		String contentDisposition = getResponseHeaderValue("content-disposition");
		String contentType = getResponseHeaderValue("content-type");
		logger.info("Conteúdo da variável [contentDisposition]: " + contentDisposition);
		logger.info("Conteúdo da variável [contentType]: " + contentType);
		
		boolean findFile = false;
		
		// Matching is case-insensitive and by substring, so "Application/Octet-Stream;
		// charset=UTF-8" counts; an empty or missing header, or any other type such as text/html,
		// leaves findFile false.
		if (!StringUtils.isEmpty(contentType) && (contentType.toLowerCase().contains("application/octet-stream") || contentType.toLowerCase().contains("application/download"))) {
			findFile = true;
			// The group takes the text after "filename=" up to the first dot, and that text must
			// be followed by ".xml": "attachment; filename=123.xml" yields "123.xml". baseName
			// then drops any directory part before the name is joined to the workspace path.
			fileName = baseName(DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.xml)"));
		} 
		
		logger.info("Nome do arquivo: " + fileName);
		
		// Only a download content type reaches the file steps below; anything else records the
		// error and returns -1 without writing a file.
		if (findFile == false) {
			util.addError(messageError);
			return -1;
		}
		
		/**
		 * EXCLUIR O ARQUIVO CASO JÁ EXISTA NA PASTA WORKSPACE.
		 */
		File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);
		if (fileToDownload.exists()) {
			// If the earlier copy cannot be deleted, the action returns 0 and keeps that copy, and
			// the new response is not downloaded.
			if (!fileToDownload.delete()) { /* Tentando excluir o arquivo já baixado anteriormente. Caso não seja possível excluir o arquivo, mantém o arquivo existente. */
				return 0;
			}
		}
		
		logger.info("Arquivo a fazer download: [" + fileToDownload + "]");
		// Writes the body of the XML request's response, the last request sent.
		downloadResponseContentToFile(fileToDownload);
		
		return 0;
	}

	/**
	 * Retorna apenas o nome do arquivo, sem componentes de diretório.
	 */
	private static String baseName(String name) {
		// A null name is returned as null.
		if (name == null) {
			return null;
		}
		// Takes whichever separator, '/' or '\\', occurs last; with neither, the index is -1 and
		// the whole string is kept. For "a/b\\c.xml" the indices are 1 and 3, giving "c.xml".
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(index + 1);
	}

}

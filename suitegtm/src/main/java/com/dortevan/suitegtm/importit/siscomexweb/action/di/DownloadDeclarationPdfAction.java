/*
 * Downloads the PDF extract of an import declaration (DI) from the Siscomex web service into the
 * child workspace folder. doAction reads the DI number, the wait time and the rectification flag
 * from the child INI, picks the extract page, posts the formatted DI number and checks the HTTP
 * status through SiscomexWebGetPost. It then waits and checks the response headers for a PDF
 * attachment up to three times. If none is found, it repeats the request with a GET and checks
 * again. It then either saves the body as <raw DI number>.pdf or records an error in the INI and
 * throws. The static WebSolution.b_erro flag is shared with other actions and stops the action
 * before any request is sent.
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
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;

/**
 * Solicita o download do PDF da DI.
 * <p>
 * Atributos Obrigatorios no SiscomexWebContext: Numero DI
 */
public class DownloadDeclarationPdfAction extends AbstractWebAction<SiscomexWebContext> {

	/**
	 * Replaced on each doAction call with a logger named after the running thread, so log lines
	 * are grouped per worker thread.
	 */
	private Logger logger = null;

	/**
	 * Returns 0 when the PDF is saved, when no DI number is present, or when an existing file
	 * cannot be deleted. Returns -1 when the too-many-access flag is set or a status check fails.
	 * Throws WebNavigationException when no PDF attachment is found.
	 */
	@Override
	protected int doAction(final SiscomexWebContext navigationContext) throws WebNavigationException {
		logger = LogManager.getLogger(Thread.currentThread().getName());

		final SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, "PDF");

		// Lets responses of any HTTP status through, so their status code can be judged by
		// SiscomexWebGetPost below.
		setAcceptAllHttpStatus(true);

		final Wini wini = navigationContext.getChildWini();
		String urlPdf = null;
		String retificacao = null;
		final String timeStr = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), "TIME");
		// TIME is the wait in milliseconds before each header check. A missing key means 3000 ms,
		// and a non-numeric value throws NumberFormatException.
		int time = timeStr == null ? 3000 : Integer.valueOf(timeStr).intValue();

		// b_erro is static and shared across actions and threads. Once it is set, every later call
		// records the too-many-access error and returns -1 without contacting the server.
		// Assigning true again keeps it set.
		if (WebSolution.b_erro) { 
			logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess,"
					+ " vai gravar no ini e ir para o próximo.");
			util.addError("Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
			WebSolution.b_erro=true;
			return -1;
		}
			int valida = 0; 
			retificacao = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.RETIFICACAO_INI_KEY.getValue());
			
			// A rectification flag of "S", in any case, selects the rectification extract page.
			// Any other value, including a missing key, selects the normal extract.
			if("S".equalsIgnoreCase(retificacao)) {
				logger.info("VAI CONSULTAR PDF DI RETIFICACAO");
				urlPdf = "ConsultarExtratoRetificacao.do";
				logger.info("[TR] "+urlPdf);
			}else {
				logger.info("VAI CONSULTAR PDF DI NORMAL");
				urlPdf = "ExtratoDI.do";
				logger.info("[TR] "+urlPdf);
			}
			// This unformatted copy is kept to name the saved file.
			final String numberDiWithoutFormat = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_DI_INI_KEY.getValue());
			String numberDi = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_DI_INI_KEY.getValue());
			// Formats a raw number as NN/NNNNNNN-N, so "2112345678" becomes "21/1234567-8". The
			// value needs at least 10 characters, or substring throws
			// StringIndexOutOfBoundsException. A missing key gives "".
			numberDi = numberDi != null ? numberDi.substring(0, 2) + "/" + numberDi.substring(2, 9) + "-" + numberDi.substring(9, 10) : "";
			final boolean exibeDialog = ExibeDialog.getExibeDialog();
			if(exibeDialog)
			DialogThreads.setMessage(navigationContext.getThreadNumber(), "Efetuando download da DI " + numberDi + " em PDF...");
			final String search = "true";
			String fileName = null;
			int tentativaPDF = 0;
			String contentDisposition = null;
			String contentType = null;
			/*
			 * Se o Numero da DI vier ausente Provavelmente estamos procurando por DI por
			 * período.
			 */
			if (StringUtils.isEmpty(numberDi)) {

				logger.debug("DI não informada retornando para verificação por período ");

				return 0;
			}
			final List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
			formParameters.add(new BasicNameValuePair("nrDeclaracao", numberDi));
			formParameters.add(new BasicNameValuePair("consulta", search));
			// The DI number and the consulta flag go both in the query string and in the form body
			// built by util.
			post(WebSolution.MAIN_URL + "importacaoweb-7/"+urlPdf+"?nrDeclaracao="+numberDi+"&consulta="+search, util.getBuilder(formParameters));	

			// The SiscomexWebGetPost instance is discarded and its verdict is read through the
			// static valida(), so these two calls must stay together and in this order.
			new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "PDF");
			valida = SiscomexWebGetPost.valida();
			if(valida == -1) 
			{return -1;}

			
			// Each pass waits and then reads the headers of the response already received. With
			// the default TIME, three passes wait up to 9 seconds in total.
			while (tentativaPDF < 3) {
				logger.info("ACESSANDO PRIMEIRA CONSULTA PDF (tentativa " + (tentativaPDF + 1) + ") (espera de " + time + "ms)");
				try {
					Thread.sleep(time); /* Um tempo para Garantir que o File será Gerado no Servidor! */
				} catch (InterruptedException e) {
					logger.debug("Falha ao aguardar um tempo", e);
				}

				contentDisposition = getResponseHeaderValue("content-disposition");
				contentType = getResponseHeaderValue("content-type");

				logger.debug("Conteúdo da variável [contentDisposition]: " + contentDisposition);
				logger.debug("Conteúdo da variável [contentType]: " + contentType);

				// A match needs both headers present and a binary content type. The regex captures
				// the name up to the first dot that ends in .pdf, so "attachment;
				// filename=extrato.pdf" yields "extrato.pdf".
				if (contentType != null && contentDisposition != null
						&& (contentType.toLowerCase().contains("application/octet-stream") || contentType.toLowerCase().contains("application/download"))) {
					fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.pdf)");

					logger.info("[contentDisposition] e [contentType] diferente de null, recuperando fileName do #DataExtractionUtils.retrieveRegexGroupContent(contentDisposition)# fileName:"+fileName);
					
					break;
				}
				tentativaPDF++;
			}

			/* Segunda tentativa de Baixar o arquivo, caso de As variáveis vierem como null, indo para a pagina de erro.*/
			tentativaPDF = 0;
			// Falls back to a GET on the same URL, then repeats the three waits and checks. A
			// failed status check here also returns -1.
			if (StringUtils.isEmpty(fileName)) {

				get(WebSolution.MAIN_URL + "importacaoweb-7/"+urlPdf+"?nrDeclaracao="+numberDi+"&consulta="+search);
					new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "PDF");
					valida = SiscomexWebGetPost.valida();
					if(valida == -1) 
					{return -1;}
		
				
				while (tentativaPDF < 3) {
					logger.info("ACESSANDO SEGUNDA CONSULTA PDF (tentativa " + (tentativaPDF + 1) + ") (espera de " + time + "ms)");
					try {
						Thread.sleep(time); /* Um tempo para Garantir que o File será Gerado no Servidor! */
					} catch (InterruptedException e) {
						logger.debug("Falha ao aguardar um tempo", e);
					}

					contentDisposition = getResponseHeaderValue("content-disposition");
					contentType = getResponseHeaderValue("content-type");

					logger.debug("Conteúdo da variável [contentDisposition]: " + contentDisposition);
					logger.debug("Conteúdo da variável [contentType]: " + contentType);

					if (contentType != null && contentDisposition != null
							&& (contentType.toLowerCase().contains("application/octet-stream") || contentType.toLowerCase().contains("application/download"))) {
						fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.pdf)");

						logger.info("[contentDisposition] e [contentType] diferente de null, recuperando fileName do #DataExtractionUtils.retrieveRegexGroupContent(contentDisposition)# fileName:"+fileName);
						
						break;
					}
					tentativaPDF++;
				}

			}
			logger.debug("Filename: " + fileName);
			// After both rounds fail, the error text is written into the send/retrieve section of
			// the INI and saved before the exception is thrown, so the failure is recorded in the
			// file.
			if (StringUtils.isEmpty(fileName)) {
				final String error = "Falha ao tentar recuperar o arquivo PDF";
				try {
					wini.put(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue(), Property.ERROR_INI_KEY.getValue(), error);
					wini.store();
				} catch (IOException e1) {

					logger.info("Setando erro IOException para webnavigation"+" erro: " + e1.toString());

					// If the INI cannot be saved, the thrown exception names the INI file instead
					// of carrying the PDF error text.
					throw new WebNavigationException(
							I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()),
							e1);

				}

				logger.info("Setando Error para webnavigation"+" erro: " + error.toString());

				throw new WebNavigationException(error);

			} else {

				// The captured name only confirms that a PDF came back. The file is saved under
				// the raw DI number, for example 2112345678.pdf.
				fileName = numberDiWithoutFormat + ".pdf";
				final File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);

				logger.info("File downloaded to: [" + fileToDownload + "]");

				// An existing file is deleted first. If that deletion fails, nothing is downloaded
				// and the method still returns 0.
				if (!fileToDownload.exists() || fileToDownload.delete())
					downloadResponseContentToFile(fileToDownload);
			}

		return 0;
	}

}

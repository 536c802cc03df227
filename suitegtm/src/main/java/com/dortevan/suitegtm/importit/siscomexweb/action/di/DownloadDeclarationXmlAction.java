/*
 * Downloads the XML of an import declaration (DI) into the child workspace folder and writes the
 * DI and transmission numbers back to the child INI. doAction reads both numbers from the
 * send-declaration section when it exists, otherwise from the Siscomex web section. It formats the
 * DI number and posts it together with the default rectification number. The HTTP status is judged
 * through SiscomexWebGetPost. When the response is a binary attachment named *.xml, its body is
 * saved under that name. The static WebSolution.b_erro flag stops the action early, and any
 * unexpected exception is logged and returned as -1.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.di;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;

/**
 * Solicita o download do XML da DI.
 * <p>
 * Atributos Obrigatorios no SiscomexWebContext: Numero DI
 */
public class DownloadDeclarationXmlAction extends AbstractWebAction<SiscomexWebContext> {

	/**
	 * Replaced on each call with a logger named after the running thread.
	 */
	private Logger			logger			= null;
	
	/**
	 * Returns 0 on success, when no DI number is present, when no XML attachment comes back, when
	 * an existing file cannot be deleted, or when the INI cannot be saved after the download.
	 * Returns -1 on the too-many-access flag, a failed status check or any other exception.
	 */
	@Override
	protected int doAction(final SiscomexWebContext navigationContext) throws WebNavigationException {
		logger = LogManager.getLogger(Thread.currentThread().getName());
		try {
			final Wini wini = navigationContext.getChildWini();
			String numberDi = "";
			/* Verificando em qual sessão do Ini o arquivo obter a DI e NrTransmissão */
			String numberTransmission = "";
			// Whether the send-declaration section exists decides which section both numbers are
			// read from and, after the download, written back to.
			if(wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())) {
				 numberDi = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.NUM_DI_INI_KEY.getValue());
				numberTransmission = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.NUM_TRANSMISSAO_INI_KEY.getValue());				
			}else {
				 numberDi = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_DI_INI_KEY.getValue());
				 numberTransmission = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_TRANSMISSAO_INI_KEY.getValue());
			}
			
			/* Formatando o numero da DI OBTIDO DO INI*/
			try {
				
				// Uses the same NN/NNNNNNN-N layout as the PDF action. A value shorter than 10
				// characters throws here, the exception is ignored and the raw string is kept.
				// Null becomes "".
				numberDi = numberDi != null ? numberDi.substring(0, 2) + "/" + numberDi.substring(2, 9) + "-" + numberDi.substring(9, 10) : "";
				
			}catch (Exception e) {
				
			}
			
			/* Ciclo toomanyaccess! Grava o erro no ini e retorna */
			if(WebSolution.b_erro) {
				logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess,"
						+ " vai gravar no ini e ir para o próximo.");
				// The error text goes into the send-declaration section, and -1 is returned
				// whether or not saving the INI succeeds.
				try {

					wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.ERROR_INI_KEY.getValue(), "Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
					wini.store();
				} catch (Exception e1) {
					WebSolution.b_erro=true;
					return -1;
				}
				/*Ciclo toomanyaccess! continua*/
				WebSolution.b_erro=true;
				return -1;
			}
			int valida = 0;
		final boolean exibeDialog = ExibeDialog.getExibeDialog();
		if(exibeDialog)
			DialogThreads.setMessage(navigationContext.getThreadNumber(), "Efetuando download da DI " + numberDi + " em XML...");

		/*
		 * Se o Numero da DI vier ausente Provavelmente estamos procurando por DI por
		 * período.
		 */
		if (StringUtils.isEmpty(numberDi)) {
			return 0;
		}

		final List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
		// The form value is the formatted DI number joined to the default rectification number by
		// "@".
		formParameters.add(new BasicNameValuePair("xml", numberDi + "@" + Property.NUM_RETIFICACAO_DEFAULT_VALUE.getValue()));
		final UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(formParameters);
		post(WebSolution.MAIN_URL + Property.RETRIEVE_DI_XML_POST_URL.getValue(), encodedFormEntity);
		
		/* Validando o status da resposta HTTP. */
		new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue());
		 // valida() reads the result of the SiscomexWebGetPost built just above, so the
		 // constructor must run first.
		 valida = SiscomexWebGetPost.valida();
		if(valida != -1) {
			final String contentDispositionDiXml = getResponseHeaderValue("content-disposition");
			final String contentTypeDiXml = getResponseHeaderValue("content-type");

			logger.debug("Conteúdo da variável [contentDisposition]: " + contentDispositionDiXml);
			logger.debug("Conteúdo da variável [contentType]: " + contentTypeDiXml);

			String fileName = null;

			// A null content-type throws here and ends in the outer catch with -1. A non-binary
			// type leaves fileName null, and the method returns 0 without saving anything.
			if (contentTypeDiXml.toLowerCase().contains("application/octet-stream") || contentTypeDiXml.toLowerCase().contains("application/download")){
				// "attachment; filename=di.xml" yields "di.xml". A name with an extra dot before
				// .xml does not match and leaves fileName empty.
				fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDispositionDiXml, "filename=([^\\.]+\\.xml)");
			}
			logger.debug("INFO SFW - Nome do XML de DI: " + fileName);

			if (!StringUtils.isEmpty(fileName)) {
				final File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);

				// If an old file exists and cannot be deleted, the download is skipped and the INI
				// is left untouched.
				if (fileToDownload.exists() && !fileToDownload.delete())
					return 0;

				downloadResponseContentToFile(fileToDownload);
				try {
					// Strips the formatting back to raw digits, so "21/1234567-8" becomes
					// "2112345678", before the number is written to the INI.
					numberDi = numberDi.replaceAll("/", "");
					numberDi = numberDi.replaceAll("-", "");
					// Writes to the same section the numbers were read from, with the transmission
					// number unchanged.
					if(wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())) {
						wini.add(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.NUM_DI_INI_KEY.getValue(), numberDi);
						wini.add(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.NUM_TRANSMISSAO_INI_KEY.getValue(), numberTransmission);
					}else {
						wini.add(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_DI_INI_KEY.getValue(), numberDi);
						wini.add(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_TRANSMISSAO_INI_KEY.getValue(), numberTransmission);
					}
					
					wini.store();
				}catch (Exception e) {
					// A failure to save the INI is swallowed. The XML file is already on disk and
					// the method returns 0.
					return 0;
				}
				
			}
		}else{
			return -1;
		}
		
		} catch (final Exception e) {
			logger.error("Erro ao efetuar download do XML da DI.", e);
			return -1;
		}

		return 0;
	}
}

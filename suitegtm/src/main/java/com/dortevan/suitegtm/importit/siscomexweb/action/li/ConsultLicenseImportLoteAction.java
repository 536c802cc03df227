/*
 * Sends a batch import-license query file to the Siscomex web service and saves the XML it returns
 * into the task's workspace folder. The context's ini file decides whether the query runs and
 * names the XML file to send. That file is wrapped in a multipart body, logged, and posted after a
 * GET of the menu page. The reply's content-disposition header gives the name for the saved file.
 * The JVM encoding is read at the start and passed back to WebSolution at the end.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.li;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.ini4j.Config;
import org.ini4j.Wini;

public class ConsultLicenseImportLoteAction extends AbstractWebAction<SiscomexWebContext> {

	public static final String EMPTY = "";

	/**
	 * Set on every doAction call to a logger named after the current thread, so output from
	 * parallel runs can be told apart.
	 */
	private Logger logger = null;

	private SiscomexWebElement element = SiscomexWebElement.getInstance();

	/**
	 * Holds the file.encoding value read at the start of doAction, so it can be passed back to
	 * WebSolution.setDefaultCharset when the action finishes.
	 */
	private String systemDefaultEncode = null;
	
	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		logger = LogManager.getLogger(Thread.currentThread().getName());
		
		// Salvar em uma variável
		logger.info("System default enconde: " + System.getProperty("file.encoding"));
		systemDefaultEncode = System.getProperty("file.encoding");

		logger.info("Changing application encoding");
		logger.info("System enconde: " + System.getProperty("file.encoding"));

		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, true);
		setAcceptAllHttpStatus(true);

		// começo do leitor de ini
		Config cfg = Config.getGlobal().clone(); 
		Wini wini = new Wini();

		// Ini values are read as ISO-8859-1, so accented Portuguese text in the file is decoded
		// byte by byte instead of by the platform default.
		cfg.setFileEncoding(Charset.forName("ISO_8859_1"));
		
		final char PATH_SEPARATOR = '\\';          // path separator in section name
		cfg.setEscape(false);                  // disable character escaping
		cfg.setEscapeNewline(false);           // disable only newline escaping
		cfg.setGlobalSection(true);          // enable feature: global section
		cfg.setEmptyOption(true);            // enable empty option feature
		cfg.setMultiOption(false);           // disable "tom=tom1,tom2,..."
		cfg.setPathSeparator(PATH_SEPARATOR);
		wini.setConfig(cfg);
		
		// The context supplies the ini already parsed; the config built above is applied to it
		// only after the null check.
		wini = navigationContext.getChildWini();

		if (wini == null) {
			util.addError("Não foi possível recuperar o arquivo.ini");
			logger.error("[LI-CONSULTA-LOTE] Não foi possível recuperar o arquivo.ini");
			// Returns -1 when no ini is available; a run that reaches the end returns 0.
			return -1;
		}

		wini.setConfig(cfg);
		logger.info("[LI-CONSULTA-LOTE] - Terminou de ler arquivo ini. File Encoding Wini: " + cfg.getFileEncoding());

		logger.info("[LI-CONSULTA-LOTE] - Path do zip: " + navigationContext.getChildWini());
		
		logger.info("[LI-CONSULTA-LOTE] - Inicio da Consulta em Lote de LI...");
		
		// Without this key the request and download are skipped entirely, and only the closing
		// logs and the encoding restore run.
		if (wini.containsKey(Property.SEND_LICENSE_IMPORT_INI_CONSULT_LI_LOTE.getValue()) ) {
			logger.info("[LI-CONSULTA-LOTE] - Realizando a consulta da LI em Lote...");
			// The file name from the SISCOMEXWEBLI section is resolved against the workspace
			// folder; a name like "lote.xml" becomes "<workspace>/lote.xml".
			String xmlName = wini.get("SISCOMEXWEBLI").get("ARQUIVO_CONSULTA_LI"); // nome do Arquivo
			
			String pathToXml = navigationContext.getChildWorkspaceFolder().getAbsolutePath() + File.separator + xmlName;
			File fileToSend = new File(pathToXml);
			
			HttpEntity entity = MultipartEntityBuilder.create()
					.addBinaryBody(Property.SEND_LICENSE_IMPORT_FILE_INPUT_NAME_CONSULT_LI_LOTE.getValue(), fileToSend, ContentType.create("text/xml"), xmlName)
					.setBoundary(String.valueOf(fileToSend.getUsableSpace())).build();
			
			// The body is written to a memory buffer only to log what will be sent; a failure here
			// is printed and the request is still made.
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				entity.writeTo(out);
				String entityContent = out.toString();
				
				logger.info("[LI-CONSULTA-LOTE] - ## ------------------------------------------------------------");
				logger.info("[LI-CONSULTA-LOTE] - Conteudo Arquivo XML de Envio: " + entityContent);
				logger.info("[LI-CONSULTA-LOTE] - ## ------------------------------------------------------------");
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			logger.info("[LI-CONSULTA-LOTE] - ## GET li_web-7/liweb_menu_li_consultar_lote_li.do");
			get(WebSolution.MAIN_URL + "li_web-7/liweb_menu_li_consultar_lote_li.do");

			// The wire logger is raised to INFO only around the POST, so the headers of this one
			// exchange get logged, and then it is set back to the level saved here.
			Level previouslyLevel = LogManager.getLogger("org.apache.http.impl.conn.Wire").getLevel();

			// allow spying on HTTP headers
			Configurator.setLevel("org.apache.http.impl.conn.Wire", Level.INFO);
			logger.info("[LI-CONSULTA-LOTE] - ## POST li_web-7/liweb_menu_li_consultar_lote_li.do");
			post(WebSolution.MAIN_URL + "li_web-7/liweb_consultar_lote_li.do", entity);
			
			// back to previous log level
			Configurator.setLevel("org.apache.http.impl.conn.Wire", previouslyLevel);
			
			String contentDisposition = null;
			String contentType = null;
			String fileNameXMLToDownload = null;
			
			try {
				contentDisposition = getResponseHeaderValue("content-disposition");
				contentType = getResponseHeaderValue("content-type");
				// The greedy pattern drops everything up to and including the last "filename=",
				// e.g. "attachment; filename=ret.xml" becomes "ret.xml"; if no match, the whole
				// header value is kept.
				fileNameXMLToDownload = contentDisposition.replaceAll(".+.filename=", "");
				
				logger.info("[LI-CONSULTA-LOTE] - contentDisposition: " + contentDisposition);
				logger.info("[LI-CONSULTA-LOTE] - contentType: " + contentType);
				logger.info("[LI-CONSULTA-LOTE] - Nome do Arquivo de XML de Retorno da Consulta em Lote de LI: " + fileNameXMLToDownload);
				
				if(!StringUtils.isEmpty(fileNameXMLToDownload)) {
					logger.info("[LI-CONSULTA-LOTE] - TR 1 caminho sem path " + navigationContext.getChildWorkspaceFolder());
					logger.info("[LI-CONSULTA-LOTE] - TR 2 caminho completo "+ navigationContext.getChildWorkspaceFolder().getAbsolutePath());

					File fileToDownload = new File(navigationContext.getChildWorkspaceFolder().getAbsolutePath() + File.separator + fileNameXMLToDownload);

					// A name such as "../other/ret.xml" resolves outside the workspace, so it is
					// rejected before anything is written or deleted.
					if (!isInsideFolder(navigationContext.getChildWorkspaceFolder(), fileToDownload)) {
						throw new IOException("Nome de arquivo de retorno inválido: " + fileNameXMLToDownload);
					}

					logger.info("[LI-CONSULTA-LOTE] - TR 3 caminho completo com nome arquivo "+ navigationContext.getChildWorkspaceFolder().getAbsolutePath() + "\\" + fileNameXMLToDownload);
					logger.info("[LI-CONSULTA-LOTE] - TR 4 nova forma de fazer download");

					// An existing file is deleted first; if that deletion fails, the download is
					// skipped without an error.
					if ( !fileToDownload.exists() || fileToDownload.delete() ) {
						logger.info("[LI-CONSULTA-LOTE] - TR 5 vai baixar");
						downloadResponseContentToFile(fileToDownload);
					}
				}
			} catch (Exception e) {
				util.addError("Erro ao fazer download do arquivo de retorno");
				e.printStackTrace();
			}

		}
		
		logger.info("[LI-CONSULTA-LOTE] - Fim da consulta da LI em Lote...");
		
		// Retornar encoding conforme o System
		logger.info("Changing application encoding to defaults");
		WebSolution.setDefaultCharset(systemDefaultEncode);
		logger.info("System enconding: " + System.getProperty("file.encoding"));
		
		return 0;
	}

	/**
	 * Both sides are made canonical, resolving "..", so the check uses real locations;
	 * Path.startsWith compares whole name elements, so "/work2/a.xml" is not inside "/work".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(folder.getAbsoluteFile().getCanonicalFile().toPath());
	}
}

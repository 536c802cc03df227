/*
 * Compresses one folder into a zip beside it, using zip4j deflate at the ultra level, as a
 * configuration action over WebContext. It never fails the run: every path returns 0, whether the
 * folder was zipped, skipped as missing, or the zip failed.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.log4j.Logger;

/**
 * Compacta a pasta dos HTMLs gravados durante a navegação num zip de mesmo nome, ao lado da pasta.
 */
public class ComprimeArquivosHtmlNoZip extends AbstractWebConfigurationAction<WebContext> {

	private static Logger logger = Logger.getLogger(ComprimeArquivosHtmlNoZip.class);

	private String caminhoDaPasta;

	public ComprimeArquivosHtmlNoZip(String caminhoDaPasta) {
		this.caminhoDaPasta = caminhoDaPasta;
	}

	@Override
	protected int doConfigurationAction(WebContext navigationContext) throws EnvironmentConfigurationException {
		if (caminhoDaPasta == null || !new File(caminhoDaPasta).isDirectory()) {
			return 0;
		}
		// The zip name is the path text plus ".zip", so /tmp/htmls becomes /tmp/htmls.zip; a path
		// ending in a separator would instead yield a file named .zip inside the folder.
		File arquivoZip = new File(caminhoDaPasta + ".zip");
		try {
			ZipParameters parametros = new ZipParameters();
			parametros.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			parametros.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
			new ZipFile(arquivoZip).addFolder(caminhoDaPasta, parametros);
			logger.info("HTMLs compactados em " + arquivoZip.getPath());
		} catch (ZipException e) {
			// The exception is swallowed after its message is logged, so callers get the same 0 as
			// on success.
			logger.error("Erro ao compactar os HTMLs da pasta " + caminhoDaPasta + ": " + e.getMessage());
		}
		return 0;
	}
}

/*
 * Builds the final return zip from every child return zip recorded in the context plus the log
 * file of each Log4j 2 file appender, then clears away the run's working files. It must run after
 * all children have been rezipped, because it copies the return collection at the moment it is
 * called. The zipped inputs are only scheduled for deletion at JVM exit, while the main workspace
 * folder and, on success, the main zip are removed at once.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;

/**
 * Compacta os zips de retorno dos filhos e os arquivos de log em Retorno/<zip principal, ENV -> RET> e
 * apaga a pasta de trabalho e o zip principal.
 */
public class ZipMainFileToWorkspaceAction extends AbstractWebConfigurationAction<WebContext> {

	private static Logger logger = Logger.getLogger(ZipMainFileToWorkspaceAction.class);

	@Override
	protected int doConfigurationAction(final WebContext navigationContext) throws EnvironmentConfigurationException {

		final File returnFolder = new File(navigationContext.getMainWorkspaceFolder().getParentFile().getParentFile(), "Retorno");
		// Every ENV in the main zip's name becomes RET, so LOTE_ENV_01.zip produces
		// Retorno/LOTE_RET_01.zip; a name without ENV is kept unchanged.
		final File zipFile = new File(returnFolder, navigationContext.getMainZipFile().getName().replaceAll("ENV", "RET"));

		logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_COMPRESS_MAIN_INI, returnFolder.getPath()));

		try {
			FileUtils.forceMkdir(returnFolder);

			// Copied into a new list so that adding the log files leaves the context's collection
			// untouched.
			final ArrayList<File> returnFiles = new ArrayList<File>(navigationContext.getActionReturnZipFileCollection());

			// arquivos de log
			final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			for (Map.Entry<String, Appender> entry : ctx.getConfiguration().getAppenders().entrySet()) {
				if (entry.getValue() instanceof FileAppender) {
					returnFiles.add(new File(((FileAppender) entry.getValue()).getFileName()));
				}
			}

			// deflate, maximum compression level
			final ZipParameters zipParameters = new ZipParameters();
			zipParameters.setCompressionMethod(8);
			zipParameters.setCompressionLevel(9);

			logger.debug("Gerando zip: " + zipFile.getAbsolutePath());
			new ZipFile(zipFile).addFiles(returnFiles, zipParameters);

			for (File file : returnFiles) {
				// Deferred to JVM exit rather than done now, so child zips and log files stay on
				// disk until shutdown, including logs their appenders are still writing.
				file.deleteOnExit();
			}

			// Recursive delete that does not throw; a failure is only logged and the action
			// carries on.
			if (!FileUtils.deleteQuietly(navigationContext.getMainWorkspaceFolder())) {
				logger.error("Erro ao deletar a pasta: " + navigationContext.getMainWorkspaceFolder());
			}
		} catch (ZipException e) {
			throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_COMPRESS_FAILED, e, zipFile.getName());
		} catch (IOException e) {
			throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_PATH_CREATION_FAILED, e, zipFile.getName());
		}

		// Skipped when either exception is thrown, and its boolean result is ignored, so a main
		// zip that cannot be deleted remains without any message.
		navigationContext.getMainZipFile().delete();
		return 0;
	}
}

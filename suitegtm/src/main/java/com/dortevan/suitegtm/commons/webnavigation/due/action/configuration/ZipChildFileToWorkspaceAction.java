/*
 * Packs the files at the top level of the current child's workspace folder into a zip in the
 * Retorno folder. It records that zip in the context's return collection, where
 * ZipMainFileToWorkspaceAction later gathers it. A failure to create the folder and a failure to
 * build the zip both become EnvironmentConfigurationException, each with its own message key.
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
import java.util.Collection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Compacta os arquivos da pasta do filho em Retorno/<filho>.zip e o registra na lista de zips de retorno.
 */
public class ZipChildFileToWorkspaceAction extends AbstractWebConfigurationAction<WebContext> {

	private static Logger logger = Logger.getLogger(ZipChildFileToWorkspaceAction.class);

	@Override
	protected int doConfigurationAction(final WebContext navigationContext) throws EnvironmentConfigurationException {

		logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_COMPRESS_CHILD_INI,
				navigationContext.getChildWorkspaceFolder().toString()));

		// Retorno sits beside the main workspace's parent: for a workspace at /base/work/main the
		// folder is /base/Retorno, and child folder item1 yields /base/Retorno/item1.zip.
		final File returnFolder = new File(navigationContext.getMainWorkspaceFolder().getParentFile().getParentFile(), "Retorno");
		final File zipFile = new File(returnFolder, navigationContext.getChildWorkspaceFolder().getName() + ".zip");

		try {
			FileUtils.forceMkdir(returnFolder);

			// deflate, maximum compression level
			final ZipParameters zipParameters = new ZipParameters();
			zipParameters.setCompressionMethod(8);
			zipParameters.setCompressionLevel(9);

			// Non-recursive with no extension filter: every file directly in the folder is zipped,
			// while subfolders and their contents are left out.
			final Collection<File> listFiles = FileUtils.listFiles(navigationContext.getChildWorkspaceFolder(), null, false);
			logger.debug("Compactando " + listFiles.size() + " arquivos em " + zipFile.getAbsolutePath());

			final ZipFile zipFileCreated = new ZipFile(zipFile);
			zipFileCreated.addFiles(new ArrayList<File>(listFiles), zipParameters);

			// Reached only after addFiles succeeds, so a child whose zip fails adds nothing to the
			// return collection.
			navigationContext.getActionReturnZipFileCollection().add(zipFileCreated.getFile());
		} catch (ZipException e) {
			throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_COMPRESS_FAILED, e, zipFile.getName());
		} catch (IOException e) {
			throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_PATH_CREATION_FAILED, e, zipFile.getName());
		}
		return 0;
	}
}

/*
 * Extracts the context's main zip file into the main workspace folder, then hands the child zip
 * files found there to later actions through the context. Before anything is written, every entry
 * name is checked so that it resolves inside the workspace folder. An unreadable archive or an
 * entry that leaves the folder becomes an EnvironmentConfigurationException with the
 * uncompress-failed key. A folder with no zip files afterwards raises the child-nonexistent error.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Extrai o zip principal na pasta de trabalho; cada zip filho extraido e um envio a processar.
 */
public class UnzipMainFileToWorkspaceAction extends AbstractWebConfigurationAction<WebContext> {

	private static Logger logger = Logger.getLogger(UnzipMainFileToWorkspaceAction.class);

	@Override
	protected int doConfigurationAction(final WebContext navigationContext) throws EnvironmentConfigurationException {

		logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_UNZIP_MAIN_FILE, navigationContext.getMainZipFile().getName()));

		final File workspaceFolder = navigationContext.getMainWorkspaceFolder();
		try {
			final ZipFile zipFile = new ZipFile(navigationContext.getMainZipFile());
			// Every header is checked before extractAll runs, so one bad entry stops the
			// extraction before any file is written.
			for (Object header : zipFile.getFileHeaders()) {
				checkEntryDestination(workspaceFolder, ((FileHeader) header).getFileName());
			}
			zipFile.extractAll(workspaceFolder.getPath());
		} catch (ZipException e) {
			throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_UNCOMPRESS_FAILED, e,
					navigationContext.getMainZipFile().getName());
		}

		// This is not recursive, so only zip files directly in the workspace folder are listed,
		// including any that were there before extraction.
		final Collection<File> childZipFiles = FileUtils.listFiles(workspaceFolder, new String[] { "zip" }, false);
		if (CollectionUtils.isEmpty(childZipFiles)) {
			throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_ZIP_CHILD_NONEXISTENT,
					navigationContext.getMainZipFile().getName());
		}

		// Later actions process each of these files as one submission.
		navigationContext.setActionZipFileCollection(childZipFiles);
		return 0;
	}

	/**
	 * Canonical paths resolve ".." and links. For example, with base /w the entry "../x.zip"
	 * resolves to /x.zip, which lacks the prefix "/w/" and is rejected. The trailing separator
	 * keeps a sibling such as /w2 from matching /w. An entry that resolves to the base folder
	 * itself is accepted.
	 */
	static void checkEntryDestination(final File baseFolder, final String entryName) throws ZipException {
		try {
			final String basePath = baseFolder.getCanonicalPath();
			final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			final String entryPath = new File(baseFolder, entryName).getCanonicalPath();
			if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
				throw new ZipException("Zip entry is outside of the target folder: " + entryName);
			}
		} catch (IOException e) {
			// IOException is wrapped so the caller's single ZipException catch reports it as an
			// uncompress failure.
			throw new ZipException(e);
		}
	}
}

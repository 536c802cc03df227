package com.dortevan.suitegtm.importit.siscomexweb.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extracts the just downloaded main file zip file to a work/temp directory where
 * a workspace directory will be created, which will be specific for the associated source file (child)
 * 
 */
public class UnzipMainFileToWorkspaceAction extends AbstractWebConfigurationAction<SiscomexWebContext> {

	private Logger logger = null;

	@Override
	protected int doConfigurationAction( SiscomexWebContext navigationContext ) throws EnvironmentConfigurationException {

		logger = LogManager.getLogger( Thread.currentThread().getName() );

		logger.info( I18nUtils.getMessage( MessageKey.SW_SISCOMEX_WEB_UNZIP_MAIN_FILE, navigationContext.getMainZipFile().getName() ) );

		try {

			// Extracts the zip file in the workspace folder named as the source main zip
			// file.
			ZipFile zipFile = new ZipFile( navigationContext.getMainZipFile() );

			File workspaceFolder = navigationContext.getMainWorkspaceFolder();

			// All entries are validated first, so a rejected entry stops extraction before any
			// file is written.
			for ( Object header : zipFile.getFileHeaders() ) {
				checkEntryDestination( workspaceFolder, ( (FileHeader) header ).getFileName() );
			}

			zipFile.extractAll( workspaceFolder.getPath() );

		} catch ( ZipException e ) {
			throw new EnvironmentConfigurationException( MessageKey.SW_SISCOMEX_WEB_FILE_UNCOMPRESS_FAILED, e, navigationContext.getMainZipFile().getName() );
		}

		// Once the zip file is uncompressed into the work directory, we must check if
		// it is not empty.
		Collection<File> subZipFiles = FileUtils.listFiles( navigationContext.getMainWorkspaceFolder(), new String[] { "zip" }, false );

		if ( CollectionUtils.isEmpty( subZipFiles ) ) {
			throw new EnvironmentConfigurationException( MessageKey.SW_SISCOMEX_WEB_FILE_ZIP_CHILD_NONEXISTENT, navigationContext.getMainZipFile().getName() );
		}

		// These child zips are what the later per-child steps consume.
		navigationContext.setActionZipFileCollection( subZipFiles );

		return 0;
	}

	/**
	 * Resolves the entry against the base with canonical paths and rejects names such as "../x" or
	 * absolute paths that end up outside it. The trailing separator in the prefix keeps
	 * "/work/ws2" from passing as inside "/work/ws". An entry resolving to the base itself is
	 * accepted. An I/O failure while resolving is rethrown as ZipException, so callers report it
	 * as an uncompress failure.
	 */
	static void checkEntryDestination( File baseFolder, String entryName ) throws ZipException {
		try {
			String basePath = baseFolder.getCanonicalPath();
			String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
			String entryPath = new File( baseFolder, entryName ).getCanonicalPath();
			if ( !entryPath.equals( basePath ) && !entryPath.startsWith( prefix ) ) {
				throw new ZipException( "Zip entry is outside of the target folder: " + entryName );
			}
		} catch ( IOException e ) {
			throw new ZipException( e );
		}
	}
}

/*
 * Extracts the context's child zip archive into the child workspace folder, deletes the archive,
 * then parses an INI file found at the workspace's top level and stores it on the context. Entry
 * names go through UnzipMainFileToWorkspaceAction.checkEntryDestination before anything is
 * extracted. zip4j failures are rethrown as EnvironmentConfigurationException naming the archive.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;

import java.io.File;
import java.util.Collection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;

/**
 * Unzips the child .zip file into the child workspace folder and loads its .ini file.
 */
public class UnzipChildFileToWorkspaceAction extends AbstractWebConfigurationAction<SiscomexWebContext> {

	private Logger logger = null;
	
	@Override
	protected int doConfigurationAction(SiscomexWebContext navigationContext)
			throws EnvironmentConfigurationException {

		logger = LogManager.getLogger(Thread.currentThread().getName());
		
		File zipFile = navigationContext.getChildZip();
		File workspace = navigationContext.getChildWorkspaceFolder();
		
		try {
			
			ZipFile zip = new ZipFile( zipFile );
			// Every entry name is checked before extractAll runs, so the check covers the whole
			// archive before any file is written.
			for ( Object header : zip.getFileHeaders() ) {
				UnzipMainFileToWorkspaceAction.checkEntryDestination( workspace, ((FileHeader) header).getFileName() );
			}
			zip.extractAll( workspace.getPath() );
			// Reached only after extractAll returns without a ZipException, so the archive is kept
			// when extraction fails.
			zipFile.delete();
			
		} 
		catch (ZipException e) {
			throw new EnvironmentConfigurationException( MessageKey.SW_SISCOMEX_WEB_FILE_UNCOMPRESS_FAILED, e, zipFile.getName() );
		}
		
		// The search is not recursive: only .ini files directly in the workspace count, and an INI
		// nested in a subfolder of the archive is not found.
		Collection<File> iniFiles = FileUtils.listFiles(workspace, new String[] { "ini" }, false);
		
		if ( CollectionUtils.isEmpty( iniFiles ) ) {
			
			throw new EnvironmentConfigurationException( MessageKey.SW_SISCOMEX_WEB_CHILD_ZIP_INI_NONEXISTENT, zipFile.getName() );
		
		}
		
		// If several INI files exist, the first one returned by the collection's iterator is used,
		// and this code imposes no ordering.
		File childIniFile = iniFiles.iterator().next();
		
		logger.info( I18nUtils.getMessage( MessageKey.SW_SISCOMEX_WEB_ACTION_LOAD_CHILD_INI, childIniFile.getName() ) );
		
		Wini wini = IniUtils.loadWiniInstance( childIniFile );
		
		// The parsed INI is kept on the shared context instead of being returned; the int result
		// is always 0.
		navigationContext.setChildWini( wini );
		
		return 0;
		
	}
	
}

/*
 * Packs the top-level files of the child workspace folder into Retorno/<child folder name>.zip,
 * two levels above the main workspace folder, then adds the resulting zip to the collection
 * reached through SiscomexWebContext's static accessor. Directory-creation failures and zip
 * failures become EnvironmentConfigurationException with distinct message keys, and success
 * returns 0.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Compresses the files of the child workspace folder into a zip file in the
 * return directory and registers it in the collection of returned zip files
 * 
 */
public class ZipChildFileToWorkspaceAction extends AbstractWebConfigurationAction<SiscomexWebContext> {

	private Logger logger = null;

	@Override
	protected int doConfigurationAction( SiscomexWebContext navigationContext ) throws EnvironmentConfigurationException {
		
		logger = LogManager.getLogger( Thread.currentThread().getName() );
		
		logger.info( I18nUtils.getMessage( MessageKey.SW_SISCOMEX_WEB_ACTION_COMPRESS_CHILD_INI, 
				navigationContext.getChildWorkspaceFolder().toString() )  );
		
		StringBuffer sChildZipPath = new StringBuffer();
		// The main workspace folder needs at least two ancestors: with /a/b/ws/main and a child
		// folder named c1, the result is /a/b/Retorno/c1.zip. A missing grandparent makes toString
		// throw a NullPointerException, which the catches below do not cover.
		sChildZipPath.append( navigationContext.getMainWorkspaceFolder().getParentFile().getParentFile().toString() );
		sChildZipPath.append( File.separator + "Retorno" + File.separator );
		sChildZipPath.append( navigationContext.getChildWorkspaceFolder().getName() );
		sChildZipPath.append( ".zip" );
		
		logger.info( "sChildZipPath => " + sChildZipPath.toString() );
		
		File zipFile = new File( sChildZipPath.toString() );

		try {

			
			// cria se nao existe dir do \\retorno\\
			File pathZipIni = new File( zipFile.getAbsolutePath().substring( 0, zipFile.getAbsolutePath().lastIndexOf( File.separator ) ) );
			// The directory is the zip path cut at its last separator, that is Retorno; forceMkdir
			// creates it and any missing parents, and throws IOException if it cannot, for example
			// when a plain file already has that name.
			FileUtils.forceMkdir( pathZipIni );
			
			// deflate, maximum compression level
			ZipParameters zipParameters = new ZipParameters();
			zipParameters.setCompressionMethod( 8 );  
			zipParameters.setCompressionLevel( 9 );  

			// With no extension filter and no recursion, only files directly inside the child
			// folder are zipped, and subfolders are left out.
			Collection<File> listFiles = FileUtils.listFiles( navigationContext.getChildWorkspaceFolder(), null, false );
			
			logger.debug( "navigationContext.getChildWorkspaceFolder() => " + navigationContext.getChildWorkspaceFolder() );
			logger.debug( "listFiles.size() => " + listFiles.size() );
			
			for( int x = 0; x < listFiles.size(); x++ ) 
				logger.debug( "listFiles[" + x + "] => " + ( (File)listFiles.toArray()[x] ).getAbsolutePath() );
			
			ZipFile zipFileCreated = new ZipFile( zipFile );
			zipFileCreated.addFiles( new ArrayList<File>( listFiles ), zipParameters );
			
			logger.debug( "zipFileCreated.getFileHeaders().size() => " + zipFileCreated.getFileHeaders().size() );
			
			for( int x = 0; x < zipFileCreated.getFileHeaders().size(); x++ ) 
				logger.debug( "zipFileCreated[" + x + "] => " + ((FileHeader)zipFileCreated.getFileHeaders().get( x )).getFileName() );
			
			logger.debug( "SiscomexWebContext.getActionReturnZipFileCollection.size() [ANTES]  => " + SiscomexWebContext.getActionReturnZipFileCollection().size() );

			// The zip is added through a static accessor rather than through navigationContext, so
			// registration does not depend on this context instance.
			SiscomexWebContext.getActionReturnZipFileCollection().add( zipFileCreated.getFile() );
			
			logger.debug( "SiscomexWebContext.getActionReturnZipFileCollection.size() [DEPOIS] => " + SiscomexWebContext.getActionReturnZipFileCollection().size() );
			
		} catch ( ZipException e ) {	
			// ZipException maps to the compress-failed key, and IOException, raised in this try
			// only by forceMkdir, maps to the path-creation key; both carry the zip file name.
			throw new EnvironmentConfigurationException( MessageKey.SW_SISCOMEX_WEB_FILE_COMPRESS_FAILED, e, zipFile.getName() );
		} catch (IOException e) {
			throw new EnvironmentConfigurationException( MessageKey.SW_SISCOMEX_WEB_FILE_PATH_CREATION_FAILED, e, zipFile.getName() );
		} 
		
		return 0;
	}
}

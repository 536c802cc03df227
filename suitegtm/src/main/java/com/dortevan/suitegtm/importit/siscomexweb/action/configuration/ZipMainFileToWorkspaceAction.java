/*
 * Packs the return data of a run into one return zip and then clears up the inputs. The zip's name
 * comes from the main input zip's name with "ENV" replaced by "RET", and it is placed in a
 * "Retorno" folder under the workspace folder's grandparent. Its contents are the child return
 * zips from SiscomexWebContext's static collection plus the file of every Log4j FileAppender.
 * After zipping, those files are marked for deletion at JVM exit and the workspace folder is
 * removed. The main input zip is deleted last, and only when no zip or directory error was thrown.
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
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;

/**
 * Compresses the returned child zip files together with the log files into the
 * main return zip file and removes the files used in the process
 * 
 */
public class ZipMainFileToWorkspaceAction extends AbstractWebConfigurationAction<SiscomexWebContext> {

	/**
	 * Reassigned on every call, so it always refers to the logger of the thread that ran the
	 * latest call on this instance.
	 */
	private Logger logger = null;

	@Override
	protected int doConfigurationAction( SiscomexWebContext navigationContext ) throws EnvironmentConfigurationException {

		// The logger is looked up by the current thread's name, so each run logs under the name of
		// the thread executing it.
		logger = LogManager.getLogger( Thread.currentThread().getName() );

		String mainZipFile = navigationContext.getMainZipFile().getName();
		
		// replaceAll changes every occurrence: for example "X_ENV_ENV.zip" becomes
		// "X_RET_RET.zip", while a name without "ENV" is kept unchanged.
		mainZipFile = mainZipFile.replaceAll( "ENV", "RET" );
		
		// The workspace folder must have at least two ancestors, or getParentFile returns null and
		// this line throws. Example: workspace /data/work/job1 gives /data/Retorno/.
		String path = navigationContext.getMainWorkspaceFolder().getParentFile().getParentFile().toString() + File.separator + "Retorno" + File.separator;
		
		File zipFile = new File( path + mainZipFile );
		
		logger.info( I18nUtils.getMessage( MessageKey.SW_SISCOMEX_WEB_ACTION_COMPRESS_MAIN_INI, path ) );

		try {
			
			// cria se nao existe dir do \\retorno\\
			File pathZipIni = new File( zipFile.getAbsolutePath().substring( 0, zipFile.getAbsolutePath().lastIndexOf( File.separator ) ) );
			// forceMkdir also creates any missing parents. Its IOException is mapped below to the
			// path-creation error.
			FileUtils.forceMkdir( pathZipIni );

			// The shared static collection is copied, so adding the log files below does not
			// change it.
			ArrayList<File> childZipFiles = new ArrayList<File>( SiscomexWebContext.getActionReturnZipFileCollection() );
			
			ArrayList<File> logFiles = new ArrayList<File>();
			
			// Obtendo os arquivos de LOG
			LoggerContext ctx = (LoggerContext)LogManager.getContext( false );
			Configuration config =	ctx.getConfiguration();
			
			// Only appenders that are FileAppender instances contribute a file; appenders of any
			// other class are ignored.
			for ( Map.Entry<String, Appender> entry : config.getAppenders().entrySet() ) {
			    
			    if ( entry.getValue() instanceof FileAppender ) {
			    	
			    	FileAppender f = ( FileAppender )entry.getValue();
			    	
			    	logger.debug( "LOG FILE: " + f.getFileName() );
			    	
			    	logFiles.add( new File( f.getFileName() ) );
			    }
			}
			logger.debug( "-----------------------------" );
			
			// The log files are put after the child zips, so a single addFiles call packs both
			// groups into the same archive.
			childZipFiles.addAll( logFiles );

			for ( int i = 0; i < childZipFiles.size(); i++ ) {
				logger.debug( "ZIPPING FILE: " + childZipFiles.get( i ).getAbsolutePath() );
			}
			logger.debug( "-----------------------------" );
			
			// deflate, maximum compression level
			ZipParameters zipParameters = new ZipParameters();
			zipParameters.setCompressionMethod( 8 );  
			zipParameters.setCompressionLevel( 9 );  
			
			logger.debug( "Gerando zip: " + zipFile.getAbsolutePath() );
			
			// Zip the returned data and the log files as a single file
			new ZipFile( zipFile ).addFiles( childZipFiles, zipParameters );
			
			logger.debug( "Apagando arquivos utilizados nesse processo: " );
			
			// Both the child zips and the log files are marked here.
			for ( File file: childZipFiles ) {
				logger.debug( " . " + file.getAbsolutePath() );
				// deleteOnExit only removes the file when the JVM shuts down normally. The log
				// files the appenders still write to therefore stay in place for the rest of the
				// run.
				file.deleteOnExit();
			}
			
			logger.debug( "Deleting folder: " + navigationContext.getMainWorkspaceFolder() );
			
			// deleteQuietly reports failure through its return value instead of throwing, so a
			// folder that cannot be removed is only logged and the action still completes.
			if ( !FileUtils.deleteQuietly( navigationContext.getMainWorkspaceFolder() ) ) {
				logger.error( "Erro ao deletar a pasta: " + navigationContext.getMainWorkspaceFolder() );
			}

		} catch ( ZipException e ) {	
			// The zip name is passed along so the error message can name the archive that failed.
			throw new EnvironmentConfigurationException( MessageKey.SW_SISCOMEX_WEB_FILE_COMPRESS_FAILED, e, zipFile.getName() );
		} catch (IOException e) {
			throw new EnvironmentConfigurationException( MessageKey.SW_SISCOMEX_WEB_FILE_PATH_CREATION_FAILED, e, zipFile.getName() );
		}
		logger.debug( "Apagando arquivos principal: " + navigationContext.getMainZipFile().getAbsolutePath() );
		
		// This line is reached only after both catch blocks are skipped. The boolean result of
		// delete is ignored.
		navigationContext.getMainZipFile().delete();
		
		// Every normal completion returns 0; failures leave through the exceptions above instead.
		return 0;
	}
}

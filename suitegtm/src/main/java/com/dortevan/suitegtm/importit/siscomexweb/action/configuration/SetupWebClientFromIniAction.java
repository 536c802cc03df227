/*
 * Builds the options for a named web client from an INI file and registers them with
 * WebClient.configureInstance, as one configuration step run against a SiscomexWebContext. The
 * options start with a legacy crypto strategy and fixed redirect and certificate flags, and then
 * loadFromIni applies the file's values. A certificate document, taken from the constructor or
 * else from the context, selects the client certificate and is written back to the context. Dialog
 * progress is shown only when exibeDialog was true when the action was built.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.IniWebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.impl.LegacySoftwayCryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action that sets up the Web Client from an .INI file.
 */
public class SetupWebClientFromIniAction extends AbstractWebConfigurationAction<SiscomexWebContext> {
 
	private Logger logger = null;
	
	private String iniFilePath;
	
	private String document;
	
	/**
	 * Read once, when the field is initialised during construction, so later changes to
	 * ExibeDialog do not affect an instance that already exists.
	 */
	boolean exibeDialog = ExibeDialog.getExibeDialog();

	public SetupWebClientFromIniAction( String iniFilePath, String document ) {
		this.iniFilePath = iniFilePath;
		this.document = document;
	}
	
	@Override
	protected int doConfigurationAction( SiscomexWebContext navigationContext ) throws EnvironmentConfigurationException {
		
		// The logger is named after the thread that runs the action, so log lines follow that
		// thread.
		logger = LogManager.getLogger(Thread.currentThread().getName());
		
		logger.info(I18nUtils.getMessage( MessageKey.SW_SISCOMEX_WEB_SETUP_WEBCLIENT_FROM_INI, iniFilePath ));

		IniWebClientOptions options = new IniWebClientOptions( new LegacySoftwayCryptoStrategy() );

		if(exibeDialog) {
			DialogThreads.setMessage(navigationContext.getThreadNumber(), "Carregando certificados digitais do cliente ...");
		}
		
		options.setUseLaxRedirectStrategy(true);
		options.setLoadClientCertificatesFromOS(true);
		options.setAcceptAnyServerCertificate(true);

		// These are logged before loadFromIni runs, so they show the default timeouts rather than
		// any values from the INI file.
		logger.info("getConnectionRequestTimeout .: " + options.getConnectionRequestTimeout() + " seg.");
		logger.info("getConnectionTimeout ........: " + options.getConnectionTimeout() + " seg.");
		logger.info("getSocketTimeout ............: " + options.getSocketTimeout() + " seg.");
		
		options.loadFromIni( iniFilePath );
		
		// A non-empty constructor argument wins; null or "" falls back to the context, e.g. new
		// SetupWebClientFromIniAction(path, "") uses navigationContext.getCertificateDocument().
		String document = StringUtils.isEmpty( this.document ) ? navigationContext.getCertificateDocument() : this.document;
		
		// When both sources are empty, no certificate is selected and the context is left
		// unchanged.
		if ( StringUtils.isNotEmpty(document) ) {
			options.setCertificateSelected(true);
			options.setCertificate( document );
			// Writing the chosen value back means the context holds the document that is actually
			// in use.
			navigationContext.setCertificateDocument( document );
		}
		
		logger.info("WebClient.configureInstance(" + "getWebClientInstanceName" + " -> " + getWebClientInstanceName() + ")");
		
		WebClient.configureInstance( getWebClientInstanceName(), options );
		
		return 0;
		
	}

}

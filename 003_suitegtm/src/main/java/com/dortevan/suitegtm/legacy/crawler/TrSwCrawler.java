/*
 * Drives one configurable web navigation. setWebOptions loads an INI file into client options, the
 * environment URL, custom requests and the workspace folder. Callers then add parameters and call
 * run with a method name. run goes through the inherited crawler cycle: beforeNavigation copies
 * the crawler's fields into the shared context and builds the request, and doNavigation executes
 * it and reads the response back. run then turns underlying exceptions and selected HTTP status
 * codes into TrSwCrawlerSystemException, and attaches any structured parser objects to the
 * response body.
 */
package com.dortevan.suitegtm.legacy.crawler;

import com.dortevan.suitegtm.commons.webnavigation.AbstractWebNavigationSolution;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.IniWebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.impl.LegacySoftwayCryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.exception.CertificateChoosingException;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.logger.LoggerUtils;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwExceptionUtils;
import com.dortevan.suitegtm.legacy.crawler.action.TrSwCrawlerGenericProcessingAction;
import com.dortevan.suitegtm.legacy.crawler.context.TrSwCrawlerWebContext;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerRequest;
import com.dortevan.suitegtm.legacy.crawler.enumeration.TrSwCrawlerEnumConfig;
import com.dortevan.suitegtm.legacy.crawler.enumeration.TrSwCrawlerEnumEnvironment;
import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;
import com.dortevan.suitegtm.legacy.crawler.url.TrSwCrawlerWebNavigationUrl;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.ini4j.Profile;
import org.ini4j.Wini;

/**
 *	API que gerencia a navegação baseado na Convention over Configuration
 */
public class TrSwCrawler extends AbstractWebNavigationSolution<TrSwCrawlerWebContext> {
	
	//
	// constants block
	//
	public static final String URL_PRODUCTION = "url-production";
	public static final String URL_TRAINING = "url-training";
	public static final String URL_DEVELOPMENT = "url-development";
	public static final String TAG_URL = "url";

	//
	// field block
	//
	private IniWebClientOptions options;
	/**
	 * Holds the options last pushed to WebClient, so beforeNavigation reconfigures the client only
	 * when setWebOptions has produced a different options object.
	 */
	private IniWebClientOptions configuredOptions;
	private TrSwCrawlerRequest request;
	private String environmentUrl;
	private String method;
	private File mainWorkspaceFolder;
	private HashMap<String, String> params;
	private HashMap<String, TrSwCrawlerRequest> customRequest;
    private TrSwCommonsWebResponse response;
    /**
     * Defaults to true and is copied into the context on every navigation, so setSaveHTML affects
     * the next run.
     */
    private boolean saveHTML = true;
    
	private static Logger logger = LogManager.getLogger(TrSwCrawler.class);

	//
	// constructor block
	//
	public TrSwCrawler(String iniEnviromentFilePath, InputStream iniUrl, InputStream iniConfig) throws EnvironmentConfigurationException {
		super("TR SW WebNavigation Crawler", "1.0", new TrSwCrawlerWebContext(iniEnviromentFilePath, iniUrl, iniConfig));
		// Only params is created here; customRequest stays null until setConfigParams runs, and
		// options stays null until setWebOptions loads a non-empty INI.
		params = new HashMap<String, String>();
		LoggerUtils.logExecutionHeader("TR SW WebNavigation Crawler", "1.0");
	}
	
	@Override
	protected void beforeNavigation(TrSwCrawlerWebContext navigationContext) throws EnvironmentConfigurationException {
		// verificando se as configurações persistidas no context precisam ser atualizadas
		logger.debug("environmentUrl .: " + this.environmentUrl);
		logger.debug("method .........: " + this.method);
		// Every run re-copies these fields, so the context always reflects the values set since
		// the previous run, including the fresh response object created by run.
		navigationContext.setEnvironmentUrl(environmentUrl);
		navigationContext.setMethod(method);
		navigationContext.setParams(this.params);
		navigationContext.setResponse(response);
		navigationContext.setMainWorkspaceFolder(mainWorkspaceFolder);
		navigationContext.setCustomRequest(customRequest);
		navigationContext.setSaveHTMLFile(saveHTML);
		// client options inicialmente configuradas
		if (!options.equals(configuredOptions)) {
			configuredOptions = options;
			WebClient.configureInstance(getWebClientInstanceName(), configuredOptions);
		}
		// options are configurated
		try {
			// monta URL de navegação baseado nos valores configurados
			this.request = TrSwCrawlerWebNavigationUrl.getRequests(navigationContext);
		} catch (Exception e) {
			throw new EnvironmentConfigurationException("Falha na leitura dos parametros de navegação: " + e.getMessage(), e);
		}
	}

	@Override
	protected void doNavigation(TrSwCrawlerWebContext navigationContext) throws WebNavigationException {
		// Uses the request prepared in beforeNavigation; the action is expected to fill the
		// context's response, which is copied back so run can inspect its status.
		doAction(new TrSwCrawlerGenericProcessingAction(this.request));
		response = navigationContext.getResponse();
	}

	@Override
	protected void afterNavigation(TrSwCrawlerWebContext navigationContext) throws WebNavigationException {
		// implement if necessary
	}

	protected void setupDefaultWebClientOptions() {
		// create new instance (override)
		options = new IniWebClientOptions(new LegacySoftwayCryptoStrategy());
		// configure default options to this crawler
		options.setUseLaxRedirectStrategy(true);
		options.setLoadClientCertificatesFromOS(true);
		// The connection, socket and connection-request timeouts all default to 5000 here; values
		// read later by loadFromIni are applied after these defaults.
		options.setConnectionTimeout(5000);
		options.setSocketTimeout(5000);
		options.setConnectionRequestTimeout(5000);
		options.setAcceptAnyServerCertificate(false);
	}
	
	public void setParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Stores the list as indexed keys: key "doc" with ["a","b"] becomes doc0=a and doc1=b.
	 */
	public void setListParam(String key, List<String> list) {
		int index;
		// remove all
		index = 0;
		while(params.remove(key+index++) != null);
		// add params array
		index = 0;
		Iterator<String> iterator = list.iterator();
		while(iterator.hasNext())
		{
			String value = iterator.next();
			params.put(key + index++, value);
		}		
	}
	
	public void setConfigParams(Wini wini) throws EnvironmentConfigurationException {
		// Falls back to production when there is no [config] section.
		String environment = TrSwCrawlerEnumEnvironment.production.toString();
		String logMode = "default";
		// setup enviroment
		Profile.Section sectionConfig = wini.get(TrSwCrawlerEnumConfig.CONFIG.getTag());
		if (sectionConfig == null) {
			logger.info("### Não foi localizada a parametrização de [config] no INI.");
			logger.info("### Utilizando dados padrão: ");
			logger.info("### . enviroment = " + environment);
			logger.info("### . log = " + logMode + " (fixo)");
		} else {
			// If [config] exists but has no environment key, this yields null, which matches
			// neither development nor training below, so the production URL is chosen.
			environment = sectionConfig.get(TrSwCrawlerEnumConfig.ENVIRONMENT.getTag());
			logger.info("### Localizada a parametrização de [config] no INI.");
			logger.info("### Utilizando dados do ini: ");
			logger.info("### . enviroment = " + environment);
			logger.info("### . log = " + logMode + " (fixo)");
		}
		// setup environmentUrl
		String environmentInfo = wini.get(TrSwCrawlerEnumConfig.CONFIG.getTag(), TAG_URL);
		Wini envWini;
		if (StringUtils.isEmpty(environmentInfo)) {
			// get configuration for the default environment 
			envWini = getNavigationContext().getEnviromentWini();
			Profile.Section section = null;
			// check environment
			if (TrSwCrawlerEnumEnvironment.development.toString().equals(environment)) {
				section = envWini.get(URL_DEVELOPMENT);
			} else if (TrSwCrawlerEnumEnvironment.training.toString().equals(environment)) {
				section = envWini.get(URL_TRAINING);
			} else {
				section = envWini.get(URL_PRODUCTION);
			}
			environmentUrl = section.get(TAG_URL);
		} else {
			// use from ini config
			envWini = wini;
			environmentUrl = environmentInfo;
		}
		if (!environmentUrl.endsWith("/")) {
			environmentUrl = environmentUrl + "/";
		}
		// process custom request
		customRequest = new HashMap<String, TrSwCrawlerRequest>();
		// When the URL came from the config INI, envWini is that same INI, so its own sections are
		// also turned into custom requests.
		Set<String> keySet = envWini.keySet();
		for (String key : keySet) {
			// Every section other than the three URL sections becomes a named custom request; a
			// section that fails to parse is logged and skipped, so one bad section does not stop
			// setup.
			if (!URL_DEVELOPMENT.equals(key) && !URL_TRAINING.equals(key) && !URL_PRODUCTION.equals(key)) {
				Profile.Section actionSection = envWini.get(key);
				try {
					TrSwCrawlerRequest request = TrSwCrawlerWebNavigationUrl.createRequest(key, actionSection, null);
					customRequest.put(key, request);
				} catch (Exception e) {
					logger.info("### Falha ao processar o custom request...");
					logger.info("### Erro: " + e.getMessage(), e);
				}
			}			
		}
		// setup logger
		if ("default".equals(logMode)) {
			Configurator.setLevel("org.apache.http.wire", Level.WARN);
		}
	}
	
	public Wini createWini (
		String environment, String url, 
		String proxyEnabled, String proxyType, String proxyHost,  String proxyPort,
		String proxyUser, String proxyPass,
		String requestTimeout, String connectionTimeout, String socketTimeout) throws EnvironmentConfigurationException {
		Wini novoWini = new Wini();
		// A [config] section is added only when at least one of environment or url is non-empty.
		if(StringUtils.isNotEmpty(environment) || StringUtils.isNotEmpty(url)) {
			novoWini.add("config");
			if(StringUtils.isNotEmpty(environment)) {
				novoWini.add("config", "environment", environment);
			}
			if(StringUtils.isNotEmpty(url)) {
				novoWini.add("config", "url", url);
			}
		}
		novoWini.add("WebClientOptions");
		novoWini.add("WebClientOptions", "proxy.enabled", proxyEnabled);
		// Proxy and timeout keys are written only when proxyEnabled is exactly "true"; otherwise
		// the section holds only proxy.enabled.
		if ("true".equals(proxyEnabled)) {
			if(StringUtils.isNotEmpty(proxyType)) {
				novoWini.add("WebClientOptions", "proxy.type", proxyType);
				
			}
			if(StringUtils.isNotEmpty(proxyHost)) {
				novoWini.add("WebClientOptions", "proxy.host", proxyHost);
			}
			if(StringUtils.isNotEmpty(proxyPort)) {
				novoWini.add("WebClientOptions", "proxy.port", proxyPort);
			}
			if(StringUtils.isNotEmpty(proxyUser)) {
				novoWini.add("WebClientOptions", "proxy.user", proxyUser);
			}
			if(StringUtils.isNotEmpty(proxyPass)) {
				novoWini.add("WebClientOptions", "proxy.pass", proxyPass);
			}
			if(StringUtils.isNotEmpty(requestTimeout)) {
				novoWini.add("WebClientOptions", "requestTimeout", requestTimeout);
			}
			if(StringUtils.isNotEmpty(connectionTimeout)) {
				novoWini.add("WebClientOptions", "connectionTimeout", connectionTimeout);
			}
			if(StringUtils.isNotEmpty(socketTimeout)) {
				novoWini.add("WebClientOptions", "socketTimeout", socketTimeout);
			}
		}
		return null;
	}
	
	public void setWebOptions(String webClientIniFilePath) throws EnvironmentConfigurationException {
		// reset all options and configurations
		options = null;
		environmentUrl = null;
		mainWorkspaceFolder = null;
		// load web client ini file
		Wini wini = IniUtils.loadWiniInstance(webClientIniFilePath);
		if (!wini.isEmpty()) {
			// setup default options
			setupDefaultWebClientOptions();
			// setup environment and proxy
			setConfigParams(wini);
			options.loadFromIni(wini);
			Profile.Section sectionCertificado = wini.get(TrSwCrawlerEnumConfig.CERTIFICADO.getTag());
			if (sectionCertificado != null) {
				String certificado = sectionCertificado.get(TrSwCrawlerEnumConfig.DOCUMENTO.getTag());
				if (certificado != null && !certificado.isEmpty()) {
					logger.debug("Certificado selecionado: " + certificado);
					// The certificate is applied after loadFromIni, so a non-empty document entry
					// in the certificate section is what ends up selected.
					setCertificate(certificado);
				}
			}
			// get workspace folder
			String absolutePath = new File(webClientIniFilePath).getAbsoluteFile().getParentFile().getAbsolutePath();
			mainWorkspaceFolder = new File(absolutePath);			
		}
	}
	
	public void setCertificate(String certificado) {
		logger.debug("## Certificado a ser utilizado na proxima conexão:" + certificado);
		// A null or empty value is ignored and keeps any previously selected certificate; options
		// must already exist.
		if (StringUtils.isNotEmpty(certificado) ) {
			options.setCertificateSelected(true);
			options.setCertificate(certificado);
		}
	}
	
	public String getCertificate() {
		return options.getCertificate();
	}
	
	public void setSaveHTML(boolean saveFile) {
		this.saveHTML = saveFile;
	}
	
	public TrSwCommonsWebResponse run(String method) throws TrSwCrawlerSystemException
	{
		// Passing an empty list means no structured response is attached to the body.
		return run(method, new ArrayList<TrSwCommonsWebResponseStructured>());
	}

	public TrSwCommonsWebResponse run(String method, TrSwCommonsWebResponseStructured structuredObject) throws TrSwCrawlerSystemException
	{
		ArrayList<TrSwCommonsWebResponseStructured> array =  new ArrayList<TrSwCommonsWebResponseStructured>();
		array.add(structuredObject);
		return run(method, array);
	}	

	public TrSwCommonsWebResponse run(String method, ArrayList<TrSwCommonsWebResponseStructured> arrayStructuredObject) throws TrSwCrawlerSystemException
	{
		this.method = method;
		// A new response per call, which beforeNavigation hands to the context so results from
		// earlier runs are not mixed in.
		this.response = new TrSwCommonsWebResponse();
		try
		{
			logger.debug("========================================================================");
			logger.debug("## Executando metodo runCrawler()");
			super.runCrawler(false);
		}
		catch (Exception e)
		{
			logger.error("========================================================================");
			logger.error("## Erro identificado durante execução do runCrawler()", e);
			// check certificate Exception thrown
			Throwable certificateChoosingCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, CertificateChoosingException.class);
			if (certificateChoosingCause != null) {
				throw new TrSwCrawlerSystemException(certificateChoosingCause.getMessage(), (CertificateChoosingException) certificateChoosingCause);
			}
			// check connect Exception thrown
			Throwable connectCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, ConnectException.class);
			if (connectCause != null) {
				throw new TrSwCrawlerSystemException("Verifique a conexão com a internet, configuração de proxy e/ou se o site está no ar (" + connectCause.getMessage() + ")", (ConnectException) connectCause);
			}
			// check ssl handshake Exception thrown
			Throwable sslCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, SSLHandshakeException.class);
			if (sslCause != null) {
				throw new TrSwCrawlerSystemException("Verifique o certificado selecionado e se tem permissão para acessar o site do governo (" + sslCause.getMessage() + ")", (SSLHandshakeException) sslCause);
			}
			// check unknownHost Exception thrown
			Throwable unknownHostCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, UnknownHostException.class);
			if (unknownHostCause != null) {
				throw new TrSwCrawlerSystemException("URL inválida (" + unknownHostCause.getMessage() + "). Verifique a URL do site do governo no arquivo de configuração.", (UnknownHostException) unknownHostCause);
			}
			// outras execeções
			throw new TrSwCrawlerSystemException(e);
		}
		// trata resposta de códigos de erros Http
		if (response.getStatus() == 404) {
			throw new TrSwCrawlerSystemException("Não foi possível conectar no endereço especificado (404 Not Found).");
		}
		// Payload Too Large: 413
		if (response.getStatus() == 413) {
			throw new TrSwCrawlerSystemException("A solicitação é maior do que o servidor deseja ou pode processar (413 Request Entity Too Large).");
		}
		// Proxy authentication required
		if (response.getStatus() == 407) {
			throw new TrSwCrawlerSystemException("Autenticação de proxy necessária. Verifique as informações de servidor, usuario, senha e tipo Padrão ou NTML (407 Proxy Authentication Required).");
		}
		// Gateway Timeout Error
		if (response.getStatus() == 504) {
			throw new TrSwCrawlerSystemException("Verifique a conexão com a internet, configuração de proxy e/ou se o site está no ar (504 Gateway Timeout Error).");
		}
		// possui resposta estruturada do parser
		if (!arrayStructuredObject.isEmpty() && response.getBody() != null) {
			response.getBody().setStrucuteredResponse(arrayStructuredObject);
		}
		logger.info("## Sucesso na execução do metodo runCrawler()");
		return response;
	}
}

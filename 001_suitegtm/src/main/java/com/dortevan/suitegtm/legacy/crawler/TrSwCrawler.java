/*
 * Configures a shared HTTP web client from INI files and runs one navigation per call, returning
 * the collected response or throwing a crawler exception with a user-facing message. setWebOptions
 * must come first: it resets state, builds default options, picks the environment base URL and
 * custom requests from the INI, overlays client options, applies any certificate and records the
 * workspace folder. Each run stores the method and a fresh response in fields, and then calls
 * runCrawler. The overridden beforeNavigation copies those fields into the context and resolves
 * the request, which doNavigation executes before reading the response back. Shared state lives
 * only in these instance fields, so concurrent runs on one crawler would overwrite each other's
 * method and response.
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

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;

public class TrSwCrawler extends AbstractWebNavigationSolution<TrSwCrawlerWebContext> {
	
	/**
	 * Built by setupDefaultWebClientOptions and then overlaid from the INI; stays null until
	 * setWebOptions loads a non-empty INI, and beforeNavigation and setCertificate dereference it.
	 */
	private IniWebClientOptions options;
	/**
	 * Options last pushed to the named WebClient instance, kept so that beforeNavigation
	 * reconfigures the client only when the options change.
	 */
	private IniWebClientOptions configuredOptions;
	/**
	 * Resolved in beforeNavigation and consumed by doNavigation within the same navigation.
	 */
	private TrSwCrawlerRequest request;
	private String environmentUrl;
	private String method;
	private File mainWorkspaceFolder;
	/**
	 * setParam adds or overwrites entries, and nothing here removes them, so values persist across
	 * runs.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Requests built from INI sections, keyed by section name; replaced on every setConfigParams
	 * call.
	 */
	private HashMap<String, TrSwCrawlerRequest> customRequest;
	/**
	 * A fresh object per run; it is handed to the context before navigation and read back from it
	 * afterwards.
	 */
	private TrSwCommonsWebResponse response;
	
	private static Logger logger = Logger.getLogger(TrSwCrawler.class);
	
	/**
	 * Section names in the environment INI that hold base URLs; setConfigParams also excludes them
	 * when building custom requests.
	 */
	public static final String URL_PRODUCTION = "url-production";
	public static final String URL_TRAINING = "url-training";
	public static final String URL_DEVELOPMENT = "url-development";
	public static final String TAG_URL = "url";
	
	public TrSwCrawler(String iniEnviromentFilePath, InputStream iniUrl, InputStream iniConfig) throws EnvironmentConfigurationException {
		
		super("TR SW WebNavigation Crawler", "1.0", new TrSwCrawlerWebContext(iniEnviromentFilePath, iniUrl, iniConfig));
		
		LoggerUtils.logExecutionHeader("TR SW WebNavigation Crawler", "1.0");
		
	}
	
	/**
	 * Order matters: the context must receive the URL, method, params and custom requests before
	 * getRequests reads them to build the request.
	 */
	@Override
	protected void beforeNavigation(TrSwCrawlerWebContext navigationContext) throws EnvironmentConfigurationException {

		logger.debug("environmentUrl .: " + this.environmentUrl);
		logger.debug("method .........: " + this.method);
		
		navigationContext.setEnvironmentUrl(this.environmentUrl);
		navigationContext.setMethod(this.method);
		navigationContext.setParams(this.params);
		navigationContext.setResponse(this.response);
		navigationContext.setMainWorkspaceFolder(this.mainWorkspaceFolder);
		navigationContext.setCustomRequest(this.customRequest);
		
		// Comparison uses equals, so the named WebClient instance is reconfigured only when the
		// current options differ from those last applied.
		if (!this.options.equals(this.configuredOptions)) {
			
			this.configuredOptions = this.options;
			
			WebClient.configureInstance(this.getWebClientInstanceName(), this.configuredOptions);
			
		}
		
		try {
			
			// Any failure is rethrown as a configuration error carrying only the original message;
			// the cause object is dropped.
			this.request = TrSwCrawlerWebNavigationUrl.getRequests(navigationContext);
			
		} catch (Exception e) {
			
			throw new EnvironmentConfigurationException("Falha na leitura dos parametros de navegação: " + e.getMessage());
			
		}
		
	}

	@Override
	protected void doNavigation(TrSwCrawlerWebContext navigationContext) throws WebNavigationException {
		
		this.doAction(new TrSwCrawlerGenericProcessingAction(this.request));
		// Reads the response back from the context, so run returns whatever object the context
		// holds after the action.
		this.response = navigationContext.getResponse();

	}
	
	@Override
	protected void afterNavigation(TrSwCrawlerWebContext navigationContext) throws WebNavigationException {}
	
	/**
	 * Defaults: lax redirects, client certificates from the OS, 5-second connection, socket and
	 * pool-request timeouts, and no blanket trust of server certificates; setWebOptions calls
	 * loadFromIni afterwards, so the INI can change these.
	 */
	protected void setupDefaultWebClientOptions() {
		
		this.options = new IniWebClientOptions(new LegacySoftwayCryptoStrategy());
		this.options.setUseLaxRedirectStrategy(true);
		this.options.setLoadClientCertificatesFromOS(true);
		this.options.setConnectionTimeout(5000); //5s
		this.options.setSocketTimeout(5000); //5s
		this.options.setConnectionRequestTimeout(5000); //5s
		this.options.setAcceptAnyServerCertificate(false);
		
	}
	
	public void setParam(String key, String value) {
		this.params.put(key,value);
	}
	
	@SuppressWarnings("deprecation")
	public void setConfigParams(Wini wini) throws EnvironmentConfigurationException {
		
		// Defaults used when the [config] section is missing. If the section exists but lacks a
		// key, ini4j returns null: a null environment falls through to the production branch, and
		// a null log mode skips the wire-log change.
		String environment = TrSwCrawlerEnumEnvironment.production.toString();
		String logMode = "default";
		
		Profile.Section sectionConfig = wini.get(TrSwCrawlerEnumConfig.CONFIG.getTag());
		
		if (sectionConfig == null) {
			
			// All of these messages are logged at error level, even on the normal path.
			logger.error("### Não foi localizada a parametrização de [config] no INI.");
			logger.error("### Utilizando dados padrão: ");
			logger.error("### . enviroment = " + environment);
			logger.error("### . log = " + logMode);
			
		} else {
			
			environment = sectionConfig.get(TrSwCrawlerEnumConfig.ENVIRONMENT.getTag());
			logMode = sectionConfig.get(TrSwCrawlerEnumConfig.LOG.getTag());
			
			logger.error("### Localizada a parametrização de [config] no INI.");
			logger.error("### Utilizando dados do ini: ");
			logger.error("### . enviroment = " + environment);
			logger.error("### . log = " + logMode);
			
		}
		
		// An explicit url in [config] overrides the environment INI, and custom requests are then
		// read from this same INI instead.
		String environmentInfo = wini.get(TrSwCrawlerEnumConfig.CONFIG.getTag(), "url");
		
		Wini envWini;
		
		if (StringUtils.isEmpty(environmentInfo)) {
			
			envWini = this.getNavigationContext().getEnviromentWini();
			
			Profile.Section section = null;
			// Any environment other than development or training, including an unknown or null
			// value, selects the production section.
			if ( TrSwCrawlerEnumEnvironment.development.toString().equals(environment) ) {
				section = envWini.get(URL_DEVELOPMENT);
			} else if ( TrSwCrawlerEnumEnvironment.training.toString().equals(environment) ) {
				section = envWini.get(URL_TRAINING);
			} else {
				section = envWini.get(URL_PRODUCTION);
			}
			
			this.environmentUrl = section.get( TAG_URL );
			
		} else {
			
			envWini = wini;
			this.environmentUrl = environmentInfo;
			
		}
		
		// Guarantees a trailing slash, so a base ending in "app" becomes "app/"; a null URL fails
		// here with a NullPointerException.
		if (!this.environmentUrl.endsWith("/")) {
			this.environmentUrl += "/";
		}
		
		this.customRequest = new HashMap<String, TrSwCrawlerRequest>();
		
		
		// Every section except the three URL sections is turned into a custom request. When
		// envWini is the main INI, this includes [config] and WebClientOptions. A failing section
		// is logged and skipped, so the others are still registered.
		for (String sectionName : envWini.keySet()) {
			
			if ((!URL_DEVELOPMENT.equals(sectionName)) && (!URL_TRAINING.equals(sectionName)) && (!URL_PRODUCTION.equals(sectionName))) {
				
				Profile.Section actionSection = envWini.get(sectionName);
				
				try {
					
					TrSwCrawlerRequest request = TrSwCrawlerWebNavigationUrl.createRequest(sectionName, actionSection, null);
					
					this.customRequest.put(sectionName, request);
					
				} catch (Exception e) {
					logger.error("### Falha ao processar o custom request...");
					logger.error("### Erro: " + e.getMessage());
				}
				
			}
			
		}
		
		// In the default log mode, the Apache HttpClient wire logger is raised to WARN so request
		// and response bytes are not logged.
		if ("default".equals(logMode)) {
			org.apache.log4j.Logger.getLogger("org.apache.http.wire").setLevel(Level.WARN);
		}
		
	}

	/**
	 * Builds an in-memory INI equivalent to a file. [config] is added only when an environment or
	 * url is given. WebClientOptions always gets proxy.enabled, but the proxy keys and the three
	 * timeout keys are written only when proxyEnabled is exactly "true"; empty values are skipped.
	 */
	public Wini createWini(String environment, String url, String proxyEnabled, String proxyType, String proxyHost, String proxyPort, String proxyUser, String proxyPass, 
						   String requestTimeout, String connectionTimeout, String socketTimeout) throws EnvironmentConfigurationException {
		
		
		Wini novoWini = new Wini();
		
		
		if (StringUtils.isNotEmpty(environment)|| StringUtils.isNotEmpty(url)){
			// adicionando seção e chave no novo ini
			novoWini.add("config");
			
			if (StringUtils.isNotEmpty(environment)) {
			novoWini.add("config","environment",environment);
			}
			if (StringUtils.isNotEmpty(url)) {
				novoWini.add("config","url",url);
			}
		}
		

		novoWini.add("WebClientOptions");
		novoWini.add("WebClientOptions","proxy.enabled",proxyEnabled);
		
		if ("true".equals(proxyEnabled)) {
		
		if (StringUtils.isNotEmpty(proxyType)) {
			novoWini.add("WebClientOptions","proxy.type",proxyType);
		}
		if (StringUtils.isNotEmpty(proxyHost)) {
			novoWini.add("WebClientOptions","proxy.host",proxyHost);
		}
		if (StringUtils.isNotEmpty(proxyPort)) {
			novoWini.add("WebClientOptions","proxy.port",proxyPort);
		}
		if (StringUtils.isNotEmpty(proxyUser)) {
			novoWini.add("WebClientOptions","proxy.user",proxyUser);
		}
		if (StringUtils.isNotEmpty(proxyPass)) {
			novoWini.add("WebClientOptions","proxy.pass",proxyPass);
		}
		if (StringUtils.isNotEmpty(requestTimeout)) {
			novoWini.add("WebClientOptions","requestTimeout",requestTimeout);
		}
		if (StringUtils.isNotEmpty(connectionTimeout)) {
			novoWini.add("WebClientOptions","connectionTimeout",connectionTimeout);
		}
		if (StringUtils.isNotEmpty(socketTimeout)) {
			novoWini.add("WebClientOptions","socketTimeout",socketTimeout);
		}
		
		
		}
		
		return novoWini;
		
	}
	
	public void setWebOptions(String webClientIniFilePath) throws EnvironmentConfigurationException {
		
		// Resets first, so an empty INI leaves options, URL and workspace null, and a later run
		// then fails in beforeNavigation.
		this.options = null;
		this.environmentUrl = null;
		this.mainWorkspaceFolder = null;
		
		Wini wini = IniUtils.loadWiniInstance(webClientIniFilePath);
		
		if (!wini.isEmpty()) {
			
			// Order matters: defaults first, then environment and custom requests, then INI client
			// options, then the certificate, so the certificate is applied to the final options
			// object.
			this.setupDefaultWebClientOptions();
			this.setConfigParams(wini);
			this.options.loadFromIni(wini);
			
			Profile.Section sectionCertificado = wini.get(TrSwCrawlerEnumConfig.CERTIFICADO.getTag());
			if ( sectionCertificado != null ) {
				String certificado = sectionCertificado.get(TrSwCrawlerEnumConfig.DOCUMENTO.getTag());
				if ( (certificado != null) && (!certificado.isEmpty()) ) {
					logger.debug("Certificado selecionado: " + certificado);
					this.setCertificate(certificado);
				}
			}
			
			// The workspace is the directory containing the INI, resolved to an absolute path; for
			// a bare relative name such as "crawler.ini", that is the current working directory.
			String absolutePath = new File(webClientIniFilePath).getAbsoluteFile().getParentFile().getAbsolutePath();
			
			this.mainWorkspaceFolder = new File(absolutePath);
			
		}
		
	}

	/**
	 * A null or empty name is ignored and keeps any earlier selection; options must already exist.
	 */
	public void setCertificate(String certificado ) {
		logger.debug("## Certificado a ser utilizado na proxima conexão:" + certificado);
		if (StringUtils.isNotEmpty(certificado)) {
			options.setCertificateSelected(true);
			options.setCertificate(certificado);
		}
	}
	
	public String getCertificate() {
		return options.getCertificate();
	}
	
	/**
	 * With an empty list, run leaves the response body unchanged.
	 */
	public TrSwCommonsWebResponse run(String method) throws TrSwCrawlerSystemException {
		return this.run(method, new ArrayList<TrSwCommonsWebResponseStructured>());
	}
	
	/**
	 * Wraps a single structured object in a one-element list.
	 */
	public TrSwCommonsWebResponse run(String method, TrSwCommonsWebResponseStructured structuredObject) throws TrSwCrawlerSystemException {
		ArrayList<TrSwCommonsWebResponseStructured> array = new ArrayList<TrSwCommonsWebResponseStructured>();
		array.add(structuredObject);
		return this.run(method, array);
	}
	
	public TrSwCommonsWebResponse run(String method, ArrayList<TrSwCommonsWebResponseStructured> arrayStructuredObject) throws TrSwCrawlerSystemException {
		
		this.method = method;
		// A new response per run; beforeNavigation passes it to the context, so results from a
		// previous run are not reused.
		this.response = new TrSwCommonsWebResponse();
		
		try {
			
			logger.debug("========================================================================");
			logger.debug("## Executando metodo runCrawler()");
			
			super.runCrawler(false);
			
			
		} catch (Exception e) {

			logger.debug("========================================================================");
			logger.error("## Erro identificado durante execução do runCrawler()");
			logger.error(e);
			
			// Causes are checked in a fixed order: certificate choice, then connection refusal,
			// SSL handshake and unknown host. The first match is rethrown with a tailored message
			// and the matching cause; otherwise the original exception is wrapped.
			Throwable certificateChoosingCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, CertificateChoosingException.class);
			
			if (certificateChoosingCause != null) {
				throw new TrSwCrawlerSystemException(certificateChoosingCause.getMessage(), (CertificateChoosingException) certificateChoosingCause);
			}
			
			Throwable connectCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, ConnectException.class);
			
			if (connectCause != null) {
				throw new TrSwCrawlerSystemException("Verifique a conexão com a internet, configuração de proxy e/ou se o site está no ar (" + connectCause.getMessage() + ")", (ConnectException) connectCause);
			}
			
			Throwable sslCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, SSLHandshakeException.class);
			
			if (sslCause != null) {
				throw new TrSwCrawlerSystemException("Verifique o certificado selecionado e se tem permissão para acessar o site do governo (" + sslCause.getMessage() + ")", (SSLHandshakeException) sslCause);
			}
			
			Throwable unknownHostCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, UnknownHostException.class);
			
			if (unknownHostCause != null) {
				throw new TrSwCrawlerSystemException("URL inválida (" + unknownHostCause.getMessage() + "). Verifique a URL do site do governo no arquivo de configuração.", (UnknownHostException) unknownHostCause);
			}
			
			throw new TrSwCrawlerSystemException(e);
			
		}
		
		// A completed navigation with status 404 or 504 is still turned into an exception; any
		// other status is returned to the caller.
		if (response.getStatus() == 404) {
			throw new TrSwCrawlerSystemException("Não foi possível conectar no endereço especificado (404 Not Found).");
		} else if (response.getStatus() == 504) {
			throw new TrSwCrawlerSystemException("Verifique a conexão com a internet, configuração de proxy e/ou se o site está no ar (504 Gateway Timeout Error).");
		} 
		
		// Structured objects are attached only when the list is non-empty and the response has a
		// body; otherwise the response is returned as is.
		if ( (!arrayStructuredObject.isEmpty()) && (response.getBody() != null) ) {
			response.getBody().setStrucuteredResponse(arrayStructuredObject);
		}
		
		logger.debug("## Sucesso na execução do metodo runCrawler()");
		
		return response;
		
	}

}

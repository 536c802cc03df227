/*
 * Runs a configurable HTTP crawl against an environment URL and turns the outcome into a
 * TrSwCommonsWebResponse or a TrSwCrawlerSystemException. A caller first loads an INI through
 * setWebOptions, which builds the WebClient options, resolves the base URL and reads every extra
 * INI section as a named custom request. Parameters are then added with setParam or setListParam,
 * and run is called with a method name. beforeNavigation copies the fields into the navigation
 * context, re-applies the client options when they differ from the last applied ones and resolves
 * the request. doNavigation then executes that request and reads back the response, whose HTTP
 * status run maps to error messages.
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
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.ini4j.Profile.Section;
import org.ini4j.Wini;

/**
 * Crawler baseado na solucao "WebNavigation"
 * 
 */
public class TrSwCrawler extends AbstractWebNavigationSolution<TrSwCrawlerWebContext> {
	/**
	 * Names of the sections in the environment INI that hold the base URL for each environment;
	 * these three sections are also skipped when custom requests are built.
	 */
	public static final String URL_PRODUCTION   = "url-production";
	public static final String URL_TRAINING     = "url-training";
	public static final String URL_DEVELOPMENT  = "url-development";
	/**
	 * Key for the URL, read both from the [config] section of the caller's INI and from the
	 * environment sections.
	 */
	public static final String TAG_URL          = "url";
	
	/**
	 * Options built by the latest setWebOptions call, compared with configuredOptions so that the
	 * WebClient instance is reconfigured only when the options change.
	 */
	private IniWebClientOptions options;
	private IniWebClientOptions configuredOptions;
	private TrSwCrawlerRequest request;
	private String environmentUrl;
	/**
	 * Method name given to run, passed to the context so the request to execute can be resolved
	 * from it.
	 */
	private String method;
	private File mainWorkspaceFolder;
	/**
	 * Navigation parameters, shared with the context on every navigation; the map is created once
	 * in the constructor and is only added to or removed from afterwards.
	 */
	private HashMap<String, String> params;
	/**
	 * Requests built from the non-URL sections of the INI, keyed by section name; the map is
	 * replaced on each setConfigParams call.
	 */
	private HashMap<String, TrSwCrawlerRequest> customRequest;
	/**
	 * Holds the response of the current run: run creates it, beforeNavigation hands it to the
	 * context, and doNavigation reads back whatever the context then holds.
	 */
	private TrSwCommonsWebResponse response;
	/**
	 * True by default, so the response HTML is saved unless the caller turns it off.
	 */
	private boolean saveHTML = true;
	
	private static Logger logger = LogManager.getLogger(TrSwCrawler.class);

	/**
	 * Construtor da classe.
	 * @param iniEnviromentFilePath - caminho do arquivo ini que contem os ambientes (production, training, development)
	 * @param iniUrl - ini a ser carregado
	 * @param iniConfig - arquivo de configuração
	 * @throws EnvironmentConfigurationException
	 */
	public TrSwCrawler(String iniEnviromentFilePath, InputStream iniUrl, InputStream iniConfig) throws EnvironmentConfigurationException {
		// The context is built from the environment INI path and both streams before any field of
		// this class is assigned; params is created here so setParam works even before
		// setWebOptions.
		super("TR SW WebNavigation Crawler", "1.0", new TrSwCrawlerWebContext(iniEnviromentFilePath, iniUrl, iniConfig));
		params = new HashMap<>();
		LoggerUtils.logExecutionHeader("TR SW WebNavigation Crawler", "1.0");
	}

	@Override
	protected void beforeNavigation(TrSwCrawlerWebContext navigationContext) throws EnvironmentConfigurationException {
		logger.debug("environmentUrl .: " + environmentUrl);
		logger.debug("method .........: " + method);
		
		// All per-run state is copied into the context each time, so values set between runs take
		// effect on the next run.
		navigationContext.setEnvironmentUrl(environmentUrl);
		navigationContext.setMethod(method);
		navigationContext.setParams(params);
		navigationContext.setResponse(response);
		navigationContext.setMainWorkspaceFolder(mainWorkspaceFolder);
		navigationContext.setCustomRequest(customRequest);
		navigationContext.setSaveHTMLFile(saveHTML);

		// Depends on setWebOptions having built options; after a new options object is built and
		// is not equal to the applied one, the named WebClient instance is reconfigured with it.
		if(!options.equals(configuredOptions)) {
			configuredOptions = options;
			WebClient.configureInstance(this.getWebClientInstanceName(), configuredOptions);
		}

		try {
			// Any failure while resolving the request is wrapped as a configuration error, so it
			// reaches run as an exception instead of as a response.
			request = TrSwCrawlerWebNavigationUrl.getRequests(navigationContext);
		} catch (Exception e) {
			throw new EnvironmentConfigurationException("Falha na leitura dos parametros de navegação: " + e.getMessage(), e);
		}
	}

	@Override
	protected void doNavigation(TrSwCrawlerWebContext navigationContext) throws WebNavigationException {
		// Uses the request resolved in beforeNavigation, so that hook must have run earlier in the
		// same cycle.
		this.doAction( new TrSwCrawlerGenericProcessingAction( request ) );
		// The action may have replaced the context's response, so the field is refreshed for run
		// to inspect.
		response = navigationContext.getResponse();
	}

	@Override
	protected void afterNavigation(TrSwCrawlerWebContext navigationContext) throws WebNavigationException {		
	}

	/**
	 * Configura as opções padrão do WebClient, com a estratégia LegacySoftwayCryptoStrategy.
	 */
	protected void setupDefaultWebClientOptions() {
		// Defaults set before the INI is read, so loadFromIni can override any of them; all three
		// timeouts are 5000 ms.
		options = new IniWebClientOptions(new LegacySoftwayCryptoStrategy());
		options.setUseLaxRedirectStrategy(true);
		options.setLoadClientCertificatesFromOS(true);
		options.setConnectionTimeout(5000);
		options.setSocketTimeout(5000);
		options.setConnectionRequestTimeout(5000);
		// Server certificates are validated unless the INI turns this off.
		options.setAcceptAnyServerCertificate(false);

	}

	/**
	 * Seta o parâmetro de uma chave
	 * @param key
	 * @param value
	 */
	public void setParam(String key, String value) {
		// A repeated key overwrites the earlier value.
		params.put(key, value);
	}

	/**
	 * Seta o parâmetro de uma chave a partir de uma lista
	 * @param key
	 * @param list
	 */
	public void setListParam(String key, List<String> list) {
		// Stale entries are removed first: with key "id" and three earlier values, id0, id1 and
		// id2 are removed and the loop stops at the first missing id3. A new list of two then
		// writes id0 and id1, leaving no old id2 behind.
		int index = 0;
		while (params.remove(key+(index++)) != null);
		index = 0;
		for(String value : list) {
			params.put(key+(index++), value);
		}
	}

	/**
	 * Seta o parâmetros de configuração do arquivo .ini de chave "config"
	 * @param wini - Wini instance
	 * @throws EnvironmentConfigurationException
	 */
	public void setConfigParams(Wini wini) throws EnvironmentConfigurationException {
		// Ini::get - config
		String environment = TrSwCrawlerEnumEnvironment.production.toString();
		// The log mode is fixed, so the wire log is always lowered to WARN at the end of this
		// method.
		String logMode = "default";
		Section sectionConfig = wini.get(TrSwCrawlerEnumConfig.CONFIG.getTag());
		if (sectionConfig == null) {
			logger.info("### Não foi localizada a parametrização de [config] no INI.");
			logger.info("### Utilizando dados padrão: ");
		} else {
			// If the key is absent, environment is null, and the branch below then falls through
			// to production.
			environment = sectionConfig.get(TrSwCrawlerEnumConfig.ENVIRONMENT.getTag());
			logger.info("### Localizada a parametrização de [config] no INI.");
			logger.info("### Utilizando dados do ini: ");
		}
		logger.info("### . enviroment = " + environment);
		logger.info("### . log = " + logMode + " (fixo)");

		// Ini::get - URL
		String environmentInfo = wini.get(TrSwCrawlerEnumConfig.CONFIG.getTag(), TAG_URL);
		// A url key in [config] takes precedence over the environment INI, and in that case the
		// custom requests are also read from the caller's own INI.
		Wini envWini;
		if (StringUtils.isEmpty( environmentInfo )){
			envWini = getNavigationContext().getEnviromentWini();
			
			Section section = null;
			// For example, environment "training" selects the url-training section; any value
			// other than development or training selects url-production.
			if (TrSwCrawlerEnumEnvironment.development.toString().equals( environment )) {
				section = envWini.get(URL_DEVELOPMENT);
			} else if (TrSwCrawlerEnumEnvironment.training.toString().equals( environment )) {
				section = envWini.get(URL_TRAINING);
			} else {
				section = envWini.get(URL_PRODUCTION);
			}
			environmentUrl = section.get(TAG_URL);
		} else {
			envWini = wini;
			environmentUrl = environmentInfo;
		}

		// Add "/" in the end of URL to help concatenate with request.getUrl()
		if( ! environmentUrl.endsWith("/") ){
			environmentUrl += "/";
		}

		// Rebuilt on every call, so custom requests from an earlier INI do not carry over.
		customRequest = new HashMap<String, TrSwCrawlerRequest> ();
		// Ini::get - Actions
		for( String sectionName : envWini.keySet() ) {
			// Every section other than the three URL sections is treated as a custom request
			// definition.
			if( URL_DEVELOPMENT.equals( sectionName ) ||
				URL_TRAINING.equals( sectionName ) ||
				URL_PRODUCTION.equals( sectionName ) ){
				continue;
			}
			Section actionSection = envWini.get( sectionName );

			try {
				TrSwCrawlerRequest request = TrSwCrawlerWebNavigationUrl.createRequest( sectionName, actionSection, null );
				customRequest.put(sectionName, request);
			} catch ( Exception e ){
				logger.info("### Falha ao processar o custom request...");
				logger.info("### Erro: " + e.getMessage(), e);
			}
		}

		if ("default".equals(logMode)) {
			Configurator.setLevel("org.apache.http.wire", Level.WARN); // turn off the wire log
		}
	}


	/**
	 * Monta um Wini com as seções "config" e "WebClientOptions" a partir dos parâmetros informados.
	 * O Wini montado não é retornado; o retorno é sempre null.
	 */
	public Wini createWini(String environment, String url, String proxyEnabled, String proxyType,String proxyHost, String proxyPort, String proxyUser, String proxyPass, String requestTimeout, String connectionTimeout, String socketTimeout) throws EnvironmentConfigurationException {
		
		 // Builds a [config] section and a [WebClientOptions] section that mirror the INI layout
		 // read by setConfigParams and loadFromIni.
		 Wini novoWini = new Wini();
		 
		 // The [config] section is added only when an environment or a URL is given, and each key
		 // only when it is not empty.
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
		 // The proxy.enabled key is always written, whatever the value passed.
		 novoWini.add("WebClientOptions", "proxy.enabled", proxyEnabled);
			 
		 // Only the exact string "true" enables this block, so "TRUE" or "1" leave out the proxy
		 // settings and also all three timeouts.
		 if("true".equals(proxyEnabled))
		 {
			 if(StringUtils.isNotEmpty(proxyType)) {
				 novoWini.add("WebClientOptions", "proxy.type", proxyType );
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

	/**
	 * Seta as opções da WEB a partir de um INI
	 * @param webClientIniFilePath - caminho do arquivo ini de configuração
	 * @throws EnvironmentConfigurationException 
	 */
	public void setWebOptions(String webClientIniFilePath) throws EnvironmentConfigurationException {
		// Reset first, so if the INI is empty these stay null instead of keeping the previous
		// configuration.
		options = null;
		environmentUrl = null;
		mainWorkspaceFolder = null;
		// Ini::get - File
		Wini wini = IniUtils.loadWiniInstance( webClientIniFilePath );
		// An empty INI loads nothing and leaves options null.
		if( !wini.isEmpty() ) {
			// Defaults must exist before loadFromIni and setCertificate, which both work on
			// options.
			setupDefaultWebClientOptions();

			// Ini::get - config
			setConfigParams( wini );
			// Ini::get - WebClientOptions
			options.loadFromIni( wini );

			// Ini::get - certificate
			Section sectionCertificado = wini.get(TrSwCrawlerEnumConfig.CERTIFICADO.getTag());
			// An absent section or an empty document value keeps whatever certificate loadFromIni
			// may have set.
			if (sectionCertificado != null) {
				String certificado = sectionCertificado.get(TrSwCrawlerEnumConfig.DOCUMENTO.getTag());
				if (certificado != null && !certificado.isEmpty()) {
					logger.debug("Certificado selecionado: " + certificado);
					setCertificate(certificado);
				}
			}
			String absolutePath = new File( webClientIniFilePath ).getAbsoluteFile().getParentFile().getAbsolutePath();
			mainWorkspaceFolder = new File( absolutePath );
		}
	}

	/**
	 * Seta o certificado a ser utilizado nas requisições.
	 * @param certificado
	 */
	public void setCertificate(String certificado) {
		logger.debug("## Certificado a ser utilizado na proxima conexão:" + certificado);
		// An empty value is ignored, keeping the certificate already set.
		if (StringUtils.isNotEmpty(certificado)) {
			options.setCertificateSelected( true );
			options.setCertificate( certificado );
		}
	}

	/**
	 * Retorna o certificado que sera utilizado na conexão do proximo metodo run
	 * @return
	 */
	public String getCertificate() {
		return options.getCertificate();
	}

	/**
	 * Flag que define se o HTML da resposta é salvo em arquivo
	 */
	public void setSaveHTML(boolean saveFile) {
		this.saveHTML = saveFile;
	}

	/**
	 * Executa a solicitação para um dado método.
	 * 
	 * @param method
	 * @return TrSwCommonsWebResponse (http status e text) response
	 * @throws TrSwCrawlerSystemException
	 */
	public TrSwCommonsWebResponse run(String method) throws TrSwCrawlerSystemException {
		// An empty list means the response body is returned without structuring.
		return run( method, new ArrayList<TrSwCommonsWebResponseStructured>() );
	}

	/**
	 * Executa a solicitação para um dado método.
	 * 
	 * @param method
	 * Ver mais informações em run( String method )
	 * 
	 * @param structuredObject Objeto, lista ou tabela para estruturar o retorno
	 * 
	 * @return TrSwCommonsWebResponse (http status e text) response
	 * @throws TrSwCrawlerSystemException
	 */
	public TrSwCommonsWebResponse run(String method, TrSwCommonsWebResponseStructured structuredObject) throws TrSwCrawlerSystemException {
		ArrayList<TrSwCommonsWebResponseStructured> array = new ArrayList<TrSwCommonsWebResponseStructured>();
		array.add( structuredObject );
		return run( method, array );
	}

	/**
	 * Executa a solicitação para um dado método.
	 * 
	 * @param method
	 * Ver mais informações em run( String method )
	 * 
	 * @param arrayStructuredObject - Lista de objetos, listas ou tabelas para estruturar o retorno
	 * 
	 * @return TrSwCommonsWebResponse (http status e text) response
	 * @throws TrSwCrawlerSystemException
	 */
	public TrSwCommonsWebResponse run(String method, ArrayList<TrSwCommonsWebResponseStructured> arrayStructuredObject) throws TrSwCrawlerSystemException {
		// Stored for beforeNavigation, which passes it to the context to pick the request.
		this.method = method;
		// A fresh response for each run, so nothing from the previous run is returned.
		response = new TrSwCommonsWebResponse();

		try {
			logger.debug("========================================================================");
			logger.debug("## Executando metodo runCrawler()");
			super.runCrawler(false);
		} catch (Exception e ) {
			logger.error("========================================================================");
			logger.error("## Erro identificado durante execução do runCrawler()", e );

			// Causes are checked in a fixed order: certificate choice, connection, SSL handshake,
			// then unknown host. The first one found in the cause chain decides the message, and
			// anything else is wrapped unchanged.
			Throwable certificateChoosingCause = TrSwExceptionUtils.getCauseSpecificThrowable( e, CertificateChoosingException.class );
			if( certificateChoosingCause != null ){
				throw new TrSwCrawlerSystemException(certificateChoosingCause.getMessage(), ((CertificateChoosingException)certificateChoosingCause) );
			}
			Throwable connectCause = TrSwExceptionUtils.getCauseSpecificThrowable( e, ConnectException.class );
			if( connectCause != null ){
				throw new TrSwCrawlerSystemException("Verifique a conexão com a internet, configuração de proxy e/ou se o site está no ar (" 
						+ connectCause.getMessage()+")", (ConnectException) connectCause );
			}
			Throwable sslCause = TrSwExceptionUtils.getCauseSpecificThrowable( e, SSLHandshakeException.class );
			if( sslCause != null ){
				throw new TrSwCrawlerSystemException("Verifique o certificado selecionado e se tem permissão para acessar o site do governo (" 
						+ sslCause.getMessage()+")", (SSLHandshakeException) sslCause );
			}
			Throwable unknownHostCause = TrSwExceptionUtils.getCauseSpecificThrowable( e, UnknownHostException.class );
			if( unknownHostCause != null ){
				throw new TrSwCrawlerSystemException("URL inválida (" + unknownHostCause.getMessage()+
						"). Verifique a URL do site do governo no arquivo de configuração.", (UnknownHostException) unknownHostCause );
			}
			throw new TrSwCrawlerSystemException( e );
		}
		// These status checks run only when navigation ended without an exception. 404, 413, 407
		// and 504 become exceptions, while any other status, such as 500, is returned to the
		// caller.
		if( response.getStatus() == 404 ) {
			throw new TrSwCrawlerSystemException("Não foi possível conectar no endereço especificado (404 Not Found).");
		}
		if( response.getStatus() == 413 ) {
			throw new TrSwCrawlerSystemException("A solicitação é maior do que o servidor deseja ou pode processar (413 Request Entity Too Large)." );
		}
		if( response.getStatus() == 407 ) {
			throw new TrSwCrawlerSystemException("Autenticação de proxy necessária. Verifique as informações de servidor, usuario, senha e tipo Padrão ou NTML (407 Proxy Authentication Required)." );
		}
		if( response.getStatus() == 504 ) {
			throw new TrSwCrawlerSystemException("Verifique a conexão com a internet, configuração de proxy e/ou se o site está no ar (504 Gateway Timeout Error)." );
		}

		// Structuring is applied only when at least one structure was given and the response has a
		// body.
		if (!arrayStructuredObject.isEmpty() && response.getBody() != null) {
			response.getBody().setStrucuteredResponse( arrayStructuredObject );
		}
		logger.info("## Sucesso na execução do metodo runCrawler()");
		return response;
	}

}

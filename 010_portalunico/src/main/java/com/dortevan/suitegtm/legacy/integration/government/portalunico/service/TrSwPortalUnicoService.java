/*
 * Drives a set of named remote operations through one shared TrSwCrawler that is built and logged
 * in lazily. Each public method first calls autentica(), which creates the crawler from classpath
 * configuration and stores the login token and CSRF token as crawler params. The method then sets
 * its own params on that same crawler, runs the named operation, and checks both the HTTP status
 * and the exact class of the structured response. Accepted outcomes return the whole
 * TrSwCommonsWebResponse. Rejected ones become a TrSwPortalUnicoContentError that carries that
 * response, a short message and, where one is available, an error code.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.service;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.legacy.crawler.TrSwCrawler;
import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerSerializaJsonUtils;
import com.dortevan.suitegtm.legacy.enumeration.TrSwSeverityType;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.core.TrSwPortalUnicoContentError;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseConsultaDue;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseCumprirExigencia;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseEnvio;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseEnvioErro;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseEnvioErroJson;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoConsultaExigencia;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoConsultaModeloLista;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoConsultaPedido;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoModelo;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoModeloNCM;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoPedido;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseRegistraDue;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.util.TrSwPortalUnicoHeadersAutentica;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.util.TrSwPortalUnicoPerfilEnum;
import com.dortevan.suitegtm.legacy.integration.government.utils.TrSwGovernmentCommonsUtil;
import com.dortevan.suitegtm.legacy.integration.government.utils.exception.TrSwGovernmentCommonsException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class TrSwPortalUnicoService {


	/**
	 * Created only inside autentica(), so it stays null until the first public call. Every
	 * operation reuses it, and nothing in this class removes a param that an earlier call stored
	 * on it.
	 */
	TrSwCrawler crawler;
	/**
	 * Holds the login state. When it is non-null and isAutenticado() returns true, autentica()
	 * skips the whole setup. It is reset to null after a failed login, so the next call retries
	 * from scratch.
	 */
	TrSwPortalUnicoAutentica autentica;
	
	 /**
	  * Option string passed unchanged to crawler.setWebOptions each time a crawler is built.
	  */
	 String webOptions;
	 /**
	  * Text returned by TrSwGovernmentCommonsUtil.getFileConfig for the environment file, passed
	  * as the first argument of the crawler constructor.
	  */
	 private String enviromentIni;
	 /**
	  * Classpath streams for the two .ini resources. getResourceAsStream returns null rather than
	  * throwing when a resource is missing, so a missing file reaches the crawler constructor as
	  * null.
	  */
	 private InputStream inputConfigIni;
	 private InputStream inputConfigUrl;
	 /**
	  * Profile forwarded to TrSwPortalUnicoAutentica at login. It is fixed at construction and
	  * used on every login attempt.
	  */
	 private TrSwPortalUnicoPerfilEnum perfil;
	 private static Logger logger = Logger.getLogger(TrSwPortalUnicoService.class);

	/**
	 * Defaults the profile to DEPOSIT. No network work happens here; login is deferred to the
	 * first operation.
	 */
	public TrSwPortalUnicoService(String webOptions) {
		this.webOptions = webOptions;
		this.perfil = TrSwPortalUnicoPerfilEnum.DEPOSIT;

	}
	
	/**
	 * Same as the one-argument form but with a profile chosen by the caller, which matters only
	 * when autentica() builds the login object.
	 */
	public TrSwPortalUnicoService(String webOptions, TrSwPortalUnicoPerfilEnum perfil) {
		this.webOptions = webOptions;
		this.perfil = perfil;
		
		
	}

	/**
	 * Reopens both configuration streams on every login attempt, so each newly built crawler
	 * receives freshly opened streams.
	 */
	private void loadPathConfigs() throws IOException {
		inputConfigIni = getClass().getClassLoader().getResourceAsStream("WebNavigation-PortalUnico-Config.ini");
		inputConfigUrl = getClass().getClassLoader().getResourceAsStream("WebNavigation-PortalUnico-Url.ini");
	}

	/**
	 * Login guard run at the start of every public operation. The steps are ordered: configuration
	 * must be loaded before the crawler is built, and the crawler must exist before
	 * autenticar(crawler) can use it and before the tokens are stored on it. Failures map to
	 * TR0002 when loading resources, TR0003 during crawler setup and TR0004 during login.
	 */
	private void autentica() throws TrSwGovernmentCommonsException {
		if (autentica!= null && autentica.isAutenticado())
			return;
		logger.debug("Iniciando processo de autenticação no Portal Unico");
		
		try {
			loadPathConfigs();
		} catch (IOException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao buscar configurações!", "TR0002");
		}
		try {
			// The utility's own error is rethrown as is, so its code and message reach the caller
			// without being wrapped again.
			this.enviromentIni = TrSwGovernmentCommonsUtil.getFileConfig("WebNavigation-PortalUnico-Enviroment.ini");
		} catch (TrSwPortalUnicoContentError e) {
			throw e;
		}
		try {
			// The argument order is environment text, then the URL file stream, then the config
			// file stream. The new instance replaces whatever crawler the field held before.
			this.crawler = new TrSwCrawler(this.enviromentIni, inputConfigUrl, inputConfigIni);
			crawler.setWebOptions(this.webOptions);
		} catch (EnvironmentConfigurationException e) {
			throw new TrSwPortalUnicoContentError(e,
					"Erro ao setar configurações no Crawler", "TR0003");
		}
		logger.debug("Autenticando no Portal Unico");
		try {
			// A fresh login object is built on every attempt. autenticar receives the crawler, so
			// the login runs through the same instance that later operations use.
			this.autentica = new TrSwPortalUnicoAutentica(this.perfil);
			this.autentica.autenticar(crawler);
			
			// Both tokens are stored as crawler params under the header names from
			// TrSwPortalUnicoHeadersAutentica. They are set once per login, not once per
			// operation, so every later run on this crawler has them available.
			this.crawler.setParam(TrSwPortalUnicoHeadersAutentica.TOKEN.getValor(), this.autentica.getToken());
			this.crawler.setParam(TrSwPortalUnicoHeadersAutentica.X_CSRF_TOKEN.getValor(), this.autentica.getCsrfToken());
		
		} catch (TrSwPortalUnicoContentError e) {
			// Clearing the login object makes the guard at the top fail again on the next call.
			// That call then does a full rebuild instead of reusing a half-initialised session.
			this.autentica = null ;
			throw new TrSwPortalUnicoContentError(e, "Erro ao realizar autenticação", "TR0004", TrSwSeverityType.ERROR);
		}
	}

	/**
	 * Sends the XML referenced by pathXML through recepcao-nfe. Any non-200 status throws. With
	 * status 200 it throws for a TrSwPortaUnicoResponseEnvio whose first operation message code is
	 * neither CCTR-IN0001 nor CCTR-IN0002, and for any TrSwPortaUnicoResponseEnvioErro. Any other
	 * result is returned unchanged. Every error here carries the short message Falha enviar NFE.
	 */
	public TrSwCommonsWebResponse recepcionarPorNFE(String pathXML) throws TrSwGovernmentCommonsException {
		autentica();
		String method = "recepcao-nfe";

		// The value is stored under XML_FILE for the crawler to use when it runs the operation. It
		// is not opened or checked here.
		this.crawler.setParam("XML_FILE", pathXML);
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwPortaUnicoResponseEnvio responseEnvio=null;
		TrSwPortaUnicoResponseEnvioErro responseEnvioErro=null;
		TrSwCommonsWebResponseStructured responseStructured=null;
		try {
			// Candidate response types offered to the crawler. Whichever one ends up in
			// getStrucuteredResponse() decides the branch taken below. Classes are compared with
			// equals, so a subclass of either candidate matches no branch.
			ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
			responseAllCommons = this.crawler.run(method,respostaEstruturada);
			// Read inside the try; a crawler failure leaves through the catch, so
			// responseAllCommons is never null in the checks below.
			responseStructured  = responseAllCommons.getBody().getStrucuteredResponse();


		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para post por NFE!", "TR0005");
		}
		// On a non-200 status the method always throws. An Envio result supplies text and code
		// from its first top-level message. An EnvioErro result uses its message text as both the
		// text and the error code.
		if (responseAllCommons.getStatus() != 200 ){
			
			if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
				responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar NFE");
				trSwContentError.setCodigoErro(responseEnvio.getMensagens().getMensagem().get(0).getCodigo());
				throw trSwContentError;			
				
			}
			if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
				responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar NFE");
				trSwContentError.setCodigoErro(responseEnvioErro.getMessage());
				throw trSwContentError;			
				
			}			

			// Fallback for any other structured type: the error carries only the response and the
			// short message, with no text or code.
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar NFE");
			throw trSwContentError;
			
		};
			
		if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
			responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
			// On status 200 the code is read from the first message under getOperacao(), not from
			// the top-level getMensagens() used for failed statuses. Example: CCTR-IN0002 reaches
			// the return, while any other code throws with that code as codigoErro.
			String codigoRetorno =responseEnvio.getOperacao().getMensagens().getMensagem().get(0).getCodigo();
			// Deliberately empty branch: the two listed codes are the accepted ones and simply
			// continue to the checks below.
			if( (codigoRetorno.equals("CCTR-IN0001")) || (codigoRetorno.equals("CCTR-IN0002" )))	 { 
				
			}else {
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getOperacao().getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar NFE");
				trSwContentError.setCodigoErro(codigoRetorno);
				throw trSwContentError;			
			}
		};
		
		// An error-shaped body still fails with status 200. Here the error code comes from
		// getCode(), whereas the non-200 branch above reuses the message text.
		if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
			responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar NFE");
			trSwContentError.setCodigoErro(responseEnvioErro.getCode());
			throw trSwContentError;			
			
		}		
				
		return responseAllCommons;
	}

	/**
	 * Applies the same status and code checks as recepcionarPorNFE to the entrega-due-ruc
	 * operation, with short messages naming that operation. Crawler failures become TR0006. The
	 * EnvioErro branch for status 200 uses the short message Falha enviar NFE.
	 */
	public TrSwCommonsWebResponse entregaDueRuc(String pathXML) throws TrSwGovernmentCommonsException {
		autentica();
		String method = "entrega-due-ruc";

		this.crawler.setParam("XML_FILE", pathXML);
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwPortaUnicoResponseEnvio responseEnvio=null;
		TrSwPortaUnicoResponseEnvioErro responseEnvioErro=null;
		TrSwCommonsWebResponseStructured responseStructured=null;
		try {
			ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
			
			// Runs with a single TrSwPortaUnicoResponseEnvio instance as the expected structured
			// type, not with a candidate list.
			responseAllCommons = this.crawler.run(method, new TrSwPortaUnicoResponseEnvio());
			responseStructured  = responseAllCommons.getBody().getStrucuteredResponse();			

		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para post para entrega-due-ruc!", "TR0006");
		}
		// On a non-200 status the method always throws. Unlike recepcionarPorNFE, the EnvioErro
		// branch here takes its error code from getCode().
		if (responseAllCommons.getStatus() != 200 ){
			
			if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
				responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar entrega-due-ruc");
				trSwContentError.setCodigoErro(responseEnvio.getMensagens().getMensagem().get(0).getCodigo());
				throw trSwContentError;			
			}
			if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
				responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar entrega-due-ruc");
				trSwContentError.setCodigoErro(responseEnvioErro.getCode());
				throw trSwContentError;			
				
			}			

			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar entrega-due-ruc");
			throw trSwContentError;
			
		};
			
		if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
			responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
			// Same success rule as recepcionarPorNFE: only CCTR-IN0001 and CCTR-IN0002 let the
			// method go on to the return.
			String codigoRetorno =responseEnvio.getOperacao().getMensagens().getMensagem().get(0).getCodigo();
			if( (codigoRetorno.equals("CCTR-IN0001")) || (codigoRetorno.equals("CCTR-IN0002" )))	 { 
				
			}else {
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getOperacao().getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar entrega-due-ruc");
				trSwContentError.setCodigoErro(codigoRetorno);
				throw trSwContentError;			
			}
		};
		
		if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
			responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar NFE");
			trSwContentError.setCodigoErro(responseEnvioErro.getCode());
			throw trSwContentError;			
			
		}				

		return responseAllCommons;
	}


	/**
	 * Runs recepcao-due-ruc with the same two candidate types and checks as recepcionarPorNFE.
	 * Crawler failures become TR0007. An EnvioErro result with status 200 is reported with the
	 * short message Falha enviar Recepção de Carga DU-E.
	 */
	public TrSwCommonsWebResponse recepcaoCargaDue(String pathXML) throws TrSwGovernmentCommonsException {
		autentica();
		String method = "recepcao-due-ruc";

		this.crawler.setParam("XML_FILE", pathXML);
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwPortaUnicoResponseEnvio responseEnvio=null;
		TrSwPortaUnicoResponseEnvioErro responseEnvioErro=null;
		TrSwCommonsWebResponseStructured responseStructured=null;
		try {
			ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
			
			
			responseAllCommons = this.crawler.run(method, respostaEstruturada);
			responseStructured  = responseAllCommons.getBody().getStrucuteredResponse();			

		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para post para recepcao-due-ruc!", "TR0007");
		}
		// Any non-200 status throws. The source of the text and code is chosen by the parsed type,
		// as in the send methods above.
		if (responseAllCommons.getStatus() != 200 ){
			
			if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
				responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar recepcao-due-ruc");
				trSwContentError.setCodigoErro(responseEnvio.getMensagens().getMensagem().get(0).getCodigo());
				throw trSwContentError;			
			}
			if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
				responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar recepcao-due-ruc");
				trSwContentError.setCodigoErro(responseEnvioErro.getCode());
				throw trSwContentError;			
				
			}			

			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar recepcao-due-ruc");
			throw trSwContentError;
			
		};
			
		if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
			responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
			// Accepts the same two codes as the other send methods; any other code throws with
			// that code attached.
			String codigoRetorno =responseEnvio.getOperacao().getMensagens().getMensagem().get(0).getCodigo();
			if( (codigoRetorno.equals("CCTR-IN0001")) || (codigoRetorno.equals("CCTR-IN0002" )))	 { 
				
			}else {
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getOperacao().getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar recepcao-due-ruc");
				trSwContentError.setCodigoErro(codigoRetorno);
				throw trSwContentError;			
			}
		};
		
		if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
			responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar Recepção de Carga DU-E");
			trSwContentError.setCodigoErro(responseEnvioErro.getCode());
			throw trSwContentError;			
			
		}	

		return responseAllCommons;

	}
	
	
	/**
	 * Sends XML through recepcao-carga-transito with the shared Envio and EnvioErro checks. Its
	 * short error messages read Falha enviar entrega-carga-transito, and crawler failures reuse
	 * code TR0007.
	 */
	public TrSwCommonsWebResponse recepcaoCargaTransito(String pathXML) throws TrSwGovernmentCommonsException {
		autentica();
		String method = "recepcao-carga-transito";

		this.crawler.setParam("XML_FILE", pathXML);
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwPortaUnicoResponseEnvio responseEnvio=null;
		TrSwPortaUnicoResponseEnvioErro responseEnvioErro=null;
		TrSwCommonsWebResponseStructured responseStructured=null;
		try {
			ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
			
			
			responseAllCommons = this.crawler.run(method, respostaEstruturada);
			responseStructured  = responseAllCommons.getBody().getStrucuteredResponse();			

		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para post para recepcao-carga-transito!", "TR0007");
		}
		if (responseAllCommons.getStatus() != 200 ){
			
			if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
				responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar entrega-carga-transito");
				trSwContentError.setCodigoErro(responseEnvio.getMensagens().getMensagem().get(0).getCodigo());
				throw trSwContentError;			
			}
			if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
				responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar entrega-carga-transito");
				trSwContentError.setCodigoErro(responseEnvioErro.getCode());
				throw trSwContentError;			
				
			}			

			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar entrega-carga-transito");
			throw trSwContentError;
			
		};
			
		// With status 200, only an Envio result whose first operation code is one of the two
		// accepted codes returns without error.
		if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
			responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
			String codigoRetorno =responseEnvio.getOperacao().getMensagens().getMensagem().get(0).getCodigo();
			if( (codigoRetorno.equals("CCTR-IN0001")) || (codigoRetorno.equals("CCTR-IN0002" )))	 { 
				
			}else {
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getOperacao().getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar entrega-carga-transito");
				trSwContentError.setCodigoErro(codigoRetorno);
				throw trSwContentError;			
			}
		};
		
		if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
			responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar entrega-carga-transito");
			trSwContentError.setCodigoErro(responseEnvioErro.getCode());
			throw trSwContentError;			
			
		}	

		return responseAllCommons;

	}



	/**
	 * Runs entrega-carga-transito with the same checks. Its short messages read Falha enviar
	 * recepcao-carga-transito, and crawler failures again use TR0007, so that code alone does not
	 * tell these XML send methods apart.
	 */
	public TrSwCommonsWebResponse entregaCargaTransito(String pathXML) throws TrSwGovernmentCommonsException {
		autentica();
		String method = "entrega-carga-transito";

		this.crawler.setParam("XML_FILE", pathXML);
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwPortaUnicoResponseEnvio responseEnvio=null;
		TrSwPortaUnicoResponseEnvioErro responseEnvioErro=null;
		TrSwCommonsWebResponseStructured responseStructured=null;
		try {
			ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
			
			
			responseAllCommons = this.crawler.run(method, respostaEstruturada);
			responseStructured  = responseAllCommons.getBody().getStrucuteredResponse();			

		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para post para entrega-carga-transito!", "TR0007");
		}
		if (responseAllCommons.getStatus() != 200 ){
			
			if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
				responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar recepcao-carga-transito");
				trSwContentError.setCodigoErro(responseEnvio.getMensagens().getMensagem().get(0).getCodigo());
				throw trSwContentError;			
			}
			if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
				responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar recepcao-carga-transito");
				trSwContentError.setCodigoErro(responseEnvioErro.getCode());
				throw trSwContentError;			
				
			}			

			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar recepcao-carga-transito");
			throw trSwContentError;
			
		};
			
		if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
			responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
			// Same accepted codes as the other send methods; any other code throws with that code
			// as codigoErro.
			String codigoRetorno =responseEnvio.getOperacao().getMensagens().getMensagem().get(0).getCodigo();
			if( (codigoRetorno.equals("CCTR-IN0001")) || (codigoRetorno.equals("CCTR-IN0002" )))	 { 
				
			}else {
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getOperacao().getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha enviar recepcao-carga-transito");
				trSwContentError.setCodigoErro(codigoRetorno);
				throw trSwContentError;			
			}
		};
		
		if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
			responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar recepcao-carga-transito");
			trSwContentError.setCodigoErro(responseEnvioErro.getCode());
			throw trSwContentError;			
			
		}	

		return responseAllCommons;


	}


	/**
	 * Looks up a record by number through consultar-due and normalises some fields in place before
	 * returning. With status 200, a TrSwPortaUnicoResponseConsultaDue that carries a non-null
	 * message is treated as a failure. Otherwise its two unit codes are left-padded and its
	 * situation date is reformatted. An EnvioErro result with status 200 also throws.
	 */
	public TrSwCommonsWebResponse consultarDue(String numero) throws TrSwGovernmentCommonsException {
		autentica();
		String method = "consultar-due";

		// The number is stored under NUMERO exactly as given.
		this.crawler.setParam("NUMERO", numero);
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwPortaUnicoResponseConsultaDue responseEnvio=null;
		TrSwPortaUnicoResponseEnvioErro responseEnvioErro=null;
		TrSwCommonsWebResponseStructured responseStructured=null;
		TrSwPortaUnicoResponseEnvioErroJson responseEnvioErroJson=null;
		try {
			ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
			// Candidates are offered in the order EnvioErroJson, EnvioErro, ConsultaDue, and each
			// is tested below by exact class.
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
			respostaEstruturada.add(new TrSwPortaUnicoResponseConsultaDue());
			
			responseAllCommons = this.crawler.run(method,respostaEstruturada);
			responseStructured  = responseAllCommons.getBody().getStrucuteredResponse();			

		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para get para consulta!", "TR0008");
		}
		// Any non-200 status throws. For a ConsultaDue result the status goes into the text:
		// status 404 with message Not found gives Status 404 - Not found. The EnvioErroJson branch
		// uses the short message Falha ao registrar a DU-E and its message as the error code.
		if (responseAllCommons.getStatus() != 200 ){
			
			if (TrSwPortaUnicoResponseConsultaDue.class.equals(responseStructured.getClass())) {
				responseEnvio=(TrSwPortaUnicoResponseConsultaDue)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Status "+responseAllCommons.getStatus()+" - "+responseEnvio.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha consultar a DU-E");
				throw trSwContentError;			
			}
			if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
				responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha consultar a DU-E");
				trSwContentError.setCodigoErro(responseEnvioErro.getCode());
				throw trSwContentError;			
				
			}	
			
			if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) { 
				responseEnvioErroJson=(TrSwPortaUnicoResponseEnvioErroJson)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao registrar a DU-E");
				trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
				throw trSwContentError;
			}	

			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha consultar a DU-E");
			throw trSwContentError;
			
		};
			
		if (TrSwPortaUnicoResponseConsultaDue.class.equals(responseStructured.getClass())) {
			responseEnvio=(TrSwPortaUnicoResponseConsultaDue)responseStructured;
			// A ConsultaDue object with a message set counts as an error even with status 200. The
			// status is put into the text the same way as above.
			if (responseEnvio.getMessage() != null) {
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Status "+responseAllCommons.getStatus()+" - "+ responseEnvio.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha consultar a DU-E");
				throw trSwContentError;					
			}	
			 String dataSituacaoDUE=null;
			try {
				String uaEmbarque = responseEnvio.getUaEmbarque();
				String uaDespacho = responseEnvio.getUaDespacho();
				
				// Adds a single leading zero when the value is shorter than 7 characters. So
				// 123456 becomes 0123456, while a 5-character value only grows to 6 characters.
				if (uaEmbarque.length() < 7) {
					uaEmbarque = "0" + uaEmbarque;
					responseEnvio.setUaEmbarque(uaEmbarque);
				}
				
				if (uaDespacho.length() < 7) {
					uaDespacho = "0" + uaDespacho;
					responseEnvio.setUaDespacho(uaDespacho);
				}
				
				// Converts the date in place from the yyyy-MM-dd HH:mm:ss.S form to dd/MM/yyyy
				// HH:mm:ss, which drops the fractional seconds. A null date is left as null.
				dataSituacaoDUE = responseEnvio.getDataSituacaoDUE();
				if (dataSituacaoDUE != null) {
					SimpleDateFormat formatSystem = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					dataSituacaoDUE = formatSystem.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(dataSituacaoDUE));
					responseEnvio.setDataSituacaoDUE(dataSituacaoDUE);
				}
			} catch (ParseException e) {
				throw new TrSwPortalUnicoContentError(e, "Erro ao realizar o parse da data ("+dataSituacaoDUE+")!", "TR0009");
			} 	
							
			}
		
		
		// An EnvioErro result with status 200 throws, with getCode() as the error code.
		if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {  
			responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha enviar Recepção de Carga DU-E");
			trSwContentError.setCodigoErro(responseEnvioErro.getCode());
			throw trSwContentError;			
			
		}	

		return responseAllCommons;		


		}

	/**
	 * Submits the given text under XML_FILE to registrar-due. Unlike the other send methods it
	 * does not check return codes on success. With status 200 an Envio result fails only when it
	 * has messages, an EnvioErro result always fails, and any other type, such as
	 * TrSwPortaUnicoResponseRegistraDue, is returned.
	 */
	public TrSwCommonsWebResponse registrarDue(String pathXML) throws TrSwGovernmentCommonsException {
		autentica();
		String method = "registrar-due";

		// Round-trips the text through UTF-8 bytes. For well-formed text the result equals the
		// input; unpaired surrogates come back as '?', because String.getBytes replaces malformed
		// input.
		byte ptext[] = pathXML.getBytes(StandardCharsets.UTF_8);
		String value = new String(ptext, StandardCharsets.UTF_8);
		this.crawler.setParam("XML_FILE", value);
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwCommonsWebResponseStructured responseStructured=null;
		TrSwPortaUnicoResponseEnvio responseEnvio=null;
		TrSwPortaUnicoResponseEnvioErro responseEnvioErro=null;
		TrSwPortaUnicoResponseEnvioErroJson responseEnvioErroJson=null;
		try {
			// Four candidates in this order: EnvioErroJson, EnvioErro, Envio, RegistraDue.
			ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
			respostaEstruturada.add(new TrSwPortaUnicoResponseRegistraDue());
			
			responseAllCommons = this.crawler.run(method, respostaEstruturada);
		
			responseStructured  = responseAllCommons.getBody().getStrucuteredResponse();			

		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para post para registro!", "TR0010");
		}
		
		// On a non-200 status each known error type throws with its own source of text and code.
		// An unrecognised type throws with the status appended, so status 500 gives Requisição
		// retornou status 500.
		if (responseAllCommons.getStatus() != 200 ){
			
			if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
				responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao registrar a DU-E");
				trSwContentError.setCodigoErro(responseEnvio.getMensagens().getMensagem().get(0).getCodigo());
				throw trSwContentError;			
			}
			
			
			if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
				responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao registrar a DU-E");
				trSwContentError.setCodigoErro(responseEnvioErro.getMessage());
				throw trSwContentError;			
			}
			
			if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {  
				responseEnvioErroJson=(TrSwPortaUnicoResponseEnvioErroJson)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao registrar a DU-E");
				trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
				throw trSwContentError;			
			}			
			
			
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status "+ responseAllCommons.getStatus());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha registrar a DU-E");
			throw trSwContentError;			
		};
			
		if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
			responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
			// The mere presence of a message list is enough to fail. Its first entry supplies the
			// description and the code.
			if (responseEnvio.getMensagens() != null) {
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getMensagens().getMensagem().get(0).getDescricao());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao registrar a DU-E");
				trSwContentError.setCodigoErro(responseEnvio.getMensagens().getMensagem().get(0).getCodigo());
				throw trSwContentError;
			}			
				
			
		}
		
		
		if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
			responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
			// Both the text and the short message join tag and message. For example, tag T with
			// message M gives T - M.
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError( responseEnvioErro.getTag()+" - "+responseEnvioErro.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida(responseEnvioErro.getTag()+" - "+responseEnvioErro.getMessage());
			trSwContentError.setCodigoErro(responseEnvioErro.getCode());
			throw trSwContentError;								
			
		};

		return responseAllCommons;		

	}

	/**
	 * Sends XML plus a record number to retificar-due without candidate types, so only the status
	 * is checked. Any non-200 status throws with the status in the text, and a 200 response is
	 * returned without its body being inspected. Crawler failures reuse TR0010.
	 */
	public TrSwCommonsWebResponse retificarDue(String numero, String pathXML) throws TrSwGovernmentCommonsException {
		autentica();
		String method = "retificar-due";

		// Same UTF-8 round trip as registrarDue before the text is stored under XML_FILE. NUMERO
		// carries the record number.
		byte ptext[] = pathXML.getBytes(StandardCharsets.UTF_8);
		String value = new String(ptext, StandardCharsets.UTF_8);
        this.crawler.setParam("XML_FILE", value);
        this.crawler.setParam("NUMERO", numero);
		
		TrSwCommonsWebResponse responseAllCommons=null;
		try {
			responseAllCommons = this.crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para get para retificação!", "TR0010");
		}
		
		if (responseAllCommons.getStatus() != 200 ){
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status "+ responseAllCommons.getStatus());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha retificar a DUe");
			throw trSwContentError;			
		}
		
		

		return responseAllCommons;		

	}


	/**
	 * Fetches a model by code through lpco-detalhar-modelo, expecting a
	 * TrSwPortaUnicoResponseLpcoModelo. codigoOrgao is never sent to the crawler; it is only
	 * written into the returned structured object.
	 */
	public TrSwCommonsWebResponse lpcoDetalharModelo(String codigoModelo, String codigoOrgao) throws TrSwGovernmentCommonsException  {
		autentica();
		String method = "lpco-detalhar-modelo";

		this.crawler.setParam("MODELO", codigoModelo);
				
		TrSwCommonsWebResponse responseAllCommons=null;

		try {
			
			responseAllCommons = this.crawler.run(method, new TrSwPortaUnicoResponseLpcoModelo());
		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para detalhar o modelo!", "TR0011");
		}
		
		// A non-200 status throws here, so the cast and setOrgao that follow run only for status
		// 200. They require the structured response to be a TrSwPortaUnicoResponseLpcoModelo.
		if (responseAllCommons.getStatus() != 200 ){
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status "+ responseAllCommons.getStatus());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha consultar campos do modelo");
			throw trSwContentError;			
		};
		

		((TrSwPortaUnicoResponseLpcoModelo)responseAllCommons.getBody().getStrucuteredResponse()).setOrgao(codigoOrgao);
		
		
		return responseAllCommons;	

	}


	/**
	 * Registers a request by sending the given JSON text under JSON_FILE to lpco-registrar-pedido.
	 * Any non-200 status throws. With status 200, Envio, EnvioErro and EnvioErroJson results all
	 * throw, so success means the structured response is of some other class, such as
	 * TrSwPortaUnicoResponseLpcoPedido.
	 */
	public TrSwCommonsWebResponse lpcoRegistraPedido(String Json) throws TrSwGovernmentCommonsException  {
		autentica();
		String method = "lpco-registrar-pedido";

		this.crawler.setParam("JSON_FILE", Json);
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwPortaUnicoResponseEnvio responseEnvio=null;
		TrSwPortaUnicoResponseEnvioErro responseEnvioErro=null;
		TrSwPortaUnicoResponseEnvioErroJson responseEnvioErroJson=null;
		TrSwCommonsWebResponseStructured responseStructured=null;
		try {
			// Candidates are offered in the order LpcoPedido, then EnvioErroJson.
			ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
			respostaEstruturada.add(new TrSwPortaUnicoResponseLpcoPedido());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
			responseAllCommons = this.crawler.run(method, respostaEstruturada);
			responseStructured  = responseAllCommons.getBody().getStrucuteredResponse();

		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para registrar o pedido da LPCO!", "TR0012");
		}
		
		
		
		// On a non-200 status, EnvioErro and EnvioErroJson results use their message as both text
		// and code. Any other type reports only the status.
		if (responseAllCommons.getStatus() != 200 ){
			
			if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) { 
				responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao registrar a LPCO");
				trSwContentError.setCodigoErro(responseEnvioErro.getMessage());
				throw trSwContentError;			
			}
			
			
			if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {  
				responseEnvioErroJson=(TrSwPortaUnicoResponseEnvioErroJson)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao registrar a LPCO");
				trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
				throw trSwContentError;			
			}			
			
			
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status "+ responseAllCommons.getStatus());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao registrar a LPCO");
			throw trSwContentError;			
		};

		// For this operation an Envio-shaped body is always a failure, whatever its code. The
		// first message supplies the text and the code.
		if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
			responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
		
			
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getMensagens().getMensagem().get(0).getDescricao());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao registrar a LPCO");
			trSwContentError.setCodigoErro(responseEnvio.getMensagens().getMensagem().get(0).getCodigo());
			throw trSwContentError;							
			
		}
		
		
		if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
			responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
			// The text joins tag and message, while the short message holds only the message text.
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getTag()+" - "+responseEnvioErro.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida(responseEnvioErro.getMessage());
			trSwContentError.setCodigoErro(responseEnvioErro.getCode());
			throw trSwContentError;								
			
		};
		
		if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {
			responseEnvioErroJson=(TrSwPortaUnicoResponseEnvioErroJson)responseStructured;
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao registrar a LPCO");
			trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
			throw trSwContentError;								
			
		};		

		return responseAllCommons;		

	}


	/**
	 * Changes an existing request: numero goes under NUMERO_LPCO and the situacao argument is sent
	 * as the JSON_FILE content. The outcome rules match lpcoRegistraPedido, with four candidate
	 * types and the short message Falha ao alterar a LPCO. Crawler failures reuse TR0012 with the
	 * same text as registration.
	 */
	public TrSwCommonsWebResponse lpcoAlterarPedido(String numero, String situacao) throws TrSwGovernmentCommonsException  {
		autentica();
		String method = "lpco-alterar-pedido";

		this.crawler.setParam("NUMERO_LPCO", numero);
		this.crawler.setParam("JSON_FILE", situacao);
		
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwPortaUnicoResponseEnvio responseEnvio=null;
		TrSwPortaUnicoResponseEnvioErro responseEnvioErro=null;
		TrSwPortaUnicoResponseEnvioErroJson responseEnvioErroJson=null;
		TrSwCommonsWebResponseStructured responseStructured=null;
		
		try {
			ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
			respostaEstruturada.add(new TrSwPortaUnicoResponseLpcoPedido());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
			responseAllCommons = this.crawler.run(method, respostaEstruturada);
			responseStructured  = responseAllCommons.getBody().getStrucuteredResponse();

		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para registrar o pedido da LPCO!", "TR0012");
		}
		
		
		
		// A non-200 status always throws. Only the two error types supply a message; anything else
		// reports the status number.
		if (responseAllCommons.getStatus() != 200 ){
			
			if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) { 
				responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao alterar a LPCO");
				trSwContentError.setCodigoErro(responseEnvioErro.getMessage());
				throw trSwContentError;			
			}
			
			
			if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {  
				responseEnvioErroJson=(TrSwPortaUnicoResponseEnvioErroJson)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao alterar a LPCO");
				trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
				throw trSwContentError;			
			}			
			
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status "+ responseAllCommons.getStatus());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao alterar a LPCO");
			throw trSwContentError;			
		};

		// With status 200, the Envio, EnvioErro and EnvioErroJson results each throw, so only
		// another type, such as LpcoPedido, reaches the return.
		if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
			responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
		
			
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getMensagens().getMensagem().get(0).getDescricao());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao alterar a LPCO");
			trSwContentError.setCodigoErro(responseEnvio.getMensagens().getMensagem().get(0).getCodigo());
			throw trSwContentError;							
						
		}
		
		
		if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
			responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getTag()+" - "+responseEnvioErro.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida(responseEnvioErro.getMessage());
			trSwContentError.setCodigoErro(responseEnvioErro.getCode());
			throw trSwContentError;								
		}
		
		if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {
			responseEnvioErroJson=(TrSwPortaUnicoResponseEnvioErroJson)responseStructured;
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao alterar a LPCO");
			trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
			throw trSwContentError;								
			
		}
	


		return responseAllCommons;		

	}
	
	
	
	/**
	 * Convenience overload that queries by number alone. It passes null for every filter, so this
	 * call sets only the numero param.
	 */
	public TrSwCommonsWebResponse lpcoConsultarPedido(String numero) throws TrSwGovernmentCommonsException  {
		return this.lpcoConsultarPedido( numero,  null,  null,  null,  null,  null,  null,  null, null,  null,  null,  
				 null,  null,  null, null);
	}
	/**
	 * Queries lpco-consultar-pedido by number and optional filters. It runs without candidate
	 * types and parses the body itself. The body is wrapped as the lista field of a JSON object
	 * and parsed as TrSwPortaUnicoResponseLpcoConsultaPedido, falling back to Envio and then to
	 * EnvioErroJson. The parsed object is attached to the body, and an Envio result throws.
	 */
	public TrSwCommonsWebResponse lpcoConsultarPedido(String numero,String situacao,String codigoModelo,
			String orgaoAnuente,String tipoOperacao, String importadorExportador, String dataInicial,
			String dataFinal, String paisDestino, String paisImportador, String due, String ncmInicial,
			String ncmFinal, String cargaDespacho, String numeroDocumentoOrgao) throws TrSwGovernmentCommonsException  {
		autentica();
		String method = "lpco-consultar-pedido";
		
		
		
		if ("".equals(numero) && numero == null) {
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("N\ufffdo foi encontrado o n\ufffdmero do LPCO");
			trSwContentError.setMensagemReduzida("N\ufffdo foi encontrado o n\ufffdmero do LPCO");
			throw trSwContentError;			
		}
		else
			this.crawler.setParam("numero", numero);
			
		// Each filter is stored only when it is neither null nor empty, so an empty string behaves
		// like null. For example, situacao "" with ncmInicial 0101 sets only ncm-inicial. Nothing
		// here removes a filter stored by an earlier call on the same crawler. These keys are
		// lowercase and hyphenated, unlike the uppercase keys of the other operations.
		if (!"".equals(situacao) && situacao != null) 
			this.crawler.setParam("situacao", situacao);
		
		if (!"".equals(codigoModelo) && codigoModelo != null) 
			this.crawler.setParam("codigo-modelo", codigoModelo);
		
		if (!"".equals(orgaoAnuente) && orgaoAnuente != null) 
			this.crawler.setParam("orgao-anuente", orgaoAnuente);
		
		if (!"".equals(tipoOperacao) && tipoOperacao != null) 
			this.crawler.setParam("tipo-operacao", tipoOperacao);
		
		if (!"".equals(importadorExportador) && importadorExportador != null) 
			this.crawler.setParam("importador-exportador", importadorExportador);
		
		if (!"".equals(dataInicial) && dataInicial != null) 
			this.crawler.setParam("data-inicial-registro", dataInicial);
		
		if (!"".equals(dataFinal) && dataFinal != null) 
			this.crawler.setParam("data-final-registro", dataFinal);		
		
		if (!"".equals(paisDestino) && paisDestino != null) 
			this.crawler.setParam("pais-destino", paisDestino);
		
		if (!"".equals(paisImportador) && paisImportador != null) 
			this.crawler.setParam("pais-importador", paisImportador);
		
		if (!"".equals(due) && due != null) 
			this.crawler.setParam("due", due);		
		
		if (!"".equals(ncmInicial) && ncmInicial != null) 
			this.crawler.setParam("ncm-inicial", ncmInicial);
		
		if (!"".equals(ncmFinal) && ncmFinal != null) 
			this.crawler.setParam("ncm-final", ncmFinal);		
		
		if (!"".equals(cargaDespacho) && cargaDespacho != null) 
			this.crawler.setParam("carga-despacho", cargaDespacho);
		
		if (!"".equals(numeroDocumentoOrgao) && numeroDocumentoOrgao != null) 
			this.crawler.setParam("numero-documento-orgao", numeroDocumentoOrgao);
		
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwPortaUnicoResponseEnvio responseEnvio=null;
		TrSwPortaUnicoResponseEnvioErro responseEnvioErro=null;
		TrSwCommonsWebResponseStructured responseStructured=null;

		try {
			// No candidate types are passed, so the structured response is built from the raw body
			// further down rather than by the crawler.
			responseAllCommons = this.crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para consultar o pedido da LPCO!", "TR0012");
		}
		
		// Any non-200 status throws before any parsing is attempted.
		if (responseAllCommons.getStatus() != 200 ){
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisi\ufffd\ufffdo retornou status "+ responseAllCommons.getStatus());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao consultar a LPCO");
			throw trSwContentError;			
		};
		// Initialised so the fallback parses in the catch below always have a string to work on.
		String responseString="";
		
		try {
			responseString = responseAllCommons.getBody().getResponseString();
			// Wraps the body so its top-level value becomes the lista field. A body [a, b] becomes
			// { "lista": [a, b]}, which is the shape parsed into
			// TrSwPortaUnicoResponseLpcoConsultaPedido.
			responseString = "{ \"lista\": "+responseString+"}";
			
			responseStructured=(TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseLpcoConsultaPedido.class, responseString);
			
		}catch (IOException e) {

			// The fallbacks parse the same wrapped string, not the raw body: first as Envio, then
			// as EnvioErroJson. Only when all three parses fail does it throw TR0015, with the
			// first parse exception as the cause and its message in the text.
			try {
				responseStructured=(TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseEnvio.class, responseString);
			}
			catch(IOException e1) {
				try { 
					
					responseStructured=(TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseEnvioErroJson.class, responseString);
				}catch(IOException e2) {
					TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(e,"Requisi\ufffd\ufffdo retornou status "+ e.getMessage(), "TR0015");
					trSwContentError.setWebResponse(responseAllCommons);
					trSwContentError.setMensagemReduzida("Falha ao tratar dados da Consulta Pedido Lpco");
					throw trSwContentError;			
					
				}
			}		
		}

		try {
			
			// Attaches whichever object was parsed to the body through setStrucuteredResponse. A
			// TrSwCrawlerSystemException raised here becomes TR0016.
			responseAllCommons.getBody().setStrucuteredResponse(responseStructured, true);
		}catch (TrSwCrawlerSystemException e) {
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(e,"Requisi\ufffd\ufffdo retornou status "+ e.getMessage(), "TR0016");
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao recuperar dados da Consulta Pedido Lpco");
			throw trSwContentError;			
		}
			
		// An Envio result can only come from the first fallback, and it always fails. Its first
		// message supplies the text and the code.
		if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
			responseEnvio=(TrSwPortaUnicoResponseEnvio)responseStructured;
		
			
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvio.getMensagens().getMensagem().get(0).getDescricao());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao consultar o Pedido de LPCO");
			trSwContentError.setCodigoErro(responseEnvio.getMensagens().getMensagem().get(0).getCodigo());
			throw trSwContentError;							
			
		}
		
		if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
			responseEnvioErro=(TrSwPortaUnicoResponseEnvioErro)responseStructured;
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getTag()+" - "+responseEnvioErro.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida(responseEnvioErro.getMessage());
			trSwContentError.setCodigoErro(responseEnvioErro.getCode());
			throw trSwContentError;								
		
		};		

		return responseAllCommons;		

	}	

	/**
	 * Fetches model fields for one NCM value through lpco-detalhar-modelo-ncm, offering
	 * EnvioErroJson and TrSwPortaUnicoResponseLpcoModeloNCM. On status 200 a ModeloNCM result gets
	 * the requested model code written into it. Any other type, including EnvioErroJson, is
	 * returned as is.
	 */
	public TrSwCommonsWebResponse lpcoDetalharModeloNCM(String codigoModelo, String NCM) throws TrSwGovernmentCommonsException  {
		autentica();
		String method = "lpco-detalhar-modelo-ncm";
		this.crawler.setParam("MODELO", codigoModelo);
		this.crawler.setParam("NCM", NCM);
		
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwCommonsWebResponseStructured responseStructured=null;

		 TrSwPortaUnicoResponseLpcoModeloNCM responseLpcoModeloNCM=null;
		 TrSwPortaUnicoResponseEnvioErroJson responseEnvioErroJson=null;
		
		try {
			ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
			respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
			respostaEstruturada.add(new TrSwPortaUnicoResponseLpcoModeloNCM());
			
			responseAllCommons = this.crawler.run(method,respostaEstruturada);
			responseStructured  = responseAllCommons.getBody().getStrucuteredResponse();

		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para detalhar o modelo e NCM!", "TR0012");
		}
		
		// A non-200 status always throws, with the model and NCM appended to the text. For
		// example, message Invalid with model 10 and NCM 20 gives Invalid - MODELO 10 - NCM - 20.
		if (responseAllCommons.getStatus() != 200 ){
			if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) { 
				responseEnvioErroJson=(TrSwPortaUnicoResponseEnvioErroJson)responseStructured;
				TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage() + " - MODELO " + codigoModelo  + " - NCM - " + NCM);
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha consultar campos do modelo por NCM");
				trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
				throw trSwContentError;			
			}
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status "+ responseAllCommons.getStatus()+" - MODELO " + codigoModelo  + " - NCM - " + NCM);
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha consultar campos do modelo por NCM");
			throw trSwContentError;			
		};
		
		if (TrSwPortaUnicoResponseLpcoModeloNCM.class.equals(responseStructured.getClass())) {
			responseLpcoModeloNCM=(TrSwPortaUnicoResponseLpcoModeloNCM)responseStructured;
			responseLpcoModeloNCM.setModelo(codigoModelo);
		};		
		
		return responseAllCommons;	

	}
	
	
	/**
	 * Lists models for orgaoAnuente, which is sent under ORGAO, via lpco-consulta-modelos. A
	 * non-200 status throws. Otherwise the wrapped body is parsed into
	 * TrSwPortaUnicoResponseLpcoConsultaModeloLista and attached to the body before the method
	 * returns. Failures in parsing or attaching become TR0014.
	 */
	public TrSwCommonsWebResponse lpcoConsultaModelos(String orgaoAnuente) throws TrSwGovernmentCommonsException  {
		autentica();
		String method = "lpco-consulta-modelos";
		
		this.crawler.setParam("ORGAO", orgaoAnuente);
		
		
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwCommonsWebResponseStructured responseStructured=null;
		try {
			responseAllCommons = this.crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para consultar orgao anuente!", "TR0013");
		}
		
		if (responseAllCommons.getStatus() != 200 ){
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status "+ responseAllCommons.getStatus());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha consulta Orgao Anuente");
			throw trSwContentError;			
		};

		try {
			String retornoString=responseAllCommons.getBody().getResponseString();
			// Uses the same lista wrapping as lpcoConsultarPedido, but no fallback type is tried
			// if parsing fails.
			retornoString = "{ \"lista\": "+retornoString+" }";
			responseStructured=(TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseLpcoConsultaModeloLista.class, retornoString);
			responseAllCommons.getBody().setStrucuteredResponse(responseStructured, true);
			return responseAllCommons;
		}catch(TrSwCrawlerSystemException | IOException e) {
			TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(e,"Requisição retornou status "+ e.getMessage(), "TR0014");
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao tratar dados do Orgao Anuente");
			throw trSwContentError;			
		
		}
		
		

		
		

	}
	
	/**
	 * Runs lpco-consulta with the number stored under LPCO and returns the response as is. Neither
	 * the status nor the body is checked, so the caller must handle non-200 results. Only crawler
	 * system exceptions are mapped, to TR0015.
	 */
	public TrSwCommonsWebResponse lpcoConsulta(String numeroLPCO) throws TrSwGovernmentCommonsException  {
		autentica();
		String method = "lpco-consulta";
		this.crawler.setParam("LPCO", numeroLPCO);
		
		
		TrSwCommonsWebResponse responseAllCommons=null;

		try {
			responseAllCommons = this.crawler.run(method);
			
		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para consultar o LPCO!", "TR0015");
		}
		
		return responseAllCommons;
	}
	
	/**
	 * Reads requirements for a request via lpco-consultar-exigencia without checking the status.
	 * The wrapped body is parsed as TrSwPortaUnicoResponseLpcoConsultaExigencia and attached to
	 * the body. If that fails, the same wrapped text is parsed as EnvioErroJson and reported as an
	 * error.
	 */
	public TrSwCommonsWebResponse findLpcoRequirement(String numeroLPCO) throws TrSwGovernmentCommonsException  {
		autentica();
		String method = "lpco-consultar-exigencia";
		this.crawler.setParam("NUMERO", numeroLPCO);
		
		
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwCommonsWebResponseStructured strucuteredResponse=null;
		
		try {
			responseAllCommons = this.crawler.run(method);
			
		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para consultar a exig\ufffdncia do LPCO!", "TR0015");
		}
	
		// Declared outside the try so the fallback parse in the catch can reuse the wrapped text.
		String retornoString=null;
		try {
			retornoString=responseAllCommons.getBody().getResponseString();
			retornoString = "{ \"lista\": "+retornoString+" }";
			strucuteredResponse = (TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseLpcoConsultaExigencia.class, retornoString);
			
			responseAllCommons.getBody().setStrucuteredResponse(strucuteredResponse, true);
			}catch(TrSwCrawlerSystemException | IOException e) {
				
				// The error thrown after a successful EnvioErroJson parse is not an IOException,
				// so it passes this inner catch and reaches the caller. It uses the parsed message
				// as both the text and the code.
				try {
					strucuteredResponse = (TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseEnvioErroJson.class, retornoString);
					TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortaUnicoResponseEnvioErroJson) strucuteredResponse).getMessage());
					trSwContentError.setWebResponse(responseAllCommons);
					trSwContentError.setMensagemReduzida("Falha ao consultar a exigencia do LPCO");
					trSwContentError.setCodigoErro(((TrSwPortaUnicoResponseEnvioErroJson) strucuteredResponse).getMessage());
					throw trSwContentError;
					
				}catch(IOException e2) {
					// Reached when both parses fail. The first exception becomes the cause, but
					// the text carries the second parse's message. The code TR0014 is shared with
					// lpcoConsultaModelos.
					TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(e,"Requisição retornou status "+ e2.getMessage(), "TR0014");
					trSwContentError.setWebResponse(responseAllCommons);
					trSwContentError.setMensagemReduzida("Falha ao tratar dados do Orgao Anuente");
					throw trSwContentError;							
				}
			}
		return responseAllCommons;
	}	

	/**
	 * Answers a requirement via lpco-cumprir-exigencia. The number, requirement id and
	 * justification go under NUMERO, EXIGENCIA and JUSTIFICATIVA, with candidates EnvioErroJson
	 * and TrSwPortaUnicoResponseCumprirExigencia. Neither the status nor the structured type is
	 * checked, so an error body comes back as a normal return value.
	 */
	public TrSwCommonsWebResponse meetLpcoRequirement(String numeroLPCO, String idExigencia, String justificativa) throws TrSwGovernmentCommonsException  {
		autentica();
		String method = "lpco-cumprir-exigencia";
		this.crawler.setParam("NUMERO", numeroLPCO);
		this.crawler.setParam("EXIGENCIA", idExigencia);
		this.crawler.setParam("JUSTIFICATIVA", justificativa);
				
		TrSwCommonsWebResponse responseAllCommons=null;
		TrSwCommonsWebResponseStructured strucuteredResponse=null;
		
		// The candidate list is built before the try; only the run call is guarded, and its
		// failure becomes TR0015.
		ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<TrSwCommonsWebResponseStructured>();
		respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
		respostaEstruturada.add(new  TrSwPortaUnicoResponseCumprirExigencia());
		
		
		
		try {
			responseAllCommons = this.crawler.run(method, respostaEstruturada);
			
		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwPortalUnicoContentError(e, "Erro ao chamar crawler para consultar a exig\ufffdncia do LPCO!", "TR0015");
		}
		
		
		return responseAllCommons;
		
	}	
	
	
	


}

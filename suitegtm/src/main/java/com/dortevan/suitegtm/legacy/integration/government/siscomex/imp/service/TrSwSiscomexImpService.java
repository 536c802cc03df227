/*
 * Runs named web queries through a crawler against an import-control web system: single and batch
 * import declarations (DI), a DI transmission diagnostic, simplified declarations (DSI), import
 * licences (LI), and licence cancellation. Each query method first calls autentica(), which builds
 * one crawler from classpath configuration and then authenticates with a certificate when not
 * already authenticated; the crawler and the authentication are reused by later calls on the same
 * instance. A query sets named parameters on the shared crawler, runs a named crawler method and
 * checks the HTTP status, throwing TrSwSiscomexImpContentError with the web response attached when
 * it is not 200. DIAGNOSTIC, DSI, LI and cancellation results are parsed from the returned HTML
 * into structured objects and stored on the response body. cancelLI combines a filter page, a
 * getLI lookup for each listed licence, and doCancelLI.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.service;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.legacy.crawler.TrSwCrawler;
import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.enumeration.TrSwSeverityType;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.core.TrSwSiscomexImpContentError;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.enumeration.TrSwSiscomexImpEnumStatusDispatchDsi;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseCancelLI;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseCancelLIItem;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseDIDiagnostic;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseDesembaraco;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseLicencaImportacao;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.util.TrSwSiscomexImpUtil;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.util.TrSwSiscomexImpWebElement;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.xml.core.ParserLicencaImportacao;
import com.dortevan.suitegtm.legacy.integration.government.utils.TrSwGovernmentCommonsUtil;
import com.dortevan.suitegtm.legacy.integration.government.utils.exception.TrSwGovernmentCommonsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TrSwSiscomexImpService {

	/**
	 * Created on the first call to autentica() and kept for the life of this instance, so every
	 * query shares the same crawler and parameter set.
	 */
	private TrSwCrawler crawler;

	/**
	 * Replaced by a new instance whenever it is null or reports not authenticated, and set back to
	 * null when authentication fails so the next query tries again.
	 */
	private TrSwSiscomexImpAutentica autentica;

	/**
	 * webOptions is passed to the crawler as it is built; utilizarEsteCertificado is applied only
	 * when non-empty; enviromentIni holds the environment configuration read in autentica().
	 */
	private String webOptions, utilizarEsteCertificado, enviromentIni;

	/**
	 * Opened from the classpath by loadPathConfigs() and handed to the crawler constructor;
	 * getResourceAsStream yields null when a resource is not on the classpath.
	 */
	private InputStream inputConfigIni, inputConfigUrl;
	
	private TrSwSiscomexImpWebElement webElement = TrSwSiscomexImpWebElement.getInstance();
	
	private TrSwSiscomexImpUtil util = TrSwSiscomexImpUtil.getInstance(true);
	
	private static Logger logger = LogManager.getLogger(TrSwSiscomexImpService.class);
	
	/**
	 * Without a certificate the crawler keeps whatever certificate its own configuration selects.
	 */
	public TrSwSiscomexImpService(String webOptions) {
		this.webOptions = webOptions;
	}
	
	/**
	 * The certificate value is applied to the crawler only when it is non-empty, after the crawler
	 * is created in autentica().
	 */
	public TrSwSiscomexImpService(String webOptions, String certificado) {
		this.webOptions = webOptions;
		this.utilizarEsteCertificado = certificado;
	}

	/**
	 * Precondition: a query must have run first, because crawler stays null until autentica()
	 * creates it and calling this earlier throws NullPointerException.
	 */
	public String getCertificateUsedInLogin() {
		return crawler.getCertificate();
	}

	/**
	 * Must run before the crawler is constructed, since the constructor reads these two streams.
	 */
	private void loadPathConfigs() throws IOException {
		inputConfigIni = getClass().getClassLoader().getResourceAsStream("WebNavigation-SiscomexImportacao-Config.ini");
		inputConfigUrl = getClass().getClassLoader().getResourceAsStream("WebNavigation-SiscomexImportacao-Url.ini");
	}
	
	/**
	 * Two independent steps: the crawler is built once, and authentication is repeated on any call
	 * where it is missing or no longer valid, so a lost session is re-established before the next
	 * query.
	 */
	private void autentica() throws TrSwGovernmentCommonsException {

		if (crawler == null) {
			try {
				this.loadPathConfigs();
			} catch (IOException e) {
				throw new TrSwSiscomexImpContentError(e,
						"Erro ao buscar configurações!", "TR0001");
			}
			
			try {
				// Read after the URL and config streams and before the crawler, which needs all
				// three values.
				enviromentIni = TrSwGovernmentCommonsUtil.getFileConfig("WebNavigation-SiscomexImportacao-Enviroment.ini");
				logger.debug("Enviroment.ini utilizado: " + enviromentIni);
			} catch (TrSwSiscomexImpContentError e) {
				throw new TrSwSiscomexImpContentError(e,
						"Erro ao setar configurações de Enviroment no Crawler",
						"TR0001");
			}
			
			try {
				crawler = new TrSwCrawler(enviromentIni, inputConfigUrl, inputConfigIni);
				crawler.setWebOptions(webOptions);
				logger.debug("## Verificando se deve utilizar algum certificado especifico");
				// With a single argument isNoneEmpty is true only for a non-null, non-empty
				// string, so an empty certificate leaves the crawler's default in place.
				if(StringUtils.isNoneEmpty(utilizarEsteCertificado)) {
					// Set before authentication below so the login uses this certificate.
					this.crawler.setCertificate(utilizarEsteCertificado);
				}
				logger.debug("Crawler inicializado");
			} catch (EnvironmentConfigurationException e) {
				throw new TrSwSiscomexImpContentError(e,
						"Erro ao setar configurações no Crawler", "TR0001");
			}
		}

		// Also true when an instance injected through setAutentica is still authenticated, in
		// which case no new login happens.
		if (autentica == null || !autentica.isAutenticado()) {
			try {
				autentica = new TrSwSiscomexImpAutentica();
				autentica.autenticarCertificado(crawler);

			} catch (TrSwSiscomexImpContentError e) {
				// Clearing the field makes the next query attempt a fresh authentication instead
				// of reusing a failed instance.
				autentica = null;
				throw new TrSwSiscomexImpContentError(e,
						"Erro ao realizar autenticação", "TR0001",
						TrSwSeverityType.ERROR);
			}
		}
	}

	/**
	 * Returns the raw crawler response without structured parsing; success needs status 200 and a
	 * page with real content.
	 */
	public TrSwCommonsWebResponse getDI(String numeroDI)
			throws TrSwGovernmentCommonsException {

		autentica();

		String method = "get-di";
		// Stored on the shared crawler, which the get-di method reads when it runs.
		crawler.setParam("NUM_DI", numeroDI);

		TrSwCommonsWebResponse responseAllCommons = null;
		try {
			responseAllCommons = crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e,
					"Erro ao chamar crawler para consultar DI!", "TR0003");
		}

		if (responseAllCommons.getStatus() == 200) {

			Document document = responseAllCommons.getBody()
					.getResponseDocument();

			// A jsoup document for an empty page still holds 4 elements (the document root, html,
			// head and body), so more than 4 means at least one element of actual content came
			// back; a null document fails the same way.
			if (document != null && document.getAllElements().size() > 4)
				return responseAllCommons;

			TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError(
					"Acesso a página - Não foi possível recuperar o conteúdo da Declaração de Importação.");
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao consultar DI");
			trSwContentError.setCodigoErro("");

			throw trSwContentError;
		}

		// Any non-200 status ends here, with no message text but with the response attached for
		// the caller to inspect.
		TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
		trSwContentError.setWebResponse(responseAllCommons);
		trSwContentError.setMensagemReduzida("Falha ao consultar DI");
		trSwContentError.setCodigoErro("");

		throw trSwContentError;
	}

	/**
	 * Looks up the diagnostic for a transmission number and exposes the cell text as the status of
	 * a TrSwSiscomexImpResponseDIDiagnostic.
	 */
	public TrSwCommonsWebResponse getDIDiagnostic(String nrTransmissao)
			throws TrSwGovernmentCommonsException {

		autentica();

		String method = "get-di-diagnostic";
		crawler.setParam("NUM_TRANSMISSAO", nrTransmissao);

		TrSwCommonsWebResponse responseAllCommons = null;
		try {
			responseAllCommons = crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e,
					"Erro ao chamar crawler para consultar diagnostico da DI!", "TR0003");
		}

		if (responseAllCommons.getStatus() == 200) {

			// Targets the third cell of the seventh child table inside the element with id
			// registrarDiagnostico; only the first matching cell is used.
			String cssQuerySingleError = "#registrarDiagnostico > table:nth-child(7) > tbody > tr > td:nth-child(3)";
			Elements el = responseAllCommons.getBody().getResponseDocument().select(cssQuerySingleError);
		
			if (el.size() > 0) {
				
				TrSwSiscomexImpResponseDIDiagnostic responseDIDiagnostic = new TrSwSiscomexImpResponseDIDiagnostic();
				responseDIDiagnostic.setStatus(el.get(0).text());
				try{
					responseAllCommons.getBody().setStrucuteredResponse(responseDIDiagnostic);
				} catch (TrSwCrawlerSystemException e) {
					throw new TrSwSiscomexImpContentError(e,
							"Erro ao carregar a classe na resposta padrão", "TR0003");
				}
				
				return responseAllCommons;				
			}
			
			// Status 200 without that cell means the page layout did not match, reported with a
			// localized message.
			String error = I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_CONSULT_DIAGNOSIS_PARSE_ERROR);
			TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError(
					error);
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao consultar diagnostico da DI");
			trSwContentError.setCodigoErro("");

			throw trSwContentError;
		}

		TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
		trSwContentError.setWebResponse(responseAllCommons);
		trSwContentError.setMensagemReduzida("Falha ao consultar diagnostico da DI");
		trSwContentError.setCodigoErro("");

		throw trSwContentError;
	}

	/**
	 * Reads the delivery-situation table and the dispatch-data table of the DSI page into a
	 * TrSwSiscomexImpResponseDesembaraco stored on the response body.
	 */
	public TrSwCommonsWebResponse getDSI(String numeroDSI)
			throws TrSwGovernmentCommonsException {

		autentica();

		String method = "get-dsi";
		crawler.setParam("NUM_DSI", numeroDSI);

		TrSwCommonsWebResponse responseAllCommons = null;
		try {
			responseAllCommons = crawler.run(method);
			
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e,
					"Erro ao chamar crawler para consultar DSI!", "TR0003");
		}

		if (responseAllCommons.getStatus() == 200) {
			TrSwSiscomexImpResponseDesembaraco trSwSiscomexImpResponseDesembaraco = new TrSwSiscomexImpResponseDesembaraco();

			Document document = responseAllCommons.getBody().getResponseDocument();

			Element element = webElement.getElementByAttribute(document, "idTableSituacaoEntregaCarga");
			Elements elements = element.getElementsByAttributeValue("class", "resposta");

			// The first "resposta" cell of the situation table holds the situation text, used both
			// for the description and, via getCodeStatusDispatchDsi, for the status code.
			String situation = webElement.getValueByIndex(document, elements, 0);
			
			// An unmatched situation string comes back unchanged, so the status field then holds
			// the page text instead of a code.
			String situationStatus =  getCodeStatusDispatchDsi(webElement.getValueByIndex(document, elements, 0));
			String situationDate = webElement.getValueByIndex(document, elements, 1);

			// Matches a date such as 5/3/2024 or 05/03/2024 (one or two digit day and month, four
			// digit year); 10 is the length of the longest form, dd/mm/yyyy.
			String regex = "\\d{1,2}/\\d{1,2}/\\d{4}";
			int length = 10;
			situationDate = util.getValueInString(situationDate, regex, length);

			// The first "resposta" cell of the dispatch table holds the URF, taken as the text
			// before its first hyphen.
			element = webElement.getElementByAttribute(document, "idTableDadosDespacho");
			elements = element.getElementsByAttributeValue("class", "resposta");
			String urf  = webElement.getValueByIndex(document, elements, 0);
			String text = null;
			
			// Requires at least one hyphen; for "A - B - C" the description becomes "B", and any
			// later segments are dropped.
			if (situation != null && situation.split("-").length >= 2)
				text = situation.split("-")[1].trim();
			
			trSwSiscomexImpResponseDesembaraco.setDescricaoSituacao(text);
			trSwSiscomexImpResponseDesembaraco.setStatusSituacao(situationStatus);
			trSwSiscomexImpResponseDesembaraco.setSituacaoData(situationDate);
			
			if (urf != null) {
				// For example "123 - NAME" gives "123"; without a hyphen the whole trimmed text is
				// kept.
				text = urf.split("-")[0].trim();
			}
			
			trSwSiscomexImpResponseDesembaraco.setUrf(text);
			
			try {
				responseAllCommons.getBody().setStrucuteredResponse(trSwSiscomexImpResponseDesembaraco);
			} catch (TrSwCrawlerSystemException e) {
				e.printStackTrace();
				throw new TrSwGovernmentCommonsException(e,
						"Erro ao setar o objeto estruturado de resposta!", "",
						TrSwSeverityType.ERROR);
			}
			
			return responseAllCommons;
		}

		TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
		trSwContentError.setWebResponse(responseAllCommons);
		trSwContentError.setMensagemReduzida("Falha ao consultar DSI");
		trSwContentError.setCodigoErro("");

		throw trSwContentError;
	}
	
	/**
	 * Scans the enum values in declaration order and returns the code of the first whose status
	 * label matches ignoring case; otherwise the input is returned as is, and a null input stays
	 * null because equalsIgnoreCase(null) is false.
	 */
	public String getCodeStatusDispatchDsi(String status){
		
		TrSwSiscomexImpEnumStatusDispatchDsi s[] = TrSwSiscomexImpEnumStatusDispatchDsi.values();
		
		for(TrSwSiscomexImpEnumStatusDispatchDsi enumStatusDispatchDsi : s){
			if(enumStatusDispatchDsi.getStatus().equalsIgnoreCase(status)){
				status = enumStatusDispatchDsi.getCode();
				break;
			}
		}
		
		return status;
	}

	/**
	 * Repeats the get-li query while the page reports a rate-limit error, then parses the page
	 * with ParserLicencaImportacao and stores the resulting
	 * TrSwSiscomexImpResponseLicencaImportacao on the response body.
	 */
	public TrSwCommonsWebResponse getLI(String numeroLI)
			throws TrSwGovernmentCommonsException {

		autentica();

		String method = "get-li";
		crawler.setParam("NUM_LI", numeroLI);
		
		TrSwCommonsWebResponse responseAllCommons = null;
		Document document;
		// With maxTentativas 5 the query runs at most 6 times: the first run plus 5 retries, each
		// after a 3 second pause, so about 15 seconds of waiting before giving up.
		int tentativas = 0, maxTentativas = 5;
		
		// Leaves only by the break on success; every other path either retries or throws, so
		// document is always set after the loop.
		while (true) {
			try {
				responseAllCommons = crawler.run(method);
			} catch (TrSwCrawlerSystemException e) {
				logger.error(e);
				throw new TrSwSiscomexImpContentError(e,
						"Erro ao chamar crawler para consultar LI!", "TR0003");
			}

			if (responseAllCommons.getStatus() == 200) {

				document = responseAllCommons.getBody().getResponseDocument();
				
				// A non-empty numeroLI value on the page is taken as proof that the licence data
				// was returned.
				String hiddenLi = webElement.getValueByAttribute(document, "value", "numeroLI");
				
				// Refazendo consulta da LI até a LI ser retornada
				if (!StringUtils.isEmpty(hiddenLi)) {
					break;
				} 
				
				String msgErro;
				// A script call to errors.push( is treated as the minimum-interval violation, the
				// only case that is retried; any other 200 page without the licence fails at once.
				if (responseAllCommons.getBody().getResponseString().contains("errors.push(")) {
					msgErro = "Intervalo mínimo entre execuções desta funcionalidade pelo mesmo usuário violado. Tente novamente em alguns segundos.";
					
					// Example: after the fifth failed retry tentativas is 5, so the sixth failure
					// reaches the else branch and throws.
					if (tentativas < maxTentativas) {
						tentativas++;
						logger.info("### Falha ao consultar a LI " + numeroLI + ". Tentativa " + tentativas + " ... aguardando 3 segundos ...");
						logger.info("### Erro: " + msgErro);
						
						// Esperando 3 segundos para executar a consulta novamente
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError(
								"Erro ao buscar LI " + numeroLI + ": " + msgErro);
						trSwContentError.setWebResponse(responseAllCommons);
						trSwContentError.setMensagemReduzida("Não foi possível realizar a busca da LI");
						trSwContentError.setCodigoErro("");
						throw trSwContentError;
					}
				} else {
					msgErro = "Não foi possível realizar a busca da LI " + numeroLI + ".";
					TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError(
							msgErro);
					trSwContentError.setWebResponse(responseAllCommons);
					trSwContentError.setMensagemReduzida("Não foi possível realizar a busca da LI");
					trSwContentError.setCodigoErro("");
					throw trSwContentError;
				}
			} else {
				TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao consultar LI");
				trSwContentError.setCodigoErro("");
				throw trSwContentError;
			}
		} // while (true)
		
		ParserLicencaImportacao parserLicencaImportacao;
		TrSwSiscomexImpResponseLicencaImportacao licencaImportacao = null;
		
		try {
			// Any exception from parsing, checked or not, is wrapped with code TR0003.
			parserLicencaImportacao = new ParserLicencaImportacao(document);
			licencaImportacao = parserLicencaImportacao.getResponseLicencaImportacao();
		} catch (Exception e) {
			throw new TrSwSiscomexImpContentError(e,
					"Erro ao realizar o parsing do LI", "TR0003");
		}

		try{
			responseAllCommons.getBody().setStrucuteredResponse(licencaImportacao);
		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwSiscomexImpContentError(e,
					"Erro ao carregar a classe na resposta padrão", "TR0003");
		}
		return responseAllCommons;
	}

	/**
	 * Runs the actual cancellation for the licence and returns the raw response on status 200,
	 * with no structured parsing.
	 */
	public TrSwCommonsWebResponse doCancelLI(String numeroLI)
			throws TrSwGovernmentCommonsException {
		
		autentica();
		
		logger.debug("Executando o cancelamento da LI " + numeroLI);

		String method = "do-cancel-li";
		// Set here so the cancellation uses this number even after getLI calls have overwritten
		// NUM_LI on the shared crawler.
		crawler.setParam("NUM_LI", numeroLI);
		
		TrSwCommonsWebResponse responseAllCommons = null;
		try {
			responseAllCommons = crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e,
					"Erro ao chamar crawler para cancelar LI!", "TR0003");
		}

		if (responseAllCommons.getStatus() == 200) {
			return responseAllCommons;
		}

		TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
		trSwContentError.setWebResponse(responseAllCommons);
		trSwContentError.setMensagemReduzida("Falha ao cancelar LI");
		trSwContentError.setCodigoErro("");

		throw trSwContentError;
	}

	/**
	 * Runs the cancellation filter page, records the licences listed as not eligible, and, when
	 * the result table has rows, performs the cancellation with doCancelLI and records the
	 * cancelled licences; each recorded item also gets the licence status looked up through getLI.
	 */
	public TrSwCommonsWebResponse cancelLI(String numeroLI)
			throws TrSwGovernmentCommonsException {
		
		autentica();
		
		logger.debug("Executando o cancelamento da LI " + numeroLI);

		String method = "filter-cancel-li";
		crawler.setParam("NUM_LI", numeroLI);
		
		TrSwCommonsWebResponse responseAllCommons = null;
		TrSwCommonsWebResponse responseLI = null;
		
		try {
			responseAllCommons = crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e,
					"Erro ao chamar crawler para cancelar LI!", "TR0003");
		}

		if (responseAllCommons.getStatus() == 200) {
			TrSwSiscomexImpResponseCancelLI cancelLI = new TrSwSiscomexImpResponseCancelLI();
			
			Document document = responseAllCommons.getBody().getResponseDocument();

			// Each row of the not-eligible table holds the licence number in the first cell and
			// the message in the second.
			String css = "#tabelaNaoPassivel > tbody > tr";		
			Elements elements = webElement.getElementsByAttribute(document, css);
			
			if (!elements.isEmpty()) {
				
				for (int i=0; i<elements.size(); i++) {

					Element e = elements.get(i);
					Elements tds = e.select("td");

					String numberLiNaoAprovado = webElement.getValueByIndex(document, tds, 0);
					numberLiNaoAprovado = util.removeFormatting(numberLiNaoAprovado);

					String message = webElement.getValueByIndex(document, tds, 1);

					TrSwSiscomexImpResponseCancelLIItem item = new TrSwSiscomexImpResponseCancelLIItem();
					item.setNumberLi(numberLiNaoAprovado);
					item.setMensagem(message);
					
					String statusLi = null;
					TrSwSiscomexImpResponseLicencaImportacao responseLicencaImportacao;
					// A failed lookup is logged and leaves statusLi null, so one unreadable
					// licence does not stop the cancellation.
					try {
						logger.debug("### [LI-CANCELAMENTO - 1] Executando consulta da LI " + numberLiNaoAprovado);
						// getLI authenticates again when needed and overwrites NUM_LI on the
						// shared crawler, and may pause for rate-limit retries.
						responseLI = getLI(numberLiNaoAprovado);
						responseLicencaImportacao = (TrSwSiscomexImpResponseLicencaImportacao) responseLI.getBody().getStrucuteredResponse();
						statusLi = responseLicencaImportacao.getStatusLi();
					} catch (Exception ex) {
						logger.error("### [LI-CANCELAMENTO - 1] Falha ao consultar a LI " + numberLiNaoAprovado);
						logger.error(ex);
					}
					logger.info("### [LI-CANCELAMENTO - 1] Status LI: " + statusLi);
					item.setStatusLi(statusLi);
					
					cancelLI.addNaoPassivel(item);
				}
			}

			css = "#tblresultadoCancelamentoLI > tbody > tr";		
			elements = webElement.getElementsByAttribute(document, css);

			// The cancellation runs only when this result table has rows; otherwise the response
			// carries just the not-eligible list.
			if (!elements.isEmpty()) {
				try {
					logger.debug("### [LI-CANCELAMENTO - 1] Executando cancelamento da LI " + numeroLI);
					responseLI = doCancelLI(numeroLI);
				} catch (Exception ex) {
					logger.error("### [LI-CANCELAMENTO - 1] Falha ao cancelar a LI " + numeroLI);
					logger.error(ex);
					// Unlike the per-licence lookups, a failed cancellation aborts the whole call.
					throw new TrSwSiscomexImpContentError(ex,
							"Erro ao cancelar LI!", "TR0003");
				}

				document = responseLI.getBody().getResponseDocument();
				
				// Starts at index 1, so the first row of the table is skipped; licence number and
				// message come from the second and third cells.
				for (int i=1; i<elements.size(); i++) {
					Element e = elements.get(i);
					Elements tds = e.select("td");

					String numberLiAprovado = webElement.getValueByIndex(document, tds, 1);
					String message = webElement.getValueByIndex(document, tds, 2);
					numberLiAprovado = util.removeFormatting(numberLiAprovado);

					TrSwSiscomexImpResponseCancelLIItem item = new TrSwSiscomexImpResponseCancelLIItem();
					item.setNumberLi(numberLiAprovado);
					item.setMensagem(message);
					
					String statusLi = null;
					TrSwSiscomexImpResponseLicencaImportacao responseLicencaImportacao;
					try {
						logger.debug("### [LI-CANCELAMENTO - 2] Executando consulta da LI " + numberLiAprovado);
						responseLI = getLI(numberLiAprovado);
						responseLicencaImportacao = (TrSwSiscomexImpResponseLicencaImportacao) responseLI.getBody().getStrucuteredResponse();
						statusLi = responseLicencaImportacao.getStatusLi();
					} catch (Exception ex) {
						logger.error("### [LI-CANCELAMENTO - 2] Falha ao consultar a LI " + numberLiAprovado);
						logger.error(ex);
					}
					logger.info("### [LI-CANCELAMENTO - 2] Status LI: " + statusLi);
					item.setStatusLi(statusLi);

					cancelLI.addCanceladas(item);
				}
			}

			try{
				responseAllCommons.getBody().setStrucuteredResponse(cancelLI);
			} catch (TrSwCrawlerSystemException e) {
				throw new TrSwSiscomexImpContentError(e,
						"Erro ao carregar a classe na resposta padrão", "TR0003");
			}
			return responseAllCommons;
		}

		TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
		trSwContentError.setWebResponse(responseAllCommons);
		trSwContentError.setMensagemReduzida("Falha ao cancelar LI");
		trSwContentError.setCodigoErro("");

		throw trSwContentError;
	}

	/**
	 * Fetches several DIs in one crawler call, passing the whole list as the xml list parameter,
	 * and returns the raw response.
	 */
	public TrSwCommonsWebResponse getDIsLote(List<String> dIs)
			throws TrSwGovernmentCommonsException {

		// Checked before authentication, so a null list fails without any network access.
		Objects.requireNonNull(dIs,
				"A lista de ids deve ser diferente de nula");

		autentica();

		String method = "get-di-lote";

		logger.debug("Obtendo XML das DIs: " + dIs);
		crawler.setListParam("xml", dIs);

		TrSwCommonsWebResponse responseAllCommons = null;
		try {
			responseAllCommons = crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e,
					"Erro ao chamar crawler para consultar DI!", "TR0003");
		}

		if (responseAllCommons.getStatus() == 200) {

			Document document = responseAllCommons.getBody()
					.getResponseDocument();
			
			logger.debug(responseAllCommons.getBody().getResponseString());

			// Same content rule as getDI: more than the 4 elements of an empty jsoup page.
			if (document != null && document.getAllElements().size() > 4)
				return responseAllCommons;

			TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError(
					"Acesso a página - Não foi possível recuperar o conteúdo das Declarações de Importação.");
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao consultar DIs");
			trSwContentError.setCodigoErro("");

			throw trSwContentError;
		}

		TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
		trSwContentError.setWebResponse(responseAllCommons);
		trSwContentError.setMensagemReduzida("Falha ao consultar DI");
		trSwContentError.setCodigoErro("");

		throw trSwContentError;
	}

	public TrSwSiscomexImpAutentica getAutentica() {
		return autentica;
	}

	/**
	 * An injected instance that reports itself authenticated makes autentica() skip the login,
	 * though the crawler is still built on the next query if absent.
	 */
	public void setAutentica(TrSwSiscomexImpAutentica autentica) {
		this.autentica = autentica;
	}

}

/*
 * Drives a web crawler through the Siscomex import pages to query and cancel import documents, and
 * turns selected pages into structured response objects. Each public query first calls
 * autentica(), which builds one TrSwCrawler per service instance from classpath configuration and
 * logs in again only when the stored session is missing or no longer authenticated. A query then
 * sets the named crawler parameter and runs a named crawler method. It checks for HTTP 200 and
 * either returns the raw response or attaches a parsed object via setStrucuteredResponse. The
 * crawler and its parameters are shared by all methods, so each call sets its own parameter right
 * before running.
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
	 * Created lazily by autentica() and reused by every later query, so its parameters and session
	 * carry over between calls.
	 */
	private TrSwCrawler crawler;

	/**
	 * Current login session; autentica() skips logging in while this is non-null and reports
	 * itself authenticated, and resets it to null when login fails.
	 */
	private TrSwSiscomexImpAutentica autentica;

	/**
	 * Passed to the crawler once, when autentica() first builds it.
	 */
	private String webOptions;

	/**
	 * Optional certificate; applied to the crawler only when non-empty, otherwise the crawler's
	 * own choice stands.
	 */
	private String utilizarEsteCertificado;

	/**
	 * Environment configuration text read from the classpath on first authentication and handed to
	 * the crawler constructor.
	 */
	private String enviromentIni;

	/**
	 * Classpath stream for the general crawler configuration, loaded together with configUrl just
	 * before the crawler is built.
	 */
	private InputStream configIni;

	private InputStream configUrl;

	/**
	 * Shared helpers for reading values out of jsoup documents and for cleaning extracted text.
	 */
	private TrSwSiscomexImpWebElement webElement = TrSwSiscomexImpWebElement.getInstance();
	private TrSwSiscomexImpUtil util = TrSwSiscomexImpUtil.getInstance(true);

	private static Logger logger = LogManager.getLogger(TrSwSiscomexImpService.class);

	public TrSwSiscomexImpService(String webOptions) {
		this.webOptions = webOptions;
	}

	/**
	 * Same as the single-argument constructor, but also stores a certificate that autentica()
	 * applies on first use.
	 */
	public TrSwSiscomexImpService(String webOptions, String certificado) {
		this.webOptions = webOptions;
		this.utilizarEsteCertificado = certificado;
	}

	/**
	 * Valid only after a query has run autentica(); before that the crawler is still null and this
	 * call fails with a NullPointerException.
	 */
	public String getCertificateUsedInLogin() {
		return crawler.getCertificate();
	}

	/**
	 * Opens the two classpath resources as streams; getResourceAsStream returns null rather than
	 * throwing when a resource is absent.
	 */
	private void loadPathConfigs() throws IOException {
		this.configIni = getClass().getClassLoader().getResourceAsStream("WebNavigation-SiscomexImportacao-Config.ini");
		this.configUrl = getClass().getClassLoader()
				.getResourceAsStream("WebNavigation-SiscomexImportacao-Url.ini");
	}

	/**
	 * Builds the crawler only on the first call, then ensures a live login. Errors from each stage
	 * are rethrown as content errors with code TR0001.
	 */
	private void autentica() throws TrSwGovernmentCommonsException {
		if (crawler == null) {
			// seta a configuracao da URL
			try {
				this.loadPathConfigs();
			} catch (IOException e1) {
				throw new TrSwSiscomexImpContentError(e1, "Erro ao buscar configurações!", "TR0001");
			}

			// seta a configuracao geral do ambiente do serviço
			try {
				this.enviromentIni = TrSwGovernmentCommonsUtil
						.getFileConfig("WebNavigation-SiscomexImportacao-Enviroment.ini");
				logger.debug("Enviroment.ini utilizado: "+this.enviromentIni);
			} catch (TrSwSiscomexImpContentError e) {
				throw new TrSwSiscomexImpContentError(e, "Erro ao setar configurações de Enviroment no Crawler", "TR0001");
			}

			try {
				// Environment text, URL config and general config must all be loaded before this
				// point because the constructor consumes them.
				this.crawler = new TrSwCrawler(this.enviromentIni, this.configUrl, this.configIni);
				this.crawler.setWebOptions(this.webOptions);

				// usa o certificado especifico, se informado
				logger.debug("## Verificando se deve utilizar algum certificado especifico");
				// StringUtils.isNoneEmpty with a single argument is true only for a non-null,
				// non-empty string, so null or "" keeps the crawler's default certificate.
				if (StringUtils.isNoneEmpty(this.utilizarEsteCertificado)) {
					this.crawler.setCertificate(this.utilizarEsteCertificado);
				}

				logger.debug("Crawler inicializado");

			} catch (EnvironmentConfigurationException e) {
				throw new TrSwSiscomexImpContentError(e, "Erro ao setar configurações no Crawler", "TR0001");
			}

		}

		// nao refaz o login se a autenticacao ainda estiver ativa
		if (this.autentica != null && this.autentica.isAutenticado()) {
			return;
		}

		try {
			// A fresh authenticator is created for each login; clearing the field on failure makes
			// the next query retry the login instead of reusing a broken session.
			this.autentica = new TrSwSiscomexImpAutentica();
			this.autentica.autenticarCertificado(this.crawler);

		} catch (TrSwSiscomexImpContentError e) {
			this.autentica = null;
			throw new TrSwSiscomexImpContentError(e, "Erro ao realizar autenticação", "TR0001", TrSwSeverityType.ERROR);
		}

	}

	/**
	 * Runs the "get-di" crawler method with NUM_DI. It returns the raw response when the page
	 * looks populated, and throws otherwise.
	 */
	public TrSwCommonsWebResponse getDI(String numeroDI) throws TrSwGovernmentCommonsException {
		// autentica
		this.autentica();

		// executa a consulta
		String method = "get-di";
		this.crawler.setParam("NUM_DI", numeroDI);
		TrSwCommonsWebResponse responseAllCommons = null;
		try {
			responseAllCommons = this.crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e, "Erro ao chamar crawler para consultar DI!", "TR0003");
		}

		// verifica se a requisicao foi OK
		if (responseAllCommons.getStatus() != 200) {
			TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao consultar DI");
			trSwContentError.setCodigoErro("");
			throw trSwContentError;
		}

		Document document = responseAllCommons.getBody().getResponseDocument();
		// More than four elements is the content test. jsoup counts the document node itself, so
		// an empty page parsed to html, head and body has exactly 4 elements and is rejected.
		if (document != null && document.getAllElements().size() > 4) {
			return responseAllCommons;
		}

		// Nesse caso é possivel que mesmo tendo realizado a autenticação, ainda assim
		// naum tenha conseguido acessar a página? (checar um texto do body) inspecionar
		// como o Crawler, cookies, session etc!
		TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError(
				"Acesso a página - Não foi possível recuperar o conteúdo da Declaração de Importação.");
		trSwContentError.setWebResponse(responseAllCommons);
		trSwContentError.setMensagemReduzida("Falha ao consultar DI");
		trSwContentError.setCodigoErro("");
		throw trSwContentError;

	}

	/**
	 * Runs "get-di-diagnostic" with NUM_TRANSMISSAO. It stores the text of the first cell that
	 * matches the diagnostic selector as the status of a TrSwSiscomexImpResponseDIDiagnostic.
	 */
	public TrSwCommonsWebResponse getDIDiagnostic(String nrTransmissao) throws TrSwGovernmentCommonsException {
		// autentica
		this.autentica();

		// executa a consulta
		String method = "get-di-diagnostic";
		this.crawler.setParam("NUM_TRANSMISSAO", nrTransmissao);
		TrSwCommonsWebResponse responseAllCommons = null;
		try {
			responseAllCommons = this.crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e, "Erro ao chamar crawler para consultar diagnostico da DI!",
					"TR0003");
		}

		// verifica se a requisicao foi OK
		if (responseAllCommons.getStatus() != 200) {
			TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao consultar diagnostico da DI");
			trSwContentError.setCodigoErro("");
			throw trSwContentError;
		}

		// Targets the third cell of each row in the seventh child table under the
		// registrarDiagnostico element; any match counts as success.
		final String cssQuerySingleError = "#registrarDiagnostico > table:nth-child(7) > tbody > tr > td:nth-child(3)";
		Elements el = responseAllCommons.getBody().getResponseDocument().select(cssQuerySingleError);
		// When nothing matches, the page is treated as unreadable and the localized parse-error
		// message is thrown with the raw response attached.
		if (el.size() > 0) {
			TrSwSiscomexImpResponseDIDiagnostic responseDIDiagnostic = new TrSwSiscomexImpResponseDIDiagnostic();
			responseDIDiagnostic.setStatus(el.get(0).text());
			try {
				responseAllCommons.getBody().setStrucuteredResponse(responseDIDiagnostic);
				return responseAllCommons;
			} catch (TrSwCrawlerSystemException e) {
				throw new TrSwSiscomexImpContentError(e, "Erro ao carregar a classe na resposta padrão", "TR0003");
			}
		}

		// Nesse caso é possivel que mesmo tendo realizado a autenticação, ainda assim
		// naum tenha conseguido acessar a página? (checar um texto do body) inspecionar
		// como o Crawler, cookies, session etc!
		String error = I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_CONSULT_DIAGNOSIS_PARSE_ERROR);
		// The raw response travels inside the error so callers can inspect what the page actually
		// returned.
		TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError(error);
		trSwContentError.setWebResponse(responseAllCommons);
		trSwContentError.setMensagemReduzida("Falha ao consultar diagnostico da DI");
		trSwContentError.setCodigoErro("");
		throw trSwContentError;

	}

	/**
	 * Runs "get-dsi" with NUM_DSI and builds a TrSwSiscomexImpResponseDesembaraco from two page
	 * tables. The first gives the situation text and date, the second gives the customs unit.
	 */
	public TrSwCommonsWebResponse getDSI(String numeroDSI) throws TrSwGovernmentCommonsException {
		// autentica
		this.autentica();

		// executa a consulta
		String method = "get-dsi";
		this.crawler.setParam("NUM_DSI", numeroDSI);
		TrSwCommonsWebResponse responseAllCommons = null;
		try {
			responseAllCommons = this.crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e, "Erro ao chamar crawler para consultar DSI!", "TR0003");
		}

		// verifica se a requisicao for OK
		if (responseAllCommons.getStatus() != 200) {
			TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao consultar DSI");
			trSwContentError.setCodigoErro("");
			throw trSwContentError;
		}

		TrSwSiscomexImpResponseDesembaraco trSwSiscomexImpResponseDesembaraco = new TrSwSiscomexImpResponseDesembaraco();
		// A local helper obtained with getInstance(false) shadows the field built with true, and
		// is used only for the date extraction below.
		TrSwSiscomexImpUtil util = TrSwSiscomexImpUtil.getInstance(false);
		Document document = responseAllCommons.getBody().getResponseDocument();

		// Collects the "resposta" cells of the situation table; index 0 holds the situation text
		// and index 1 holds the text that contains its date.
		Elements elements = this.webElement
				.getElementByAttribute(document, "idTableSituacaoEntregaCarga")
				.getElementsByAttributeValue("class", "resposta");
		String situation = this.webElement
				.getValueByIndex(document, elements, 0);
		// The whole situation text is mapped to a code; when no enum entry matches, the original
		// text itself becomes the status.
		String situationStatus = getCodeStatusDispatchDsi(
				this.webElement.getValueByIndex(document, elements, 0));
		String situationDate = this.webElement
				.getValueByIndex(document, elements, 1);
		// Matches one- or two-digit day and month plus a four-digit year, for example both
		// 5/3/2021 and 05/03/2021.
		String regex = "\\d{1,2}/\\d{1,2}/\\d{4}";
		int length = 10;
		situationDate = util.getValueInString(situationDate, regex, length);

		elements = this.webElement
				.getElementByAttribute(document, "idTableDadosDespacho").getElementsByAttributeValue("class",
						"resposta");
		String urf = this.webElement
				.getValueByIndex(document, elements, 0);

		String text = null;

		// For a situation like "X - Liberada", splitting on "-" gives two parts, so the
		// description becomes "Liberada"; text without a dash leaves the description null.
		if (situation != null && situation.split("-").length >= 2) {
			text = situation.split("-")[1].trim();
		}

		trSwSiscomexImpResponseDesembaraco.setDescricaoSituacao(text);
		trSwSiscomexImpResponseDesembaraco.setStatusSituacao(situationStatus);
		trSwSiscomexImpResponseDesembaraco.setSituacaoData(situationDate);

		// Keeps only the part before the first dash, so "0817600 - PORTO" stores "0817600".
		if (urf != null) {
			text = urf.split("-")[0].trim();
		}

		trSwSiscomexImpResponseDesembaraco.setUrf(text);

		// Wrapping failures here uses TrSwGovernmentCommonsException with ERROR severity rather
		// than the content-error type used elsewhere.
		try {
			responseAllCommons.getBody().setStrucuteredResponse(trSwSiscomexImpResponseDesembaraco);
		} catch (TrSwCrawlerSystemException e) {
			e.printStackTrace();
			throw new TrSwGovernmentCommonsException(e, "Erro ao setar o objeto estruturado de resposta!", "",
					TrSwSeverityType.ERROR);
		}

		return responseAllCommons;
	}

	/**
	 * Returns the code of the first status-enum entry whose text equals the input ignoring case,
	 * otherwise the input unchanged. A null input matches nothing and returns null.
	 */
	public String getCodeStatusDispatchDsi(String status) {
		TrSwSiscomexImpEnumStatusDispatchDsi[] s = TrSwSiscomexImpEnumStatusDispatchDsi.values();
		for (TrSwSiscomexImpEnumStatusDispatchDsi enumStatusDispatchDsi : s) {
			if (enumStatusDispatchDsi.getStatus().equalsIgnoreCase(status)) {
				status = enumStatusDispatchDsi.getCode();
				break;
			}
		}

		return status;
	}

	/**
	 * Runs "get-li" with NUM_LI, retrying while the page reports script errors, then parses the
	 * page with ParserLicencaImportacao into the structured response.
	 */
	public TrSwCommonsWebResponse getLI(String numeroLI) throws TrSwGovernmentCommonsException {

		// autentica
		this.autentica();

		// executa a consulta
		String method = "get-li";

		this.crawler.setParam("NUM_LI", numeroLI);
		TrSwCommonsWebResponse responseAllCommons = null;

		// Retry budget: the counter is raised only after a failed attempt, so up to six runs are
		// made with five 3-second waits before the sixth failure throws.
		int tentativas = 0;
		int maxTentativas = 5;
		Document document;
		while (true) {
			try {
				responseAllCommons = this.crawler.run(method);
			} catch (TrSwCrawlerSystemException e) {
				logger.error(e);
				throw new TrSwSiscomexImpContentError(e, "Erro ao chamar crawler para consultar LI!", "TR0003");
			}

			// verifica se a requisicao for OK
			if (responseAllCommons.getStatus() != 200) {
				TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Falha ao consultar LI");
				trSwContentError.setCodigoErro("");
				throw trSwContentError;
			}

			// Assigned on every pass; the loop exits only through break once the document holds LI
			// data, so it is set when parsing starts.
			document = responseAllCommons.getBody().getResponseDocument();

			// Verifica se realmente obteve o documento com os dados da LI
			String hiddenLi = this.webElement
					.getValueByAttribute(document, "value", "numeroLI");
			// A non-empty hidden numeroLI field is the sign that the real LI page came back; any
			// other page continues to the error handling below.
			if (!StringUtils.isEmpty(hiddenLi)) {
				break;
			}

			// Only pages containing "errors.push(" are retried, and each is treated as the
			// minimum-interval error. Any other page without LI data fails at once.
			if (responseAllCommons.getBody().getResponseString().contains("errors.push(")) {
				// a pagina retornou erros; tenta novamente ate o limite de tentativas
				String msgErro = "Intervalo mínimo entre execuções desta funcionalidade pelo mesmo usuário violado. Tente novamente em alguns segundos.";

				if (tentativas < maxTentativas) {
					tentativas++;
					logger.info("### Falha ao consultar a LI " + numeroLI + ". Tentativa " + tentativas
							+ " ... aguardando 3 segundos ...");
					logger.info("### Erro: " + msgErro);
					try {
						// Waits between attempts so the same user does not run the query again too
						// soon.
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
				TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError(
						"Não foi possível realizar a busca da LI " + numeroLI + ".");
				trSwContentError.setWebResponse(responseAllCommons);
				trSwContentError.setMensagemReduzida("Não foi possível realizar a busca da LI");
				trSwContentError.setCodigoErro("");
				throw trSwContentError;
			}
		}

		TrSwSiscomexImpResponseLicencaImportacao licencaImportacao = null;
		try {
			// Any exception from parsing, checked or not, is wrapped with code TR0003.
			ParserLicencaImportacao parserLicencaImportacao = new ParserLicencaImportacao(document);
			licencaImportacao = parserLicencaImportacao.getResponseLicencaImportacao();
		} catch (Exception e) {
			throw new TrSwSiscomexImpContentError(e, "Erro ao realizar o parsing do LI", "TR0003");
		}
		try {
			responseAllCommons.getBody().setStrucuteredResponse(licencaImportacao);
		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwSiscomexImpContentError(e, "Erro ao carregar a classe na resposta padrão", "TR0003");
		}
		return responseAllCommons;
	}

	/**
	 * Runs "do-cancel-li" with NUM_LI and returns the raw page without parsing it; cancelLI calls
	 * it only after the filter step finds cancellable rows.
	 */
	public TrSwCommonsWebResponse doCancelLI(String numeroLI) throws TrSwGovernmentCommonsException {
		// autentica
		this.autentica();

		logger.debug("Executando o cancelamento da LI " + numeroLI);

		// executa a consulta
		String method = "do-cancel-li";
		this.crawler.setParam("NUM_LI", numeroLI);
		TrSwCommonsWebResponse responseAllCommons = null;
		try {
			responseAllCommons = this.crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e, "Erro ao chamar crawler para cancelar LI!", "TR0003");
		}

		// verifica se a requisicao for OK
		if (responseAllCommons.getStatus() != 200) {
			TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao cancelar LI");
			trSwContentError.setCodigoErro("");
			throw trSwContentError;
		}

		return responseAllCommons;
	}

	/**
	 * Runs "filter-cancel-li", then gathers two lists: LIs that cannot be cancelled, and LIs from
	 * the result table, after triggering the actual cancellation. For every listed LI it looks up
	 * the official status with getLI. Lookup failures are logged and leave that status null
	 * instead of aborting.
	 */
	public TrSwCommonsWebResponse cancelLI(String numeroLI) throws TrSwGovernmentCommonsException {
		// autentica
		this.autentica();

		logger.debug("Executando o cancelamento da LI " + numeroLI);

		// executa a consulta
		String method = "filter-cancel-li";
		this.crawler.setParam("NUM_LI", numeroLI);
		TrSwCommonsWebResponse responseAllCommons = null;
		TrSwCommonsWebResponse responseLI = null;
		try {
			responseAllCommons = this.crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e, "Erro ao chamar crawler para cancelar LI!", "TR0003");
		}

		// verifica se a requisicao for OK
		if (responseAllCommons.getStatus() != 200) {
			TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao cancelar LI");
			trSwContentError.setCodigoErro("");
			throw trSwContentError;
		}

		TrSwSiscomexImpResponseCancelLI cancelLI = new TrSwSiscomexImpResponseCancelLI();
		Document document = responseAllCommons.getBody().getResponseDocument();

		// 1. Itens q não podem ser cancelados
		Elements elements = this.webElement
				.getElementsByAttribute(document, "#tabelaNaoPassivel > tbody > tr");

		if (!elements.isEmpty()) {
			for (int i = 0; i < elements.size(); i++) {
				Element e = elements.get(i);
				Elements tds = e.select("td"); // pegar os tds internos

				String numberLiNaoAprovado = this.webElement
						.getValueByIndex(document, tds, 0);
				numberLiNaoAprovado = util.removeFormatting(numberLiNaoAprovado);
				String message = this.webElement
						.getValueByIndex(document, tds, 1);

				TrSwSiscomexImpResponseCancelLIItem item = new TrSwSiscomexImpResponseCancelLIItem();
				item.setNumberLi(numberLiNaoAprovado);
				item.setMensagem(message);

				String statusLi = null;
				TrSwSiscomexImpResponseLicencaImportacao responseLicencaImportacao = null;

				// obter o status oficial da li
				try {
					logger.debug("### [LI-CANCELAMENTO - 1] Executando consulta da LI " + numberLiNaoAprovado);
					// getLI overwrites the shared NUM_LI parameter; doCancelLI sets it back to
					// numeroLI before the cancellation runs.
					responseLI = this.getLI(numberLiNaoAprovado);
					responseLicencaImportacao = (TrSwSiscomexImpResponseLicencaImportacao) responseLI
							.getBody().getStrucuteredResponse();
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

		// 2. Buscar as linhas <tr> da tabela de resultado do cancelamento
		elements = this.webElement
				.getElementsByAttribute(document, "#tblresultadoCancelamentoLI > tbody > tr");

		// The cancellation is triggered once for the requested number when the result table has
		// any rows. A failure is only logged, and the filter-page document is kept.
		if (!elements.isEmpty()) {
			responseLI = null;
			try {
				logger.debug("### [LI-CANCELAMENTO - 1] Executando cancelamento da LI " + numeroLI);
				responseLI = doCancelLI(numeroLI);
			} catch (Exception ex) {
				// loga o erro, impedindo que ele comprometa todo o script
				logger.error("### [LI-CANCELAMENTO - 1] Falha ao cancelar a LI " + numeroLI);
				logger.error(ex);
			}
			if (responseLI != null) {
				document = responseLI.getBody().getResponseDocument();
			}

			// iterar apenas a partir da 2 linha da tabela pois a primeira eh o label da
			// coluna
			for (int i = 1; i < elements.size(); i++) {
				Element e = elements.get(i);
				Elements tds = e.select("td"); // pegar os tds internos

				String numberLiAprovado = this.webElement
						.getValueByIndex(document, tds, 1);
				String message = this.webElement
						.getValueByIndex(document, tds, 2);
				numberLiAprovado = util.removeFormatting(numberLiAprovado);

				TrSwSiscomexImpResponseCancelLIItem item = new TrSwSiscomexImpResponseCancelLIItem();
				item.setNumberLi(numberLiAprovado);
				item.setMensagem(message);

				String statusLi = null;
				TrSwSiscomexImpResponseLicencaImportacao responseLicencaImportacao = null;

				// obter o status oficial da li
				try {
					logger.debug("### [LI-CANCELAMENTO - 2] Executando consulta da LI " + numberLiAprovado);
					responseLI = this.getLI(numberLiAprovado);
					responseLicencaImportacao = (TrSwSiscomexImpResponseLicencaImportacao) responseLI
							.getBody().getStrucuteredResponse();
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

		// The structured result is attached to the filter-page response, which is what the caller
		// receives, not the cancellation page.
		try {
			responseAllCommons.getBody().setStrucuteredResponse(cancelLI);
		} catch (TrSwCrawlerSystemException e) {
			throw new TrSwSiscomexImpContentError(e, "Erro ao carregar a classe na resposta padrão", "TR0003");
		}

		return responseAllCommons;
	}

	/**
	 * Fetches several DIs in one "get-di-lote" run by passing the whole list as the "xml" list
	 * parameter. It rejects a null list before authenticating.
	 */
	public TrSwCommonsWebResponse getDIsLote(List<String> dIs) throws TrSwGovernmentCommonsException {
		Objects.requireNonNull(dIs, "A lista de ids deve ser diferente de nula");
		// autentica
		this.autentica();

		// executa a consulta
		String method = "get-di-lote";

		logger.debug("Obtendo XML das DIs: " + dIs);
		this.crawler.setListParam("xml", dIs);
		TrSwCommonsWebResponse responseAllCommons = null;
		try {
			responseAllCommons = this.crawler.run(method);
		} catch (TrSwCrawlerSystemException e) {
			logger.error(e);
			throw new TrSwSiscomexImpContentError(e, "Erro ao chamar crawler para consultar DI!", "TR0003");
		}

		// verifica se a requisicao foi Ok
		if (responseAllCommons.getStatus() != 200) {
			TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError();
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao consultar DI");
			trSwContentError.setCodigoErro("");
			throw trSwContentError;
		}

		Document document = responseAllCommons.getBody().getResponseDocument();
		// Logs the full response body at debug level, which can be large for big batches.
		logger.debug(responseAllCommons.getBody().getResponseString());
		// Uses the same populated-page test as getDI: more than four elements, so a bare html,
		// head and body page fails.
		if (document != null && document.getAllElements().size() > 4) {
			return responseAllCommons;
		}

		// Nesse caso é possivel que mesmo tendo realizado a autenticação, ainda assim
		// NÃO tenha conseguido acessar a página? (checar um texto do body) inspecionar
		// como o Crawler, cookies, session etc!
		TrSwSiscomexImpContentError trSwContentError = new TrSwSiscomexImpContentError(
				"Acesso a página - Não foi possível recuperar o conteúdo das Declarações de Importação.");
		trSwContentError.setWebResponse(responseAllCommons);
		trSwContentError.setMensagemReduzida("Falha ao consultar DIs");
		trSwContentError.setCodigoErro("");
		throw trSwContentError;
	}

	/**
	 * Exposes the current login session, which may be null before the first query or after a
	 * failed login.
	 */
	public TrSwSiscomexImpAutentica getAutentica() {
		return autentica;
	}

	/**
	 * Injecting a session that reports itself authenticated makes autentica() skip the login;
	 * passing null forces a new login on the next query.
	 */
	public void setAutentica(TrSwSiscomexImpAutentica autentica) {
		this.autentica = autentica;
	}

}

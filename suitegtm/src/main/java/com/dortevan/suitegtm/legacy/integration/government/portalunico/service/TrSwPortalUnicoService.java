/*
 * Sends requests to the Portal Unico and turns its answers into a TrSwCommonsWebResponse or a
 * TrSwPortalUnicoContentError. Every public method first calls autentica(), which builds the
 * shared crawler and logs in only when there is no valid session yet. It then puts its inputs on
 * that crawler as named parameters and calls run with an operation name, often with a list of
 * candidate response classes. Afterwards the method reads back the structured body and checks its
 * exact class and the HTTP status. Any non-200 status, or a body of an error class, is thrown as
 * TrSwPortalUnicoContentError. That error carries the whole web response, a short message and, in
 * most branches, an error code.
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
import com.dortevan.suitegtm.legacy.integration.government.portalunico.xml.TrSwPortalUnicoXmlRetornoMensagem;
import com.dortevan.suitegtm.legacy.integration.government.utils.TrSwGovernmentCommonsUtil;
import com.dortevan.suitegtm.legacy.integration.government.utils.exception.TrSwGovernmentCommonsException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Service responsavel pela integração com o portal unico.
 *
 */
public class TrSwPortalUnicoService {

    /**
     * Shared crawler, null until the first autentica() call completes its build step, and replaced
     * by a new instance each time autentica() runs a full login. Every public method writes its
     * parameters on this same object before calling run, so the values stay on it until the next
     * authentication replaces it.
     */
    TrSwCrawler crawler;
    /**
     * Holds the current login session. When it is non-null and isAutenticado() returns true,
     * autentica() returns at once and reuses the existing crawler. It is set back to null when a
     * login attempt fails, so the next call tries again from the start.
     */
    TrSwPortalUnicoAutentica autentica;
    /**
     * Passed without change to setWebOptions on each crawler that autentica() builds, so changing
     * it affects only crawlers built after the change.
     */
    String webOptions;

    /**
     * Holds the value that getFileConfig returns for the environment ini name. It is reloaded on
     * each full authentication and passed as the first argument of the TrSwCrawler constructor.
     */
    private String enviromentIni;
    /**
     * Classpath streams opened by loadPathConfigs on each full authentication. autentica() hands
     * them to the TrSwCrawler constructor right after opening them and does nothing else with
     * them.
     */
    private InputStream inputConfigIni;
    private InputStream inputConfigUrl;

    /**
     * Profile passed to TrSwPortalUnicoAutentica on every login attempt. It is set only by the
     * constructors and cannot be changed afterwards.
     */
    private TrSwPortalUnicoPerfilEnum perfil;

    private static Logger logger = Logger.getLogger(TrSwPortalUnicoService.class);

    /**
     * Método construtor default da classe.
     *
     * @param webOptions Opção de webNavigation
     */
    public TrSwPortalUnicoService(String webOptions) {
        this.webOptions = webOptions;
        // With no profile given, the service logs in with DEPOSIT. Use the two-argument
        // constructor to choose any other profile.
        this.perfil = TrSwPortalUnicoPerfilEnum.DEPOSIT;
    }

    /**
     * Método construtor concreto da classe.
     *
     * @param webOptions  Opção de webNavigation
     * @param perfil Perfil para autenticação no portal unico
     */
    public TrSwPortalUnicoService(String webOptions,
            TrSwPortalUnicoPerfilEnum perfil) {
        this.webOptions = webOptions;
        // The profile is stored as given, null included. It is used only at the first
        // authentication, when it is passed to TrSwPortalUnicoAutentica.
        this.perfil = perfil;
    }

    /**
     * Método responsável por setar o caminho dos arquivos de configuração do WebNavigation
     *
     * throws IOException Erro lançado quando não é possível obter o arquivo
     */
    private void loadPathConfigs() throws IOException {

        // ClassLoader.getResourceAsStream looks up names from the classpath root and returns null,
        // not an exception, when the resource is absent. A missing file therefore reaches the
        // crawler constructor as a null stream rather than failing here.
        inputConfigIni = getClass().getClassLoader().
                getResourceAsStream("WebNavigation-PortalUnico-Config.ini");
        inputConfigUrl = getClass().getClassLoader().
                getResourceAsStream("WebNavigation-PortalUnico-Url.ini");

    }

    /**
     * Método responsavel por montar realiar a autenticação no portal
     * único indepedente de qual for a operação.
     *
     * throws TrSwGovernmentCommonsException
     */
    private void autentica() throws
            TrSwGovernmentCommonsException {

        // Short-circuits repeated calls: once a session reports itself authenticated, no files are
        // reread and no new crawler or login is made. This is what lets each public method call
        // autentica() at its start without the cost of a full login every time.
        if (autentica != null && autentica.isAutenticado()) {
            return;
        }

        logger.debug("Iniciando processo de autenticação no Portal Unico");

        try {
            // Config loading must happen before the crawler is built, because the two streams it
            // opens are constructor arguments. An IOException here is reported as TR0002.
            loadPathConfigs();
        } catch (IOException e) {
            throw new TrSwPortalUnicoContentError(e, "Erro ao buscar configurações!", "TR0002");
        }

        try {
            // Reads the environment setting through the shared government utility. A
            // TrSwPortalUnicoContentError from it propagates unchanged, without wrapping or an
            // extra error code.
            enviromentIni = TrSwGovernmentCommonsUtil.getFileConfig("WebNavigation-PortalUnico-Enviroment.ini");
        } catch (TrSwPortalUnicoContentError e) {
            throw e;
        }

        try {
            // Builds a fresh crawler from the environment value and both config streams, then
            // applies the web options. This must come before any setParam call, because the public
            // methods dereference crawler right after autentica(). A configuration problem becomes
            // TR0003.
            crawler = new TrSwCrawler(enviromentIni,
                    inputConfigUrl,
                    inputConfigIni);
            crawler.setWebOptions(webOptions);
        } catch (EnvironmentConfigurationException e) {
            throw new TrSwPortalUnicoContentError(e, "Erro ao setar configurações no Crawler", "TR0003");
        }

        logger.debug("Autenticando no Portal Unico");

        try {
            // A new authenticator is made for every full login attempt, using the profile chosen
            // at construction.
            autentica = new TrSwPortalUnicoAutentica(this.perfil);

            // Login runs through the crawler that was just built, so the session is tied to the
            // same object that later operations use.
            autentica.autenticar(crawler);

            // The token and CSRF token are read from the authenticator only after autenticar has
            // succeeded. They are stored as crawler parameters under the names held by
            // TrSwPortalUnicoHeadersAutentica, so these calls must stay after the login call.
            crawler.setParam(TrSwPortalUnicoHeadersAutentica.TOKEN.getValor(),
                    autentica.getToken());

            crawler.setParam(TrSwPortalUnicoHeadersAutentica.X_CSRF_TOKEN.getValor(),
                    autentica.getCsrfToken());
        } catch (TrSwPortalUnicoContentError e) {
            // Clearing the session makes the next public call run the whole sequence again instead
            // of reusing a half-built login. The crawler field, however, already points to the new
            // instance built above. The failure is rethrown as TR0004 with ERROR severity.
            autentica = null;
            throw new TrSwPortalUnicoContentError(e,
                    "Erro ao realizar autenticação",
                    "TR0004",
                    TrSwSeverityType.ERROR);
        }

    }

    /**
     * Método responsável pela tag de NFE do Portal Unico.
     *
     * @param pathXML Payload do envio da NFE em XML.
     * throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse recepcionarPorNFE(String pathXML) throws
            TrSwGovernmentCommonsException {

        // Authentication has to come first: on a new service crawler is still null, and the
        // setParam call below would throw NullPointerException.
        this.autentica();
        String method = "recepcao-nfe";

        // The argument goes under the XML_FILE key exactly as received. The method does not read
        // or check it, so whether it holds a path or the content is up to the crawler
        // configuration for recepcao-nfe.
        crawler.setParam("XML_FILE", pathXML);

        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwPortaUnicoResponseEnvio responseEnvio = null;
        TrSwPortaUnicoResponseEnvioErro responseEnvioErro = null;
        TrSwCommonsWebResponseStructured responseStructured = null;


        try {

            // The two candidate classes are handed to run, and whichever one ends up as the
            // structured body decides the branch below. Branches compare with Class.equals, so a
            // subclass of either candidate would match none of them and fall through.
            ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
            // The structured body is read right after run, inside the same try block. A
            // TrSwCrawlerSystemException from run is reported as TR0005 with the original
            // exception as its cause.
            responseAllCommons = crawler.run(method, respostaEstruturada);
            responseStructured = responseAllCommons.getBody().getStrucuteredResponse();


        } catch (TrSwCrawlerSystemException ex) {

            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para post por NFE!", "TR0005");

        }

        // For any status other than 200, each of the three branches below throws. Only a 200
        // response can reach the checks and the return further down.
        if (responseAllCommons.getStatus() != 200) {

            if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
                responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
                // On a non-200 status the Envio message is read from the top-level getMensagens(),
                // not from getOperacao(). Only the first message's description and code are used,
                // and any further messages are ignored. An empty message list would make get(0)
                // throw IndexOutOfBoundsException.
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar NFE");
                trSwContentError.setCodigoErro(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getCodigo());
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
                responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
                // In this branch the message text fills both the error description and the error
                // code.
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar NFE");
                trSwContentError.setCodigoErro(responseEnvioErro.getMessage());
                throw trSwContentError;
            } else {
                // When the body matched neither candidate, the error has no description or code,
                // but it still carries the web response so the caller can inspect the status and
                // body.
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar NFE");
                throw trSwContentError;
            }


        }   //Erro caso responda status 200 com código de retorno diferente de CCTR-IN0001 e CCTR-IN0002

        else if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
            responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
            // At status 200 the return code comes from getOperacao().getMensagens(), a different
            // path from the non-200 branch. Example: a first code of CCTR-IN0002 passes and the
            // response is returned. Any other code is thrown with that code and the matching
            // description.
            String codigoRetorno = ((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getOperacao().getMensagens().getMensagem().get(0)).getCodigo();
            if (!codigoRetorno.equals("CCTR-IN0001") && !codigoRetorno.equals("CCTR-IN0002")) {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getOperacao().getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar NFE");
                trSwContentError.setCodigoErro(codigoRetorno);
                throw trSwContentError;
            }
        }

        else if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
            // An EnvioErro body is treated as a failure even with status 200. Here the code comes
            // from getCode(), not from the message text.
            responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha enviar NFE");
            trSwContentError.setCodigoErro(responseEnvioErro.getCode());
            throw trSwContentError;
        }

        // Reached only with status 200 when the Envio return code is CCTR-IN0001 or CCTR-IN0002,
        // or when the structured body is neither Envio nor EnvioErro.
        return responseAllCommons;

    }

    /**
     * Método responsável pela tag de DUE
     *
     * @param pathXML Payload do envio do DUE-RUC em XML.
     * throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse entregaDueRuc(String pathXML) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        // Names the crawler operation for this call. The flow is the same as recepcionarPorNFE,
        // with the same two candidate classes and the same accepted return codes.
        String method = "entrega-due-ruc";

        crawler.setParam("XML_FILE", pathXML);

        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwPortaUnicoResponseEnvio responseEnvio = null;
        TrSwPortaUnicoResponseEnvioErro responseEnvioErro = null;

        TrSwCommonsWebResponseStructured responseStructured = null;


        try {
            ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());

            responseAllCommons = crawler.run(method, respostaEstruturada);
            responseStructured = responseAllCommons.getBody().getStrucuteredResponse();

        } catch (TrSwCrawlerSystemException ex) {

            // Crawler failures for this operation are reported as TR0006.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para post para entrega-due-ruc!", "TR0006");

        }

        if (responseAllCommons.getStatus() != 200) {

            if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
                responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar entrega-due-ruc");
                trSwContentError.setCodigoErro(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getCodigo());
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
                responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar entrega-due-ruc");
                // Unlike the matching branch in recepcionarPorNFE, this non-200 EnvioErro branch
                // takes the error code from getCode().
                trSwContentError.setCodigoErro(responseEnvioErro.getCode());
                throw trSwContentError;
            } else {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar entrega-due-ruc");
                throw trSwContentError;
            }


        }   //Erro caso responda status 200 com código de retorno diferente de CCTR-IN0001 e CCTR-IN0002

        else if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
            responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
            // Example: a 200 response whose first operation message has code CCTR-IN0001 returns
            // normally. Any other code throws with the short message for entrega-due-ruc.
            String codigoRetorno = ((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getOperacao().getMensagens().getMensagem().get(0)).getCodigo();
            if (!codigoRetorno.equals("CCTR-IN0001") && !codigoRetorno.equals("CCTR-IN0002")) {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getOperacao().getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar entrega-due-ruc");
                trSwContentError.setCodigoErro(codigoRetorno);
                throw trSwContentError;
            }

        } else if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
            responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha enviar NFE");
            trSwContentError.setCodigoErro(responseEnvioErro.getCode());
            throw trSwContentError;
        }

        // The caller receives the same web response object run produced, with its structured body
        // still in place.
        return responseAllCommons;

    }

    /**
     * Método responsável pela tag Recepção de Carga DU-E
     *
     * @param pathXML Payload do envio de Recepção de Carga DU-E em XML.
     * throws TrSwGovernmentCommonsException
     */

    public TrSwCommonsWebResponse recepcaoCargaDue(String pathXML) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        // Same request and response flow as the other XML submissions, under the recepcao-due-ruc
        // operation name.
        String method = "recepcao-due-ruc";

        crawler.setParam("XML_FILE", pathXML);

        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwPortaUnicoResponseEnvio responseEnvio = null;
        TrSwPortaUnicoResponseEnvioErro responseEnvioErro = null;

        TrSwCommonsWebResponseStructured responseStructured = null;


        try {

            ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
            responseAllCommons = crawler.run(method, respostaEstruturada);
            responseStructured = responseAllCommons.getBody().getStrucuteredResponse();


        } catch (TrSwCrawlerSystemException ex) {

            // TR0007 is also used by recepcaoCargaTransito and entregaCargaTransito, so this code
            // alone does not show which of the three calls failed.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para post para recepcao-due-ruc!", "TR0007");

        }

        if (responseAllCommons.getStatus() != 200) {

            if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
                responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar recepcao-due-ruc");
                trSwContentError.setCodigoErro(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getCodigo());
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
                responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar recepcao-due-ruc");
                trSwContentError.setCodigoErro(responseEnvioErro.getCode());
                throw trSwContentError;
            } else {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar recepcao-due-ruc");
                throw trSwContentError;
            }


        }   //Erro caso responda status 200 com código de retorno diferente de CCTR-IN0001 e CCTR-IN0002

        else if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
            responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
            String codigoRetorno = ((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getOperacao().getMensagens().getMensagem().get(0)).getCodigo();
            if (!codigoRetorno.equals("CCTR-IN0001") && !codigoRetorno.equals("CCTR-IN0002")) {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getOperacao().getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar recepcao-due-ruc");
                trSwContentError.setCodigoErro(codigoRetorno);
                throw trSwContentError;
            }

        }

        // This check is a separate if, not an else-if, but it is still reached only at status 200,
        // because every non-200 branch throws. A body that passed the Envio code check is never an
        // EnvioErro, so the result matches the chained form used in recepcionarPorNFE.
        if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
            responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha enviar Recepção de Carga DU-E");
            trSwContentError.setCodigoErro(responseEnvioErro.getCode());
            throw trSwContentError;
        }

        // Returned only for a 200 response that is Envio with an accepted code, or a structured
        // type other than the two candidates.
        return responseAllCommons;

    }

    /**
     * Método responsável pela tag Recepcao Carga de Transito do Portal Unico
     *
     * @param pathXML Payload do envio da Recepcao Carga de Transito em XML.
     * throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse recepcaoCargaTransito(String pathXML) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        // Same flow again, under the recepcao-carga-transito operation name and with the same
        // XML_FILE parameter key.
        String method = "recepcao-carga-transito";

        crawler.setParam("XML_FILE", pathXML);

        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwPortaUnicoResponseEnvio responseEnvio = null;
        TrSwPortaUnicoResponseEnvioErro responseEnvioErro = null;

        TrSwCommonsWebResponseStructured responseStructured = null;


        try {

            ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
            responseAllCommons = crawler.run(method, respostaEstruturada);
            responseStructured = responseAllCommons.getBody().getStrucuteredResponse();


        } catch (TrSwCrawlerSystemException ex) {

            // Shares TR0007 with recepcaoCargaDue and entregaCargaTransito.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para post para recepcao-carga-transito!", "TR0007");

        }

        if (responseAllCommons.getStatus() != 200) {

            if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
                responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar entrega-carga-transito");
                trSwContentError.setCodigoErro(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getCodigo());
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
                responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar entrega-carga-transito");
                trSwContentError.setCodigoErro(responseEnvioErro.getCode());
                throw trSwContentError;
            } else {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar entrega-carga-transito");
                throw trSwContentError;
            }


        }   //Erro caso responda status 200 com código de retorno diferente de CCTR-IN0001 e CCTR-IN0002

        else if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
            responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
            // Example: an operation message code of CCTR-IN0002 passes. Any other code stops the
            // call and puts that code on the thrown error.
            String codigoRetorno = ((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getOperacao().getMensagens().getMensagem().get(0)).getCodigo();
            if (!codigoRetorno.equals("CCTR-IN0001") && !codigoRetorno.equals("CCTR-IN0002")) {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getOperacao().getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar entrega-carga-transito");
                trSwContentError.setCodigoErro(codigoRetorno);
                throw trSwContentError;
            }

        }

        // Reached only at status 200. An EnvioErro body here is thrown with the code from
        // getCode().
        if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
            responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha enviar entrega-carga-transito");
            trSwContentError.setCodigoErro(responseEnvioErro.getCode());
            throw trSwContentError;
        }

        // The response reaches the caller unchanged after the checks.
        return responseAllCommons;

    }


    /**
     * Método responsável pela tag Entrega de Carga de Transito do Portal Unico
     *
     * @param pathXML Payload do envio da Entrega Carga de Transito em XML.
     * throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse entregaCargaTransito(String pathXML) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        // Last of the XML submission variants, under the entrega-carga-transito operation name.
        // The parameter key and candidate classes are the same as in the other submissions.
        String method = "entrega-carga-transito";

        crawler.setParam("XML_FILE", pathXML);

        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwPortaUnicoResponseEnvio responseEnvio = null;
        TrSwPortaUnicoResponseEnvioErro responseEnvioErro = null;

        TrSwCommonsWebResponseStructured responseStructured = null;


        try {

            ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
            responseAllCommons = crawler.run(method, respostaEstruturada);
            responseStructured = responseAllCommons.getBody().getStrucuteredResponse();


        } catch (TrSwCrawlerSystemException ex) {

            // Shares TR0007 with the two other cargo operations.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para post para entrega-carga-transito!", "TR0007");

        }

        if (responseAllCommons.getStatus() != 200) {

            if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
                responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar recepcao-carga-transito");
                trSwContentError.setCodigoErro(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getCodigo());
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
                responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar recepcao-carga-transito");
                trSwContentError.setCodigoErro(responseEnvioErro.getCode());
                throw trSwContentError;
            } else {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar recepcao-carga-transito");
                throw trSwContentError;
            }


        }   //Erro caso responda status 200 com código de retorno diferente de CCTR-IN0001 e CCTR-IN0002

        else if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
            responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
            // Only the first message under getOperacao() is inspected. A response with the
            // accepted code in a later message and any other code first would still throw.
            String codigoRetorno = ((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getOperacao().getMensagens().getMensagem().get(0)).getCodigo();
            if (!codigoRetorno.equals("CCTR-IN0001") && !codigoRetorno.equals("CCTR-IN0002")) {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getOperacao().getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha enviar recepcao-carga-transito");
                trSwContentError.setCodigoErro(codigoRetorno);
                throw trSwContentError;
            }

        }

        // Reached only at status 200, because all non-200 branches have already thrown.
        if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
            responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha enviar recepcao-carga-transito");
            trSwContentError.setCodigoErro(responseEnvioErro.getCode());
            throw trSwContentError;
        }

        // Returned when the checks above find no error code or error body.
        return responseAllCommons;

    }

    /**
     * Método responsável pela consulta a DU-E.
     *
     * @param numero numero da DU-E.
     * throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse consultarDue(String numero) throws
            TrSwGovernmentCommonsException {

        //Autentica no Portal Unico
        this.autentica();
        // Query by number: the number goes under the NUMERO key, and the body is expected to be
        // one of three candidate classes, including ConsultaDue.
        String method = "consultar-due";

        crawler.setParam("NUMERO", numero);

        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwPortaUnicoResponseConsultaDue responseEnvio = null;
        TrSwPortaUnicoResponseEnvioErro responseEnvioErro = null;
        TrSwCommonsWebResponseStructured responseStructured = null;
        TrSwPortaUnicoResponseEnvioErroJson responseEnvioErroJson = null;

        try {

            // Candidates are listed as ErroJson, EnvioErro, ConsultaDue. The branches below again
            // use exact class equality and do not depend on this order.
            ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
            respostaEstruturada.add(new TrSwPortaUnicoResponseConsultaDue());
            responseAllCommons = crawler.run(method, respostaEstruturada);
            responseStructured = responseAllCommons.getBody().getStrucuteredResponse();


        } catch (TrSwCrawlerSystemException ex) {

            // Crawler failures for the query are reported as TR0008.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para get para consulta!", "TR0008");

        }

        if (responseAllCommons.getStatus() != 200) {
            if (TrSwPortaUnicoResponseConsultaDue.class.equals(responseStructured.getClass())) {
                responseEnvio = (TrSwPortaUnicoResponseConsultaDue) responseStructured;
                // A ConsultaDue body on a failing status is turned into text that begins with the
                // status. Example: status 404 with message m gives "Status 404 - m". No error code
                // is set in this branch.
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Status " + responseAllCommons.getStatus() + " - " + responseEnvio.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha consultar a DU-E");
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
                responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha consultar a DU-E");
                trSwContentError.setCodigoErro(responseEnvioErro.getCode());
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {
                responseEnvioErroJson = (TrSwPortaUnicoResponseEnvioErroJson) responseStructured;
                // The JSON error message fills both the description and the error code.
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao registrar a DU-E");
                trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
                throw trSwContentError;
            } else {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError();
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha consultar a DU-E");
                throw trSwContentError;
            }
        } else if (TrSwPortaUnicoResponseConsultaDue.class.equals(responseStructured.getClass())) {

            responseEnvio = (TrSwPortaUnicoResponseConsultaDue) responseStructured;

            // A ConsultaDue body with a non-null message counts as a failure even at status 200.
            // Example: message m gives "Status 200 - m".
            if (responseEnvio.getMessage() != null) {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Status " + responseAllCommons.getStatus() + " - " + responseEnvio.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha consultar a DU-E");
                throw trSwContentError;
            }

            String dataSituacaoDUE = null;

            try {

                String uaEmbarque = responseEnvio.getUaEmbarque();
                String uaDespacho = responseEnvio.getUaDespacho();

                // Adds a single leading zero when the code is shorter than 7 characters. Example:
                // "817600" (6 characters) becomes "0817600", and a 5-character value becomes only
                // 6 characters. The setters write the padded values back into the response object
                // the caller receives.
                if (uaEmbarque.length() < 7) {
                    uaEmbarque = "0" + uaEmbarque;
                    responseEnvio.setUaEmbarque(uaEmbarque);
                }

                if (uaDespacho.length() < 7) {
                    uaDespacho = "0" + uaDespacho;
                    responseEnvio.setUaDespacho(uaDespacho);
                }

                // The date string is converted in place. It is parsed with pattern yyyy-MM-dd
                // HH:mm:ss.S and written back as dd/MM/yyyy HH:mm:ss. A null date is left null and
                // skips the conversion.
                dataSituacaoDUE = responseEnvio.getDataSituacaoDUE();

                if (dataSituacaoDUE != null) {
                    SimpleDateFormat formatSystem = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    dataSituacaoDUE = formatSystem.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(dataSituacaoDUE));
                    responseEnvio.setDataSituacaoDUE(dataSituacaoDUE);
                }

            } catch (ParseException e) {
                // If parsing fails, the assignment on the reformat line never completes, so
                // dataSituacaoDUE still holds the raw value that was read, and the TR0009 message
                // shows that unparsed text.
                throw new TrSwPortalUnicoContentError(e,
                        "Erro ao realizar o parse da data (" + dataSituacaoDUE + ")!",
                        "TR0009");
            }

        }

        // Runs only for status 200, because the non-200 branches always throw. An EnvioErro body
        // is rejected with its code.
        if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
            responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha enviar Recepção de Carga DU-E");
            trSwContentError.setCodigoErro(responseEnvioErro.getCode());
            throw trSwContentError;
        }

        // Returned for a 200 ConsultaDue with no message, with its UA codes padded and its date
        // reformatted, or for a 200 body of another type that is not EnvioErro.
        return responseAllCommons;

    }


    /**
     * Método responsável pelo registro da DU-E.
     *
     * @param pathXML Payload da DU-E em Json.
     * throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse registrarDue(String pathXML) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        String method = "registrar-due";

        // Encodes the text to UTF-8 and decodes it back. Text without lone surrogate characters
        // comes back equal to the input, while a lone surrogate is replaced by '?' during
        // encoding.
        byte[] encoded = pathXML.getBytes(StandardCharsets.UTF_8);

        crawler.setParam("XML_FILE", new String(encoded, StandardCharsets.UTF_8));

        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwCommonsWebResponseStructured responseStructured = null;
        TrSwPortaUnicoResponseEnvio responseEnvio = null;
        TrSwPortaUnicoResponseEnvioErro responseEnvioErro = null;
        TrSwPortaUnicoResponseEnvioErroJson responseEnvioErroJson = null;

        try {

            // Four candidates: the two error shapes, the generic Envio, and RegistraDue. Only a
            // RegistraDue body, or an Envio with no messages, gets through to the caller at status
            // 200.
            ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
            respostaEstruturada.add(new TrSwPortaUnicoResponseRegistraDue());
            responseAllCommons = crawler.run(method, respostaEstruturada);
            responseStructured = responseAllCommons.getBody().getStrucuteredResponse();


        } catch (TrSwCrawlerSystemException ex) {
            // Crawler failures here are reported as TR0010, the same code retificarDue uses.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para post para registro!", "TR0010");
        }

        if (responseAllCommons.getStatus() != 200) {
            if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
                responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
                // On failure statuses the first top-level message supplies both the description
                // and the code.
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao registrar a DU-E");
                trSwContentError.setCodigoErro(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getCodigo());
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
                responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
                // The message text fills both the description and the error code in this branch.
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao registrar a DU-E");
                trSwContentError.setCodigoErro(responseEnvioErro.getMessage());
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {
                responseEnvioErroJson = (TrSwPortaUnicoResponseEnvioErroJson) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao registrar a DU-E");
                trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
                throw trSwContentError;
            } else {
                // Fallback when the failing body matched none of the three error-capable classes.
                // The status is appended to the text, so status 500 yields a message ending in
                // "status 500".
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status " + responseAllCommons.getStatus());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha registrar a DU-E");
                throw trSwContentError;
            }

        }

        //Erro caso responda status 200 trazendo mensagens de retorno

        if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
            responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
            // An Envio at status 200 passes only when getMensagens() is null. Any message list,
            // even one holding only informational codes, is thrown with its first description and
            // code.
            if (responseEnvio.getMensagens() != null) {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getDescricao());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao registrar a DU-E");
                trSwContentError.setCodigoErro(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getCodigo());
                throw trSwContentError;
            }
        }

        if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
            responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
            // The tag and message are joined with " - ". Example: tag t and message m give "t -
            // m", which is used as both the full and the short message, with getCode() as the
            // code.
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getTag() + " - " + responseEnvioErro.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida(responseEnvioErro.getTag() + " - " + responseEnvioErro.getMessage());
            trSwContentError.setCodigoErro(responseEnvioErro.getCode());
            throw trSwContentError;
        }

        // Only Envio with messages and EnvioErro are rejected at status 200. RegistraDue, Envio
        // without messages, and any other structured type are returned.
        return responseAllCommons;

    }

    /**
     * Método responsável pela retificação da DU-E.
     *
     * @param numero  numero da DU-E.
     * @param pathXML Payload da DU-E em Json.
     * throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse retificarDue(String numero, String pathXML) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        String method = "retificar-due";

        byte[] encoded = pathXML.getBytes(StandardCharsets.UTF_8);

        // Sends the payload, after the same UTF-8 round trip as registrarDue, together with the
        // DU-E number under NUMERO.
        crawler.setParam("XML_FILE", new String(encoded, StandardCharsets.UTF_8));
        crawler.setParam("NUMERO", numero);

        TrSwCommonsWebResponse responseAllCommons = null;

        try {

            // run is called without candidate classes, so no structured body is read here and the
            // caller gets the raw response.
            responseAllCommons = crawler.run(method);


        } catch (TrSwCrawlerSystemException ex) {

            // Reported as TR0010, the same code registrarDue uses for crawler failures.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para get para retificação!", "TR0010");

        }

        // The status is the only check made: any 200 response is returned without its body being
        // examined.
        if (responseAllCommons.getStatus() != 200) {
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status " + responseAllCommons.getStatus());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha retificar a DUe");
            throw trSwContentError;
        }

        // The caller must inspect the body itself to learn whether the correction was accepted.
        return responseAllCommons;

    }

    /**
     * Método responsável detalhar um modelo LPCO.
     *
     * @param codigoModelo Código do modelo.
     *                     throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse lpcoDetalharModelo(final String codigoModelo, final String codigoOrgao) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        String method = "lpco-detalhar-modelo";
        // Only the model code is sent to the crawler. The organ code is never sent and is only
        // copied into the parsed result after the call.
        crawler.setParam("MODELO", codigoModelo);
        TrSwCommonsWebResponse responseAllCommons = null;
        try {
            // A single expected class is passed instead of a list, so the structured body is
            // expected to be LpcoModelo.
            responseAllCommons = crawler.run(method, new TrSwPortaUnicoResponseLpcoModelo());
        } catch (TrSwCrawlerSystemException ex) {
            // Crawler failures when fetching the model are reported as TR0011.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para detalhar o modelo!", "TR0011");
        }
        // Any status other than 200 stops here with the status in the message. The body is not
        // read for error details.
        if (responseAllCommons.getStatus() != 200) {
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status " + responseAllCommons.getStatus());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha consultar campos do modelo");
            throw trSwContentError;
        }

        //Recupera o objeto estruturado
        final TrSwPortaUnicoResponseLpcoModelo trSwPortaUnicoResponseLpcoModelo = (TrSwPortaUnicoResponseLpcoModelo) responseAllCommons.getBody().getStrucuteredResponse();

        //Seta o codigo do orgão
        trSwPortaUnicoResponseLpcoModelo.setOrgao(codigoOrgao);

        // The returned response holds the same structured object that was just changed, so the
        // organ code is visible through getBody().
        return responseAllCommons;
    }

    /**
     * Método responsável registrar o pedido de licenciamento LPCO.
     *
     * @param Json da pedido da LPCO.
     *             throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse lpcoRegistraPedido(String Json) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        String method = "lpco-registrar-pedido";

        // The JSON payload is passed unchanged under the JSON_FILE key.
        crawler.setParam("JSON_FILE", Json);

        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwPortaUnicoResponseEnvio responseEnvio = null;
        TrSwPortaUnicoResponseEnvioErro responseEnvioErro = null;
        TrSwPortaUnicoResponseEnvioErroJson responseEnvioErroJson = null;

        TrSwCommonsWebResponseStructured responseStructured = null;


        try {

            ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
            // Candidates are LpcoPedido and ErroJson, and the success case is an LpcoPedido body
            // at status 200.
            respostaEstruturada.add(new TrSwPortaUnicoResponseLpcoPedido());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
            responseAllCommons = crawler.run(method, respostaEstruturada);
            responseStructured = responseAllCommons.getBody().getStrucuteredResponse();


        } catch (TrSwCrawlerSystemException ex) {

            // Crawler failures are reported as TR0012, shared with lpcoAlterarPedido,
            // lpcoConsultarPedido and lpcoDetalharModeloNCM.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para registrar o pedido da LPCO!", "TR0012");

        }

        // Every failing status throws. If the body is not one of the two error shapes, only the
        // status number is reported.
        if (responseAllCommons.getStatus() != 200) {
            if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
                responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao registrar a LPCO");
                trSwContentError.setCodigoErro(responseEnvioErro.getMessage());
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {
                responseEnvioErroJson = (TrSwPortaUnicoResponseEnvioErroJson) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao registrar a LPCO");
                trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
                throw trSwContentError;
            } else {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status " + responseAllCommons.getStatus());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao registrar a LPCO");
                throw trSwContentError;
            }
        }

        //Erro caso responda status 200 com retorno de erro

        if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
            // At status 200 an Envio body is always treated as an error, with no check of its
            // code, and its first message's description and code are used.
            responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getDescricao());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha ao registrar a LPCO");
            trSwContentError.setCodigoErro(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getCodigo());
            throw trSwContentError;
        }

        if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
            responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
            // The full message combines tag and text with " - ", while the short message holds the
            // text alone.
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getTag() + " - " + responseEnvioErro.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida(responseEnvioErro.getMessage());
            trSwContentError.setCodigoErro(responseEnvioErro.getCode());
            throw trSwContentError;

        }
        // A JSON error body returned with status 200 is rejected, and its message is used for both
        // the description and the code.
        if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {
            responseEnvioErroJson = (TrSwPortaUnicoResponseEnvioErroJson) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha ao registrar a LPCO");
            trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
            throw trSwContentError;
        }

        // Returned when the 200 body is LpcoPedido or any other type not rejected above.
        return responseAllCommons;
    }


    /**
     * Método responsável pela tag de alterar situacao da LPCO do Portal Unico
     *
     * @param situacao Payload do envio para alterar situação do pedido da LPCO em Json.
     *                 throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse lpcoAlterarPedido(String numero, String situacao) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        String method = "lpco-alterar-pedido";

        // The LPCO number goes under NUMERO_LPCO and the new situation payload under JSON_FILE,
        // both unchanged.
        crawler.setParam("NUMERO_LPCO", numero);
        crawler.setParam("JSON_FILE", situacao);


        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwPortaUnicoResponseEnvio responseEnvio = null;
        TrSwPortaUnicoResponseEnvioErro responseEnvioErro = null;
        TrSwPortaUnicoResponseEnvioErroJson responseEnvioErroJson = null;
        TrSwCommonsWebResponseStructured responseStructured = null;


        try {

            // Four candidates here, compared with two in lpcoRegistraPedido. At status 200,
            // LpcoPedido is the only one of them that passes the checks below.
            ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
            respostaEstruturada.add(new TrSwPortaUnicoResponseLpcoPedido());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvio());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErro());
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
            responseAllCommons = crawler.run(method, respostaEstruturada);
            responseStructured = responseAllCommons.getBody().getStrucuteredResponse();


        } catch (TrSwCrawlerSystemException ex) {

            // Crawler failures are reported as TR0012, with the same text used by
            // lpcoRegistraPedido.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para registrar o pedido da LPCO!", "TR0012");

        }

        // Failing statuses throw. EnvioErro and ErroJson put their message text into both fields.
        if (responseAllCommons.getStatus() != 200) {
            if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
                responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao alterar a LPCO");
                trSwContentError.setCodigoErro(responseEnvioErro.getMessage());
                throw trSwContentError;
            } else if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {
                responseEnvioErroJson = (TrSwPortaUnicoResponseEnvioErroJson) responseStructured;
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao alterar a LPCO");
                trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
                throw trSwContentError;
            } else {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status " + responseAllCommons.getStatus());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao alterar a LPCO");
                throw trSwContentError;
            }
        }

        //Erro caso responda status 200 com retorno de erro

        if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
            // At status 200 an Envio body is rejected without looking at its code, using the first
            // top-level message.
            responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getDescricao());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha ao alterar a LPCO");
            trSwContentError.setCodigoErro(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getCodigo());
            throw trSwContentError;
        }

        if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
            responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
            // Example: tag t and message m give the full message "t - m" and the short message
            // "m".
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getTag() + " - " + responseEnvioErro.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida(responseEnvioErro.getMessage());
            trSwContentError.setCodigoErro(responseEnvioErro.getCode());
            throw trSwContentError;
        }

        // A 200 JSON error body is rejected like the non-200 one, with the message as the code.
        if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {
            responseEnvioErroJson = (TrSwPortaUnicoResponseEnvioErroJson) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha ao alterar a LPCO");
            trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
            throw trSwContentError;
        }


        // The normal way out is a 200 LpcoPedido body.
        return responseAllCommons;
    }

    /**
     * Método responsável pela tag de consulta pedido LPCO do Portal Unico
     */
    public TrSwCommonsWebResponse lpcoConsultarPedido(String numero) throws
            TrSwGovernmentCommonsException {

        // Shortcut that queries by number alone. All 14 optional filters are passed as null, so
        // none of them is set on the crawler.
        return this.lpcoConsultarPedido(numero, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

    }

    /**
     * Método responsável pela tag de consulta pedido LPCO do Portal Unico
     */

    public TrSwCommonsWebResponse lpcoConsultarPedido(String numero,
                                                      String situacao,
                                                      String codigoModelo,
                                                      String orgaoAnuente,
                                                      String tipoOperacao,
                                                      String importadorExportador,
                                                      String dataInicial,
                                                      String dataFinal,
                                                      String paisDestino,
                                                      String paisImportador,
                                                      String due,
                                                      String ncmInicial,
                                                      String ncmFinal,
                                                      String cargaDespacho,
                                                      String numeroDocumentoOrgao) throws
            TrSwGovernmentCommonsException {

        // Authentication runs before the number is checked, so a missing number still triggers a
        // login when there is no session yet.
        this.autentica();

        String method = "lpco-consultar-pedido";

        // "".equals(null) is false, so the null test on the right is what catches a null number.
        // Both null and empty throw before any request, and this error carries no web response
        // because none exists yet.
        if ("".equals(numero) || numero == null) {
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("N\ufffdo foi encontrado o n\ufffdmero do LPCO");
            trSwContentError.setMensagemReduzida("N\ufffdo foi encontrado o n\ufffdmero do LPCO");
            throw trSwContentError;
        }

        // The key is spelled in lowercase here, unlike the uppercase NUMERO used by consultarDue
        // and the LPCO exigency methods.
        crawler.setParam("numero", numero);

        // Each optional filter is set only when it is non-null and non-empty. The "".equals form
        // stays false for null, so the order of the two tests does not matter.
        if (!"".equals(situacao) && situacao != null) {
            crawler.setParam("situacao", situacao);
        }

        if (!"".equals(codigoModelo) && codigoModelo != null) {
            crawler.setParam("codigo-modelo", codigoModelo);
        }

        if (!"".equals(orgaoAnuente) && orgaoAnuente != null) {
            crawler.setParam("orgao-anuente", orgaoAnuente);
        }

        if (!"".equals(tipoOperacao) && tipoOperacao != null) {
            crawler.setParam("tipo-operacao", tipoOperacao);
        }

        if (!"".equals(importadorExportador) && importadorExportador != null) {
            crawler.setParam("importador-exportador", importadorExportador);
        }

        // The date filters map to keys ending in -registro. The strings are passed as given,
        // without any parsing or format check here.
        if (!"".equals(dataInicial) && dataInicial != null) {
            crawler.setParam("data-inicial-registro", dataInicial);
        }

        if (!"".equals(dataFinal) && dataFinal != null) {
            crawler.setParam("data-final-registro", dataFinal);
        }

        if (!"".equals(paisDestino) && paisDestino != null) {
            crawler.setParam("pais-destino", paisDestino);
        }

        if (!"".equals(paisImportador) && paisImportador != null) {
            crawler.setParam("pais-importador", paisImportador);
        }

        if (!"".equals(due) && due != null) {
            crawler.setParam("due", due);
        }

        if (!"".equals(ncmInicial) && ncmInicial != null) {
            crawler.setParam("ncm-inicial", ncmInicial);
        }

        if (!"".equals(ncmFinal) && ncmFinal != null) {
            crawler.setParam("ncm-final", ncmFinal);
        }

        if (!"".equals(cargaDespacho) && cargaDespacho != null) {
            crawler.setParam("carga-despacho", cargaDespacho);
        }

        if (!"".equals(numeroDocumentoOrgao) && numeroDocumentoOrgao != null) {
            crawler.setParam("numero-documento-orgao", numeroDocumentoOrgao);
        }

        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwPortaUnicoResponseEnvio responseEnvio = null;
        TrSwPortaUnicoResponseEnvioErro responseEnvioErro = null;
        TrSwCommonsWebResponseStructured responseStructured = null;
        try {

            // Run without candidate classes. The body is parsed by hand below.
            responseAllCommons = crawler.run(method);

        } catch (TrSwCrawlerSystemException ex) {

            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para consultar o pedido da LPCO!", "TR0012");

        }

        // A failing status throws right away, with the status appended. The body is not parsed in
        // that case.
        if (responseAllCommons.getStatus() != 200) {
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisi\ufffd\ufffdo retornou status " + responseAllCommons.getStatus());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha ao consultar a LPCO");
            throw trSwContentError;
        }


        //Tratar objetos, não estão vindo com lista
        String responseString = "";
        try {
            responseString = responseAllCommons.getBody().getResponseString();
            // The bare JSON body is wrapped under a lista key so it can fit a class with a list
            // field. Example: a body [x] becomes { "lista": [x]}.
            responseString = "{ \"lista\": " + responseString + "}";
            responseStructured = (TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseLpcoConsultaPedido.class, responseString);
        } catch (IOException e) {
            try {
                // If the list parse fails, the same wrapped string is tried as Envio. The
                // fallbacks do not use the raw body.
                responseStructured = (TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseEnvio.class, responseString);
            } catch (IOException e1) {
                try {
                    // Last fallback: the wrapped string parsed as ErroJson.
                    responseStructured = (TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseEnvioErroJson.class, responseString);
                } catch (IOException e2) {
                    // When all three parses fail, the error keeps the first parse exception as its
                    // cause and uses that exception's message. It is reported as TR0015.
                    TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(e, "Requisi\ufffd\ufffdo retornou status " + e.getMessage(), "TR0015");
                    trSwContentError.setWebResponse(responseAllCommons);
                    trSwContentError.setMensagemReduzida("Falha ao tratar dados da Consulta Pedido Lpco");
                    throw trSwContentError;
                }
            }
        }

        try {
            // Installs the hand-parsed object as the body's structured response. A
            // TrSwCrawlerSystemException here becomes TR0016.
            responseAllCommons.getBody().setStrucuteredResponse(responseStructured, true);
        } catch (TrSwCrawlerSystemException e) {
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(e, "Requisi\ufffd\ufffdo retornou status " + e.getMessage(), "TR0016");
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha ao recuperar dados da Consulta Pedido Lpco");
            throw trSwContentError;
        }


        // An Envio result at this point is always thrown, using its first top-level message.
        if (TrSwPortaUnicoResponseEnvio.class.equals(responseStructured.getClass())) {
            responseEnvio = (TrSwPortaUnicoResponseEnvio) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getDescricao());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha ao consultar o Pedido de LPCO");
            trSwContentError.setCodigoErro(((TrSwPortalUnicoXmlRetornoMensagem) responseEnvio.getMensagens().getMensagem().get(0)).getCodigo());
            throw trSwContentError;
        }

        // Same tag and message join as the other LPCO methods: the full message is "tag - message"
        // and the short message is the message alone.
        if (TrSwPortaUnicoResponseEnvioErro.class.equals(responseStructured.getClass())) {
            responseEnvioErro = (TrSwPortaUnicoResponseEnvioErro) responseStructured;
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErro.getTag() + " - " + responseEnvioErro.getMessage());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida(responseEnvioErro.getMessage());
            trSwContentError.setCodigoErro(responseEnvioErro.getCode());
            throw trSwContentError;
        }


        // A ConsultaPedido or ErroJson result reaches the caller, attached to the response body.
        return responseAllCommons;
    }


    /**
     * Fetches the fields of an LPCO model for one NCM code, sending the model under MODELO and the
     * NCM under NCM. A failing status throws, and the message always includes the model and NCM
     * that were asked for. On status 200 with a ModeloNCM body, the model code is copied into the
     * result.
     */
    public TrSwCommonsWebResponse lpcoDetalharModeloNCM(String codigoModelo, String NCM) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        String method = "lpco-detalhar-modelo-ncm";
        crawler.setParam("MODELO", codigoModelo);
        crawler.setParam("NCM", NCM);
        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwCommonsWebResponseStructured responseStructured = null;
        TrSwPortaUnicoResponseLpcoModeloNCM responseLpcoModeloNCM = null;
        TrSwPortaUnicoResponseEnvioErroJson responseEnvioErroJson = null;
        try {
            ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
            // ErroJson is listed before ModeloNCM. The branches below still choose by exact class.
            respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
            respostaEstruturada.add(new TrSwPortaUnicoResponseLpcoModeloNCM());
            responseAllCommons = crawler.run(method, respostaEstruturada);
            responseStructured = responseAllCommons.getBody().getStrucuteredResponse();
        } catch (TrSwCrawlerSystemException ex) {
            // Crawler failures are reported as TR0012, shared with the other LPCO operations.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para detalhar o modelo e NCM!", "TR0012");
        }
        if (responseAllCommons.getStatus() != 200) {
            if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(responseStructured.getClass())) {
                responseEnvioErroJson = (TrSwPortaUnicoResponseEnvioErroJson) responseStructured;
                // Example: message m with model A and NCM B gives "m - MODELO A - NCM - B". The
                // code field receives m.
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(responseEnvioErroJson.getMessage() + " - MODELO " + codigoModelo + " - NCM - " + NCM);
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha consultar campos do modelo por NCM");
                trSwContentError.setCodigoErro(responseEnvioErroJson.getMessage());
                throw trSwContentError;
            } else {
                // Fallback for failing statuses whose body is not ErroJson. It still names the
                // status, model and NCM.
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status " + responseAllCommons.getStatus() + " - MODELO " + codigoModelo + " - NCM - " + NCM);
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha consultar campos do modelo por NCM");
                throw trSwContentError;
            }
        }

        //Seta o codigo do modelo no objeto estruturado
        if (TrSwPortaUnicoResponseLpcoModeloNCM.class.equals(responseStructured.getClass())) {
            responseLpcoModeloNCM = (TrSwPortaUnicoResponseLpcoModeloNCM) responseStructured;
            // The response does not carry the model code, so the requested one is stored on the
            // parsed object for the caller.
            responseLpcoModeloNCM.setModelo(codigoModelo);
        }
        // At status 200 any structured type is returned. Only a ModeloNCM body gets the model code
        // set.
        return responseAllCommons;
    }

    /**
     * Método responsável por consultar orgao anuente.
     *
     * @param orgaoAnuente Código do orgao anuente.
     *                     throws TrSwGovernmentCommonsException
     */
    public TrSwCommonsWebResponse lpcoConsultaModelos(String orgaoAnuente) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        String method = "lpco-consulta-modelos";
        // The organ code is sent under ORGAO. Models are listed for that organ.
        crawler.setParam("ORGAO", orgaoAnuente);
        TrSwCommonsWebResponse responseAllCommons = null;
        try {
            // Run without candidates, so the body is parsed by hand after the status check.
            responseAllCommons = crawler.run(method);
        } catch (TrSwCrawlerSystemException ex) {
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para consultar orgao anuente!", "TR0013");
        }
        // Failing statuses throw before any parsing.
        if (responseAllCommons.getStatus() != 200) {
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status " + responseAllCommons.getStatus());
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha consulta Orgao Anuente");
            throw trSwContentError;
        }
        try {
            String retornoString = responseAllCommons.getBody().getResponseString();
            // The body is wrapped under lista before parsing. Example: [a,b] becomes { "lista":
            // [a,b] }.
            retornoString = "{ \"lista\": " + retornoString + " }";
            final TrSwCommonsWebResponseStructured strucuteredResponse = (TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseLpcoConsultaModeloLista.class, retornoString);
            // The list object becomes the body's structured response. There is no fallback parse
            // here.
            responseAllCommons.getBody().setStrucuteredResponse(strucuteredResponse, true);
        } catch (TrSwCrawlerSystemException | IOException e) {
            // Both a parse IOException and a failure to store the result are reported as TR0014.
            TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(e, "Requisição retornou status " + e.getMessage(), "TR0014");
            trSwContentError.setWebResponse(responseAllCommons);
            trSwContentError.setMensagemReduzida("Falha ao tratar dados do Orgao Anuente");
            throw trSwContentError;
        }
        // The caller reads the model list through the body's structured response.
        return responseAllCommons;
    }


    /**
     * Método responsável por consultar o LPCO.
     *
     * @param numeroLPCO numero da LPCO
     */
    public TrSwCommonsWebResponse lpcoConsulta(String numeroLPCO) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        String method = "lpco-consulta";
        // Sends the LPCO number under the LPCO key.
        crawler.setParam("LPCO", numeroLPCO);
        TrSwCommonsWebResponse responseAllCommons = null;

        try {
            // Crawler failures are reported as TR0015.
            responseAllCommons = crawler.run(method);
        } catch (TrSwCrawlerSystemException ex) {
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para consultar o LPCO!", "TR0015");
        }

        // No status check and no parsing: the raw response is returned for the caller to
        // interpret.
        return responseAllCommons;
    }


    /**
     * Método responsável por consultar a exigência do LPCO.
     *
     * @param numeroLPCO numero da LPCO
     */
    public TrSwCommonsWebResponse findLpcoRequirement(String numeroLPCO) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        String method = "lpco-consultar-exigencia";

        // The number is sent under NUMERO, the same key used by consultarDue and
        // meetLpcoRequirement.
        crawler.setParam("NUMERO", numeroLPCO);

        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwCommonsWebResponseStructured strucuteredResponse = null;
        String retornoString = null;

        try {
            // The status is not checked. Success is judged only by which parse below works.
            responseAllCommons = crawler.run(method);
        } catch (TrSwCrawlerSystemException ex) {
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para consultar a exig\ufffdncia do LPCO!", "TR0015");
        }

        try {
            retornoString = responseAllCommons.getBody().getResponseString();
            // The body is wrapped under lista and parsed as the exigency list, which is then
            // stored as the structured response.
            retornoString = "{ \"lista\": " + retornoString + " }";
            strucuteredResponse = (TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseLpcoConsultaExigencia.class, retornoString);
            responseAllCommons.getBody().setStrucuteredResponse(strucuteredResponse, true);
        } catch (TrSwCrawlerSystemException | IOException e) {
            try {
                // Fallback parses the raw, unwrapped body as ErroJson, unlike lpcoConsultarPedido,
                // whose fallbacks use the wrapped string. An ErroJson result is returned without
                // being thrown.
                strucuteredResponse = (TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(TrSwPortaUnicoResponseEnvioErroJson.class, responseAllCommons.getBody().getResponseString());
                responseAllCommons.getBody().setStrucuteredResponse(strucuteredResponse, true);
            } catch (IOException | TrSwCrawlerSystemException ex) {
                // When both parses fail, the cause is the first exception but the message text
                // comes from the fallback's exception. It is reported as TR0014.
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(e, "Requisição retornou status " + ex.getMessage(), "TR0014");
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao tratar dados do Orgao Anuente");
                throw trSwContentError;
            }
        }

        // Returns a response whose structured body is either the exigency list or a JSON error
        // object. Callers must check which class they got.
        return responseAllCommons;
    }


    /**
     * Método responsável por cumprir uma exigência do LPCO.
     */
    public TrSwCommonsWebResponse meetLpcoRequirement(String numeroLPCO, String idExigencia, String justificativa) throws
            TrSwGovernmentCommonsException {

        this.autentica();
        String method = "lpco-cumprir-exigencia";
        // Number, exigency id and justification go under NUMERO, EXIGENCIA and JUSTIFICATIVA, with
        // no check for null or empty values.
        crawler.setParam("NUMERO", numeroLPCO);
        crawler.setParam("EXIGENCIA", idExigencia);
        crawler.setParam("JUSTIFICATIVA", justificativa);
        TrSwCommonsWebResponse responseAllCommons = null;
        TrSwCommonsWebResponseStructured strucuteredResponse = null;
        // The candidate list is built before the try block. Only the run call and the read of its
        // structured body can raise the crawler exception caught below.
        ArrayList<TrSwCommonsWebResponseStructured> respostaEstruturada = new ArrayList<>();
        respostaEstruturada.add(new TrSwPortaUnicoResponseEnvioErroJson());
        respostaEstruturada.add(new TrSwPortaUnicoResponseCumprirExigencia());

        try {
            responseAllCommons = crawler.run(method, respostaEstruturada);
            strucuteredResponse = responseAllCommons.getBody().getStrucuteredResponse();
        } catch (TrSwCrawlerSystemException ex) {
            // Reported as TR0015, the code shared with lpcoConsulta and findLpcoRequirement.
            throw new TrSwPortalUnicoContentError(ex, "Erro ao chamar crawler para consultar a exig\ufffdncia do LPCO!", "TR0015");
        }

        // A failing status always throws. A JSON error body gives its message, and anything else
        // gives the status number.
        if (responseAllCommons.getStatus() != 200) {
            // The cast is repeated for the message and the code. Both fields receive the same
            // message text.
            if (TrSwPortaUnicoResponseEnvioErroJson.class.equals(strucuteredResponse.getClass())) {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(((TrSwPortaUnicoResponseEnvioErroJson) strucuteredResponse).getMessage());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao cumprir a exigência do LPCO");
                trSwContentError.setCodigoErro(((TrSwPortaUnicoResponseEnvioErroJson) strucuteredResponse).getMessage());
                throw trSwContentError;
            } else {
                TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError("Requisição retornou status " + responseAllCommons.getStatus());
                trSwContentError.setWebResponse(responseAllCommons);
                trSwContentError.setMensagemReduzida("Falha ao cumprir a exigência do LPCO");
                throw trSwContentError;
            }
        }

        // At status 200 the response is returned whatever its structured type, including a JSON
        // error body.
        return responseAllCommons;
    }

}

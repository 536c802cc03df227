/*
 * Registers an import license on the Siscomex web site from an XML file named in the job's ini
 * file, then writes the outcome back to that ini. doAction runs the whole sequence. It loads the
 * license, then looks up and deletes any earlier request with the same user identification. It
 * posts the save form, registers the saved request, follows the redirect to the diagnosis page and
 * scrapes the result from it. The private get* builders assemble the save form as an ordered list
 * of name/value pairs, several of them JSON-encoded lists, and read hidden type flags from the
 * page held in the document field. doAction returns 0 on success and -1 on each handled failure,
 * and throws WebNavigationException only when the final ini store fails.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.li;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;
import com.dortevan.suitegtm.xmlconversion.li.ConsentingProcess;
import com.dortevan.suitegtm.xmlconversion.li.DetailMerchandiseWithTreatment;
import com.dortevan.suitegtm.xmlconversion.li.DetailNcmLI;
import com.dortevan.suitegtm.xmlconversion.li.ImportLicense;
import com.dortevan.suitegtm.xmlconversion.li.LiXmlObject;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.text.MaskFormatter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Config;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Each run needs a context that supplies a child ini and a workspace folder. The ini is stored at
 * several points during the run, so partial results stay in the file even when a later step fails.
 * These include the deletion flag and the saved request id.
 */
public class SubmitLicenseImportFormAction extends AbstractWebAction<SiscomexWebContext> {

    /**
     * Written to the status keys of the diagnosis and send sections when the diagnosis page does
     * not carry the success message.
     */
    private static final String STATUS_ERROR = "-1";
    private static final String EMPTY = "";

    /**
     * Replaced at the start of every doAction with a logger named after the running thread, so
     * each line is logged under that thread's name.
     */
    private Logger logger = null;
    /**
     * Holds the parsed page the helpers read from. It is first set from the new-LI menu page
     * before the form is built, so every tp* lookup in getValueByAttribute reads that page. After
     * registration it is replaced by the diagnosis page, which the final scraping reads.
     */
    private Document document;

    /**
     * Read once when the instance is created. Every DialogThreads progress message in this class
     * is guarded by this flag.
     */
    boolean exibeDialog = ExibeDialog.getExibeDialog();

    @Override
    protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {

        logger = LogManager.getLogger(Thread.currentThread().getName());
        // util collects the error messages reported by this action. Every -1 return below adds a
        // message through it first, except the missing-Location case, which flags the context
        // instead.
        SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, true);

        setAcceptAllHttpStatus(true);

        logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_SEND_DECLARATION_FILE_XML_START));

        if (exibeDialog) {
            DialogThreads.setMessage(navigationContext.getThreadNumber(), "Acessando p\u00e1gina para envio do arquivo");
        }

        // Define tipo de encoding para gravar no ini
        Config cfg = Config.getGlobal().clone();
        Wini wini = new Wini();
        // ISO-8859-1 becomes the encoding ini4j uses when this configuration stores the file. With
        // escaping off, backslashes in values are written literally. The global section and empty
        // options are allowed, and multi-option is off so a key keeps a single value.
        cfg.setFileEncoding(Charset.forName("ISO_8859_1"));
        char PATH_SEPARATOR = '\\';

        cfg.setEscape(false);
        cfg.setEscapeNewline(false);
        cfg.setGlobalSection(true);
        cfg.setEmptyOption(true);
        cfg.setMultiOption(false);
        // The backslash becomes ini4j's separator for nested section names under this
        // configuration.
        cfg.setPathSeparator(PATH_SEPARATOR);

        wini.setConfig(cfg);

        // The ini actually read and written is the instance held by the context. The instance
        // built above only carried the configuration, so the same cfg is set again at 96 to make
        // these settings apply to this instance's store calls.
        wini = navigationContext.getChildWini();

        // A missing ini stops the action before any request is sent to the site.
        if (wini == null) {
            util.addError("N\u00e3o foi poss\u00edvel recuperar o arquivo.ini");
            logger.error("[LI-REGISTRO] N\u00e3o foi poss\u00edvel recuperar o arquivo.ini");
            return -1;
        }

        // Inclui tipo de encoding no arquivo ini
        wini.setConfig(cfg);

        logger.info("[INFO SFW/TR] - File Encoding Wini: " + cfg.getFileEncoding());

        // The XML file name comes from key ARQUIVO_ENVIO_LI in section SISCOMEXWEBLI and is
        // resolved against the context's workspace folder. For example, a name li.xml becomes
        // <workspace>/li.xml with the platform separator.
        String xmlName = wini.get("SISCOMEXWEBLI").get("ARQUIVO_ENVIO_LI");

        String pathToXml = navigationContext.getChildWorkspaceFolder().getAbsolutePath() + File.separator + xmlName;

        // The constructor only receives the path; getObject performs the parsing. Any exception it
        // throws is folded into null, so a failed parse and a null result end in the same error at
        // 111.
        LiXmlObject liXmlObject = new LiXmlObject(pathToXml);
        try {
            liXmlObject = (LiXmlObject) liXmlObject.getObject();
        } catch (Exception e) {
            liXmlObject = null;
        }

        if (liXmlObject == null) {
            String message = "Erro ao tentar converter XML de registro de LI para envio ao site.";
            util.addError(message);
            return -1;
        }

        logger.info("XML de registro de LI para envio ao site convertido com sucesso.");

        get(WebSolution.MAIN_URL + "li_web-7/liweb_menu_novo_li.do");

        // Only the first license in the transmission is used. If the menu page cannot be read or
        // the license list is empty, the exception is swallowed and importLicense keeps its
        // current value.
        ImportLicense importLicense = null;
        try {
            document = getResponseDocument();
            importLicense = (ImportLicense) liXmlObject.getTransmissionLicenses().getImportLicenses().get(0);
            // The legal representative's CPF is taken from the value attribute of the page's
            // numeroCPFRepresentanteLegal element. When that element is absent,
            // getValueByAttribute returns an empty string, and that empty string is stored on the
            // license.
            String nrCpfReprLegal = getValueByAttribute("value", "numeroCPFRepresentanteLegal", document);
            importLicense.setNrCpfReprLegal(nrCpfReprLegal);
        } catch (Exception e) {
        }

        List<NameValuePair> formParameters = null;
        // Verifica se j\u00e1 existe solicita\u00e7\u00e3o de LI e, se existir, apaga
        try {
            if (exibeDialog) {
                DialogThreads.setMessage(navigationContext.getThreadNumber(), "Consultando solicita\u00e7\u00f5es de LI");
            }
            get(WebSolution.MAIN_URL + "li_web-7/liweb_menu_consultar_solicitacoes.do");

            // The search form filters only by the declaration identification; all other filters
            // are posted empty.
            formParameters = new ArrayList<>();
            formParameters.add(new BasicNameValuePair("idDeclaracao", importLicense.getNrIdentUsuario()));
            formParameters.add(new BasicNameValuePair("idImportador", EMPTY));
            formParameters.add(new BasicNameValuePair("cnpjImportador", EMPTY));
            formParameters.add(new BasicNameValuePair("cpfImportador", EMPTY));
            formParameters.add(new BasicNameValuePair("cpfUsuario", EMPTY));
            formParameters.add(new BasicNameValuePair("dataInicial", EMPTY));
            formParameters.add(new BasicNameValuePair("dataFinal", EMPTY));

            post(WebSolution.MAIN_URL + "li_web-7/liweb_listar_solicitacoes.do", util.getBuilder(formParameters));

            // idLi stays empty when the result list has no element with id idLI, because the
            // resulting NullPointerException is caught.
            String idLi = EMPTY;
            try {
                idLi = getResponseDocument().getElementById("idLI").attr("value");
            } catch (Exception e) {
            }

            // When the first search finds nothing, a second search is posted with the
            // identification passed through util.removeFormatting. This second search is skipped
            // when the identification itself is empty.
            if (StringUtils.isEmpty(idLi)) {
                String nrIdentUsuario = importLicense.getNrIdentUsuario();
                if (!StringUtils.isEmpty(nrIdentUsuario)) {
                    nrIdentUsuario = util.removeFormatting(nrIdentUsuario);

                    formParameters = new ArrayList<>();
                    formParameters.add(new BasicNameValuePair("idDeclaracao", nrIdentUsuario));
                    formParameters.add(new BasicNameValuePair("idImportador", EMPTY));
                    formParameters.add(new BasicNameValuePair("cnpjImportador", EMPTY));
                    formParameters.add(new BasicNameValuePair("cpfImportador", EMPTY));
                    formParameters.add(new BasicNameValuePair("cpfUsuario", EMPTY));
                    formParameters.add(new BasicNameValuePair("dataInicial", EMPTY));
                    formParameters.add(new BasicNameValuePair("dataFinal", EMPTY));

                    post(WebSolution.MAIN_URL + "li_web-7/liweb_listar_solicitacoes.do", util.getBuilder(formParameters));

                    try {
                        idLi = getResponseDocument().getElementById("idLI").attr("value");
                    } catch (Exception e) {
                    }
                }
            }

            // A request that was found is deleted by passing its id in itensSelecionados.
            // EXCLUSAO_SOLICITACAO in the send section records S when a deletion was attempted and
            // N when nothing was found. The ini is stored right away in either case.
            if (!StringUtils.isEmpty(idLi)) {
                // APAGAR LI
                if (exibeDialog) {
                    DialogThreads.setMessage(navigationContext.getThreadNumber(), "Apagando solicita\u00e7\u00e3o j\u00e1 existente");
                }

                get(WebSolution.MAIN_URL + "li_web-7/liweb_excluir_solicitacao.do?itensSelecionados=" + idLi);
                wini.add(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), "EXCLUSAO_SOLICITACAO", "S");
                wini.store();
            } else {
                wini.add(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), "EXCLUSAO_SOLICITACAO", "N");
                wini.store();
            }
        } catch (Exception e) {
            logger.info("N\u00e3o foi poss\u00edvel apagar a solicita\u00e7\u00e3o da Licen\u00e7a de Importa\u00e7\u00e3o. Erro: " + e.getMessage(), e);
        }


        // Gerar par\u00e2metros para registro
        formParameters = getParametersRegisterLi(importLicense);
        logger.info("Par\u00e2metros a serem enviados para o registro da LI: " + formParameters);
        // Building the form also issues GET requests for the consenting agency descriptions, so
        // the current response has changed before the save post below. The document field is not
        // changed by these requests.
        if ((formParameters != null) && (!formParameters.isEmpty())) {

            String idLi = null;

            // SAVE
            try {
                // idLi starts as the id carried in the XML and is replaced at 237 when the save
                // response returns one.
                idLi = importLicense.getIdLi();
                if (exibeDialog) {
                    DialogThreads.setMessage(navigationContext.getThreadNumber(), "Salvando LI " + idLi);
                }
                logger.info("Salvando LI...");
                // The save endpoint answers with JSON. getJsonResponse turns an unparseable body
                // into an object carrying msgError, so a non-JSON reply is handled as a save
                // error.
                post(WebSolution.MAIN_URL + "li_web-7/liweb_salvar_li_ajax.do", new UrlEncodedFormEntity(formParameters));
                String content = getResponseContent();
                logger.info("Resposta recuperada ao salvar LI: " + content);

                JSONObject object = getJsonResponse(content);

                // isNull is true both when msgError is missing and when it is JSON null. Only a
                // present, non-null msgError counts as an error.
                boolean isError = !object.isNull("msgError");
                if (isError) {
                    // After a first error, the same form is posted once more with idLI set to
                    // empty in its original position. A second error stops the action with the
                    // site's message.
                    formParameters = removeParam(formParameters, "idLI", true);
                    post(WebSolution.MAIN_URL + "li_web-7/liweb_salvar_li_ajax.do", new UrlEncodedFormEntity(formParameters));
                    content = getResponseContent();
                    logger.info("Resposta recuperada ao salvar LI: " + content);
                    object = getJsonResponse(content);
                    isError = !object.isNull("msgError");

                    if (isError) {
                        // The message is trimmed, then line breaks and colons are removed, and a
                        // period is put after the word Solicitação. For example, "Solicitação:
                        // campo X\r\n" becomes "Solicitação. campo X".
                        String message = object.getString("msgError");
                        message = message.trim();
                        message = message.replaceAll("\r", "");
                        message = message.replaceAll("\n", "");
                        message = message.replaceAll(":", "");
                        message = message.replaceAll("Solicita\u00e7\u00e3o", "Solicita\u00e7\u00e3o.");
                        util.addError(message);
                        return -1;
                    }
                }

                // The id returned by the site takes precedence over the one from the XML. If both
                // are missing or empty, the action stops, because registration needs the id.
                idLi = !object.isNull("idLI") ? object.getString("idLI") : idLi;
                if (StringUtils.isEmpty(idLi)) {
                    String message = "Erro ao tentar recuperar o id da solicita\u00e7\u00e3o da LI";
                    util.addError(message);
                    return -1;
                }
                logger.info("ID da LI salva: " + idLi);
                // The id is stored immediately, so the saved request's id remains in the ini even
                // if registration fails below.
                wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.ID_LI_INI_KEY.getValue(), idLi);
                wini.store();
            } catch (Exception e) {
                String message = "Erro ao tentar SALVAR a Licen\u00e7a de Importa\u00e7\u00e3o " + e.getMessage();
                util.addError(message);
                return -1;
            }

            // REGISTRAR
            try {
                if (exibeDialog) {
                    DialogThreads.setMessage(navigationContext.getThreadNumber(), "Registrando LI " + idLi);
                }

                // Registration posts only the id of the saved request, as the single selected
                // item.
                formParameters = new ArrayList<>();
                formParameters.add(new BasicNameValuePair("itensSelecionados", idLi));

                logger.info("Realizando o registro da LI");
                // Exceptions from this post are ignored. Whether the step worked is decided only
                // by the Location header read next.
                try {
                    post(WebSolution.MAIN_URL + "li_web-7/liweb_registrar_li_selecionada.do",
                            new UrlEncodedFormEntity(formParameters), true);
                } catch (Exception e) {
                }

                logger.info("Recuperando Location para recupera\u00e7\u00e3o do diagn\u00f3stico.");
                // The header value is trimmed and all spaces are removed; for example, " abc def "
                // becomes "abcdef". Without a Location header the action requests the logout page,
                // marks the context as failed and returns -1 without adding a message.
                String location = getResponseHeaderValue("Location") != null ?
                        getResponseHeaderValue("Location").trim().replaceAll(" ", "") : null;
                logger.info("Recuperando url para redirecionamento do diagn\u00f3stico: " + location);

                if (StringUtils.isEmpty(location)) {
                    if (exibeDialog) {
                        DialogThreads.setMessage(navigationContext.getThreadNumber(), "Sem link de redirecionamento para diagn\u00f3stico");
                    }
                    get(WebSolution.MAIN_URL + "siscomexImpweb-7/public/pages/logout.jsp");
                    navigationContext.setHasError(true);
                    return -1;
                }

                if (exibeDialog) {
                    DialogThreads.setMessage(navigationContext.getThreadNumber(), "Redirecionado para diagn\u00f3stico");
                }
                get(location);

                // If the diagnosis page cannot be parsed, document keeps the menu page loaded
                // earlier, and the transmission-number check at 298 then decides the outcome.
                try {
                    document = getResponseDocument();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                String message = "Erro ao tentar REGISTRAR a Licen\u00e7a de Importa\u00e7\u00e3o " + e;
                util.addError(message);
                return -1;
            }

            logger.info("Verificando se a busca est\u00e1 ok...");
            // The transmission number sits in the second header cell of the first row in the
            // second fieldset. An empty value means the expected diagnosis table was not found.
            String retNumberTransmission = getValueByCssPath("#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(1) > th:nth-child(2)", document);
            if (StringUtils.isEmpty(retNumberTransmission)) {
                util.addError("N\u00e3o foi poss\u00edvel realizar a busca do diagnostico da LI, n\u00famero de transmiss\u00e3o n\u00e3o encontrado.");
                return -1;
            }
            logger.info("Busca OK...");


            logger.info("Recuperando dados do site...");
            if (exibeDialog) {
                DialogThreads.setMessage(navigationContext.getThreadNumber(), "Recuperando dados do site");
            }
            // 1) Recuperar n\u00ba transmiss\u00e3o
            retNumberTransmission = getValueByCssPath("#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(1) > th:nth-child(2)", document);
            // Hyphens are removed; for example, "1234-5" becomes "12345".
            retNumberTransmission = retNumberTransmission.replaceAll("-", "");
            logger.info("N\u00famero do transmiss\u00e3o recuperado do site: " + retNumberTransmission);

            // 2) Recuperar Identifica\u00e7\u00e3o da LI
            String retIdentificationRequestLi = getValueByCssPath(
                    "#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(2) > th:nth-child(2)", document);
            logger.info("Identifica\u00e7\u00e3o da LI recuperado do site: : " + retIdentificationRequestLi);

            // 3) Recuperar N\u00ba da LI
            String numberLi = getValueByCssPath("#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(3) > th:nth-child(2) > b", document);
            // The LI number is read from the bold text in the third row, with slashes and hyphens
            // removed. For example, "23/1234567-8" becomes "2312345678".
            numberLi = numberLi.replaceAll("/", "");
            numberLi = numberLi.replaceAll("-", "");
            logger.info("N\u00famero da LI recuperado do site: : " + numberLi);

            // 4) Recuperar Data do registro
            String registerDate = getValueByCssPath("#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(4) > th:nth-child(2)", document);
            logger.info("Data de registro recuperado do site: : " + registerDate);

            // These three values are put into the send section before the success check, so they
            // are written by the store at 370 whichever branch is taken.
            wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), "NUM_TRANSMISSAO", retNumberTransmission);
            wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), "NUM_LI", numberLi);
            wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), "DATA_REGISTRO", registerDate);

            final String MESSAGE_SUCCESS = "LI registrada com sucesso";
            String message = getValueByCssPath("#box > div > fieldset:nth-child(3) > table > tbody > tr > td > b", document);

            // Success is decided by comparing the bold text in the third fieldset, ignoring case,
            // with the expected message.
            if (MESSAGE_SUCCESS.equalsIgnoreCase(message)) {
                // Chama action de consulta para salvar a li resultante
                wini.put(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.NUM_LI_INI_KEY.getValue(), numberLi);
                chainAction(ConsultLicenseImportAction.class);
                wini.remove(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.NUM_LI_INI_KEY.getValue());
            } else {

                String prefix = "LINHA";

                // Each table cell inside the fieldset with class errodiagborda is taken as one
                // error line.
                final String cssPath = "#box > div > fieldset.errodiagborda > table > tbody > tr > td";
                HashMap<String, String> errors = getValueByCssPath(cssPath, document, prefix);

                // Errors go into a LISTA_ERRO section under keys LINHA.1, LINHA.2 and so on. The
                // HashMap does not keep insertion order, so only the number in the key tells a
                // line's position.
                Profile.Section section = wini.add("LISTA_ERRO");
                logger.info("[INFO SFW/TR] - Adicionando erros no ini");

                Iterator<Map.Entry<String, String>> it = errors.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> error = it.next();
                    logger.info("[INFO SFW/TR] - Valor HTML Puro: " + error.getValue());
                    // jsoup's html() returns entity-encoded text, so entities such as &amp; are
                    // turned back into characters before they are stored.
                    String value = StringEscapeUtils.unescapeHtml4(error.getValue());
                    logger.info("[INFO SFW/TR] - Valor Convertido unescapeHtml4: " + value);
                    section.add(error.getKey().toString(), value);
                }
                // The error status is written only into sections that already exist; absent
                // sections are not created here.
                if (wini.containsKey(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue())) {
                    wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), Property.STATUS_INI_KEY.getValue(), STATUS_ERROR);
                }
                if (wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())) {
                    wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.STATUS_INI_KEY.getValue(), STATUS_ERROR);
                }
            }

            // Grava o retorno do diagn\u00f3stico no ini
            try {
                // A store failure is reported as a WebNavigationException rather than a -1 return,
                // so the caller sees an exception instead of an error code.
                wini.store();
            } catch (Exception e) {
                throw new WebNavigationException("[DIAGNOSTICO] Erro ao tentar gravar retorno da consulta de LI");
            }

        } else {
            String message = "Erro ao tentar recuperar objetos a serem enviados para o registro de LI.";
            util.addError(message);
            return -1;
        }

        return 0;
    }

    /**
     * Never returns null. When the text cannot be parsed, including a null argument, it returns a
     * substitute object whose msgError holds a fixed message, so callers handle a bad reply as a
     * save error. The substitute uses single quotes, which org.json accepts.
     */
    private JSONObject getJsonResponse(String json) {
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (Exception e) {
            json = "{'msgError':'Erro ao tentar converter resposta dos dados recuperados ao salvar solicita\u00e7\u00e3o de LI.'}";
            object = new JSONObject(json);
        }
        return object;
    }

    /**
     * Blanks the value of the first pair whose name matches param, ignoring case, and keeps its
     * position in the list. The list is changed in place and returned. The same list comes back
     * unchanged for an empty param, a null list or an empty list. For example, [aba=1, idLI=42,
     * x=y] with idLI becomes [aba=1, idLI=, x=y].
     */
    private List<NameValuePair> removeParam(List<NameValuePair> formParameters, String param, boolean addEmptyParma) {
        if (StringUtils.isEmpty(param)) {
            return formParameters;
        }

        if (formParameters == null) {
            return formParameters;
        }

        if (formParameters.isEmpty()) {
            return formParameters;
        }
        int index = 0;
        for (NameValuePair nameValuePair : formParameters) {
            if (param.equalsIgnoreCase(nameValuePair.getName())) {
                // The break right after this replacement stops the for-each before it can advance
                // over the list it has just changed.
                formParameters.remove(index);
                formParameters.add(index, new BasicNameValuePair(param, EMPTY));
                break;
            }
            index++;
        }

        return formParameters;
    }

    /**
     * The pair order here is the order of the posted form body. The blank product fields come
     * first, then the pairs are appended tab by tab: basic, provider, merchandise and negotiation.
     * Values taken from the license may be null, and BasicNameValuePair allows a null value.
     */
    private List<NameValuePair> getParametersRegisterLi(ImportLicense li) {
        List<NameValuePair> formParameters = new ArrayList<>();
        JsonObject data = new JsonObject();
        data.add("data", new JsonArray());
        formParameters.add(new BasicNameValuePair("listaCapitulos", EMPTY));
        formParameters.add(new BasicNameValuePair("numeroProtocolo", EMPTY));
        formParameters.add(new BasicNameValuePair("filtro", EMPTY));
        formParameters.add(new BasicNameValuePair("aba", "1"));
        formParameters.add(new BasicNameValuePair("continuarEditando", "n"));
        formParameters.add(new BasicNameValuePair("idLI", li.getIdLi()));
        formParameters.add(new BasicNameValuePair("indicesProdutosUsados", EMPTY));
        formParameters.add(new BasicNameValuePair("numeroLISubstituido", li.getNrLiSubstituido()));
        formParameters.add(new BasicNameValuePair("numeroCPFRepresentanteLegal", li.getNrCpfReprLegal()));
        formParameters.add(new BasicNameValuePair("cdDestaqueNCM", EMPTY));
        formParameters.add(new BasicNameValuePair("numProcessoAnuente", EMPTY));
        formParameters.add(new BasicNameValuePair("siglaOrgaoAnuente", EMPTY));
        formParameters.add(new BasicNameValuePair("unidComercializada", EMPTY));
        formParameters.add(new BasicNameValuePair("qtdeUnidComercializada", EMPTY));
        formParameters.add(new BasicNameValuePair("valorUnitCondicaoVenda", EMPTY));
        formParameters.add(new BasicNameValuePair("especificacaoMercadoria", EMPTY));
        formParameters.add(new BasicNameValuePair("especificacaoMercadoria", EMPTY));
        formParameters.add(new BasicNameValuePair("itemACDrawbackSuspensao", EMPTY));
        formParameters.add(new BasicNameValuePair("marca", EMPTY));
        formParameters.add(new BasicNameValuePair("modelo", EMPTY));
        formParameters.add(new BasicNameValuePair("numeroSerie", EMPTY));
        formParameters.add(new BasicNameValuePair("anoFabricacao", EMPTY));

        formParameters = getTabBasic(formParameters, li);

        formParameters = getTabProvider(formParameters, li);

        formParameters = getTabMerchandise(formParameters, li);

        formParameters = getTabNegotiation(formParameters, li);

        return formParameters;
    }

    /**
     * Appends, in order, the user identification, the importer fields, three dispatch-related
     * codes and the complementary information text.
     */
    private List<NameValuePair> getTabBasic(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        formParameters = getUseOfImporter(formParameters, li);

        formParameters = getTypeImporter(formParameters, li);

        formParameters = getDataAssist(formParameters, li);

        formParameters = getAdditionalInformation(formParameters, li);

        return formParameters;
    }

    private List<NameValuePair> getUseOfImporter(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }
        formParameters.add(new BasicNameValuePair("numeroIdentUsuario", li.getNrIdentUsuario()));
        return formParameters;
    }

    private List<NameValuePair> getTypeImporter(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        String tpImporter = getValueByAttribute("value", "tpImportador", document);
        // The hidden tpImportador value from the menu page is sent as is. It falls back to S when
        // the page, the element or its value attribute is empty or missing.
        tpImporter = !EMPTY.equals(tpImporter) ? tpImporter : "S";

        formParameters.add(new BasicNameValuePair("tpImportador", tpImporter));

        // Importer type 1 sends the CNPJ twice: masked, and raw under numeroIdentImportador. For
        // example, 12345678000190 is sent masked as 12.345.678/0001-90. Any other type sends these
        // three fields empty.
        if ("1".equals(li.getCdTipoImportador())) {
            formParameters.add(new BasicNameValuePair("tipoImportador", "1"));
            formParameters.add(new BasicNameValuePair("cnpjImportador", format("##.###.###/####-##", li.getNrImportador())));
            formParameters.add(new BasicNameValuePair("numeroIdentImportador", li.getNrImportador()));
        } else {
            formParameters.add(new BasicNameValuePair("tipoImportador", EMPTY));
            formParameters.add(new BasicNameValuePair("cnpjImportador", EMPTY));
            formParameters.add(new BasicNameValuePair("numeroIdentImportador", EMPTY));
        }

        // Defaults
        formParameters.add(new BasicNameValuePair("cpfImportador", EMPTY));
        // The individual and diplomatic-institution fields are always posted empty, whatever the
        // importer type.
        formParameters.add(new BasicNameValuePair("identificacaoPF", EMPTY));
        formParameters.add(new BasicNameValuePair("nomeImportadorPF", EMPTY));
        formParameters.add(new BasicNameValuePair("paisPF", EMPTY));
        formParameters.add(new BasicNameValuePair("telefonePF", EMPTY));
        formParameters.add(new BasicNameValuePair("logradouroPF", EMPTY));
        formParameters.add(new BasicNameValuePair("numeroPF", EMPTY));
        formParameters.add(new BasicNameValuePair("complementoPF", EMPTY));
        formParameters.add(new BasicNameValuePair("cidadePF", EMPTY));

        formParameters.add(new BasicNameValuePair("identificacaoInstituicao", EMPTY));
        formParameters.add(new BasicNameValuePair("paisOrgaosDiplomaticos", EMPTY));
        formParameters.add(new BasicNameValuePair("telefone", EMPTY));
        formParameters.add(new BasicNameValuePair("logradouro", EMPTY));
        formParameters.add(new BasicNameValuePair("numero", EMPTY));
        formParameters.add(new BasicNameValuePair("complemento", EMPTY));
        formParameters.add(new BasicNameValuePair("bairro", EMPTY));
        formParameters.add(new BasicNameValuePair("cep", EMPTY));
        formParameters.add(new BasicNameValuePair("municipio", EMPTY));
        formParameters.add(new BasicNameValuePair("codigoUF", EMPTY));

        return formParameters;
    }

    private List<NameValuePair> getDataAssist(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }
        // Copies three codes from the license unchanged. The form field cdUrfEntrada takes the
        // license's CdUrfEntrMerc value.
        formParameters.add(new BasicNameValuePair("cdPaisProcMerc", li.getCdPaisProcMerc()));
        formParameters.add(new BasicNameValuePair("cdUrfDespacho", li.getCdUrfDespacho()));
        formParameters.add(new BasicNameValuePair("cdUrfEntrada", li.getCdUrfEntrMerc()));
        return formParameters;
    }

    private List<NameValuePair> getAdditionalInformation(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }
        formParameters.add(new BasicNameValuePair("txInfoComplementar", li.getTxInfoCompl()));
        return formParameters;
    }

    private List<NameValuePair> getTabProvider(List<NameValuePair> formParameters, ImportLicense li) {
        // getTypeProvider has no null check of its own. It relies on getTabBasic, which always
        // returns a non-null list.
        formParameters = getTypeProvider(formParameters, li);
        return formParameters;
    }

    private List<NameValuePair> getTypeProvider(List<NameValuePair> formParameters, ImportLicense li) {
        String tpProvider = getValueByAttribute("value", "tpFornecedor", document);
        // Same fallback as the other tp* fields: an empty or missing hidden value becomes S.
        tpProvider = !EMPTY.equals(tpProvider) ? tpProvider : "S";

        formParameters.add(new BasicNameValuePair("tpFornecedor", tpProvider));

        // The supplier and manufacturer email and contact fields are sent for every
        // manufacturer-absence code.
        formParameters.add(new BasicNameValuePair("emailFornecEstr", li.getEmailFornecEstr()));
        formParameters.add(new BasicNameValuePair("responsavelFornecEstr", li.getResponsavelFornecEstr()));
        formParameters.add(new BasicNameValuePair("emailFabricMerc", li.getEmailFabricMerc()));
        formParameters.add(new BasicNameValuePair("responsavelFabricMerc", li.getResponsavelFabricMerc()));

        // Code 1 sends the foreign supplier's name, country and address, and posts every
        // manufacturer field empty.
        if ("1".equals(li.getCdAusenciaFabric())) {
            formParameters.add(new BasicNameValuePair("tipoFornecedor", li.getCdAusenciaFabric()));
            formParameters.add(new BasicNameValuePair("nomeFornecEstr", li.getNmFornEstr()));
            formParameters.add(new BasicNameValuePair("cdPaisAquisMerc", li.getCdPaisAquisMerc()));
            formParameters.add(new BasicNameValuePair("edLogrFornecEstr", li.getEdLogrFornEstr()));
            formParameters.add(new BasicNameValuePair("edNumeroFornecEstr", li.getEdNrFornEstr()));
            formParameters.add(new BasicNameValuePair("edComplFornecEstr", li.getEdComplFornEstr()));
            formParameters.add(new BasicNameValuePair("edCidadeFornecEstr", li.getEdCidadFornEstr()));
            formParameters.add(new BasicNameValuePair("edEstFornecEstr", li.getEdEstadFornEstr()));

            // Defaults
            formParameters.add(new BasicNameValuePair("nomeFabricMerc", EMPTY));
            formParameters.add(new BasicNameValuePair("cdPaisOrigMerc", EMPTY));
            formParameters.add(new BasicNameValuePair("edLogrFabric", EMPTY));
            formParameters.add(new BasicNameValuePair("edNumeroFabric", EMPTY));
            formParameters.add(new BasicNameValuePair("edComplFabric", EMPTY));
            formParameters.add(new BasicNameValuePair("edCidadeFabric", EMPTY));
            formParameters.add(new BasicNameValuePair("edEstadoFabric", EMPTY));
        }

        // Code 2 sends both the supplier and the manufacturer data from the license.
        if ("2".equals(li.getCdAusenciaFabric())) {
            formParameters.add(new BasicNameValuePair("tipoFornecedor", li.getCdAusenciaFabric()));
            formParameters.add(new BasicNameValuePair("nomeFornecEstr", li.getNmFornEstr()));
            formParameters.add(new BasicNameValuePair("cdPaisAquisMerc", li.getCdPaisAquisMerc()));
            formParameters.add(new BasicNameValuePair("edLogrFornecEstr", li.getEdLogrFornEstr()));
            formParameters.add(new BasicNameValuePair("edNumeroFornecEstr", li.getEdNrFornEstr()));
            formParameters.add(new BasicNameValuePair("edComplFornecEstr", li.getEdComplFornEstr()));
            formParameters.add(new BasicNameValuePair("edCidadeFornecEstr", li.getEdCidadFornEstr()));
            formParameters.add(new BasicNameValuePair("edEstFornecEstr", li.getEdEstadFornEstr()));
            formParameters.add(new BasicNameValuePair("nomeFabricMerc", li.getNmFabricanteMerc()));
            formParameters.add(new BasicNameValuePair("cdPaisOrigMerc", li.getCdPaisOrigMerc()));
            formParameters.add(new BasicNameValuePair("edLogrFabric", li.getEdLogrFabric()));
            formParameters.add(new BasicNameValuePair("edNumeroFabric", li.getEdNrFabric()));
            formParameters.add(new BasicNameValuePair("edComplFabric", li.getEdComplFabric()));
            formParameters.add(new BasicNameValuePair("edCidadeFabric", li.getEdCidadFabric()));
            formParameters.add(new BasicNameValuePair("edEstadoFabric", li.getEdEstadoFabric()));
        }

        // Code 3 sends the supplier data plus the unknown-origin country and blanks the
        // manufacturer fields. The else below belongs to this check only, so codes 1 and 2 also
        // post cdPaisOrigProdDesconhecido empty. Any code outside 1 to 3 posts only tpFornecedor,
        // the contact fields and that empty field.
        if ("3".equals(li.getCdAusenciaFabric())) {
            formParameters.add(new BasicNameValuePair("tipoFornecedor", li.getCdAusenciaFabric()));
            formParameters.add(new BasicNameValuePair("nomeFornecEstr", li.getNmFornEstr()));
            formParameters.add(new BasicNameValuePair("cdPaisAquisMerc", li.getCdPaisAquisMerc()));
            formParameters.add(new BasicNameValuePair("cdPaisOrigProdDesconhecido", li.getCdPaisOrigProdDesconhecido()));

            formParameters.add(new BasicNameValuePair("edLogrFornecEstr", li.getEdLogrFornEstr()));
            formParameters.add(new BasicNameValuePair("edNumeroFornecEstr", li.getEdNrFornEstr()));
            formParameters.add(new BasicNameValuePair("edComplFornecEstr", li.getEdComplFornEstr()));
            formParameters.add(new BasicNameValuePair("edCidadeFornecEstr", li.getEdCidadFornEstr()));
            formParameters.add(new BasicNameValuePair("edEstFornecEstr", li.getEdEstadFornEstr()));

            // Defaults
            formParameters.add(new BasicNameValuePair("nomeFabricMerc", EMPTY));
            formParameters.add(new BasicNameValuePair("cdPaisOrigMerc", EMPTY));
            formParameters.add(new BasicNameValuePair("edLogrFabric", EMPTY));
            formParameters.add(new BasicNameValuePair("edNumeroFabric", EMPTY));
            formParameters.add(new BasicNameValuePair("edComplFabric", EMPTY));
            formParameters.add(new BasicNameValuePair("edCidadeFabric", EMPTY));
            formParameters.add(new BasicNameValuePair("edEstadoFabric", EMPTY));
        } else {
            formParameters.add(new BasicNameValuePair("cdPaisOrigProdDesconhecido", EMPTY));
        }

        return formParameters;
    }

    /**
     * Appends general merchandise data, merchandise condition, the NCM highlights list, the
     * consenting processes list and the drawback goods list, in that order.
     */
    private List<NameValuePair> getTabMerchandise(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        formParameters = getGeneralDataMerchandise(formParameters, li);

        formParameters = getConditionMerchandise(formParameters, li);

        formParameters = getContrastNcm(formParameters, li);

        formParameters = getConsentingProcess(formParameters, li);

        formParameters = getDrawbackParams(formParameters, li);

        return formParameters;
    }

    private List<NameValuePair> getGeneralDataMerchandise(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }
        // The NCM code is masked; for example, 84713012 becomes 8471.30.12. A null code is sent as
        // a null value, because format returns null for null input.
        formParameters.add(new BasicNameValuePair("cdSubItemNCM", format("####.##.##", li.getCdMercadoriaNcm())));
        formParameters.add(new BasicNameValuePair("unidMedidaEstatistica", li.getUnidadeEstatistica()));
        formParameters.add(new BasicNameValuePair("cdNaladiSh", li.getCdMercNaladiSh()));
        formParameters.add(new BasicNameValuePair("numeroPesoLiquidoMerc", EMPTY));
        formParameters.add(new BasicNameValuePair("cdMoedaNegociada", li.getCdMoedaNegociada()));
        formParameters.add(new BasicNameValuePair("cdIncontermsVenda", li.getCdIncotermsVenda()));
        formParameters.add(new BasicNameValuePair("valorMercLocalEmb", EMPTY));
        formParameters.add(new BasicNameValuePair("quantidadeUnidEstatistica", EMPTY));
        return formParameters;
    }

    private List<NameValuePair> getConditionMerchandise(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        String tpConditionMerchandise = getValueByAttribute("value", "tpCondMercadoria", document);
        // An empty or missing hidden tpCondMercadoria value becomes S.
        tpConditionMerchandise = !EMPTY.equals(tpConditionMerchandise) ? tpConditionMerchandise : "S";

        formParameters.add(new BasicNameValuePair("tpCondMercadoria", tpConditionMerchandise));
        formParameters.add(new BasicNameValuePair("condicaoMercadoria", li.getCondicaoMercadoria()));
        formParameters.add(new BasicNameValuePair("parametroTipoEnquadramentoMaterialUsado", li.getParametroTipoEnquadramentoMaterialUsado()));
        formParameters.add(new BasicNameValuePair("parametroTipoOperacao", li.getParametroTipoOperacao()));

        return formParameters;
    }

    /**
     * Sends the highlights as one JSON field shaped like {"data":[{"numeroDestaqueNCM":"001"}]}. A
     * null or empty list gives {"data":[]}.
     */
    private List<NameValuePair> getContrastNcm(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        JsonArray datas = new JsonArray();
        JsonObject data = null;

        if ((li.getDestaques() != null) && (!li.getDestaques().isEmpty())) {
            for (DetailNcmLI d : li.getDestaques()) {
                data = new JsonObject();
                data.addProperty("numeroDestaqueNCM", d.getNrDestaqueNcm());
                datas.add(data);
            }
        }

        data = new JsonObject();
        data.add("data", datas);

        formParameters.add(new BasicNameValuePair("listaDestaqueNCM", String.valueOf(data)));
        return formParameters;
    }

    /**
     * For each process, fetches the agency description from the site using the agency code. Any
     * failure in that request or in reading descricao leaves the description empty. Each entry
     * carries the process number, agency code and description, wrapped as {"data":[...]}.
     */
    private List<NameValuePair> getConsentingProcess(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        JsonArray datas = new JsonArray();
        JsonObject data = null;

        if ((li.getProcessosAnuentes() != null) && (!li.getProcessosAnuentes().isEmpty())) {
            for (ConsentingProcess p : li.getProcessosAnuentes()) {
                data = new JsonObject();
                data.addProperty("numeroProcAnuente", p.getNrProcAnuente());
                data.addProperty("sgOrgProcAnuente", p.getSgOrgProcAnuent());

                String description = EMPTY;

                try {
                    get(WebSolution.MAIN_URL + "li_web-7/liweb_buscar_descricao.do?codigo=" + p.getSgOrgProcAnuent() +
                            "&campo=orgaoAnuente&campoExtra=%27%27");
                    String dmSgOrgProcAnuente = getResponseContent();

                    JSONObject response = getJsonResponse(dmSgOrgProcAnuente);
                    description = response.getString("descricao");
                } catch (Exception e) {
                }

                data.addProperty("dmSgOrgProcAnuente", description);
                datas.add(data);
            }
        }

        data = new JsonObject();
        data.add("data", datas);

        formParameters.add(new BasicNameValuePair("listaProcAnuentes", String.valueOf(data)));
        return formParameters;
    }

    private List<NameValuePair> getDrawbackParams(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        String tpDrawbackSystem = getValueByAttribute("value", "tpSistemaDrawback", document);
        // An empty or missing hidden tpSistemaDrawback value becomes S. The drawback indicator is
        // sent twice, under inRegDrawback and temSistemaDrawback.
        tpDrawbackSystem = !EMPTY.equals(tpDrawbackSystem) ? tpDrawbackSystem : "S";

        formParameters.add(new BasicNameValuePair("tpSistemaDrawback", tpDrawbackSystem));
        formParameters.add(new BasicNameValuePair("inRegDrawback", li.getInRegDrawback()));
        formParameters.add(new BasicNameValuePair("temSistemaDrawback", li.getInRegDrawback()));

        JsonArray datas = new JsonArray();
        JsonObject data = null;

        // Both counters start at 1 and rise together, so three goods get sequencialProduto and
        // indiceProduto values 1, 2 and 3. An indicator outside 1 to 5 leaves each entry with only
        // these counters plus brand, model, serial number and year.
        if ((li.getMercadorias() != null) && (!li.getMercadorias().isEmpty())) {
            int sequencialProduto = 1;
            int indiceProduto = 1;
            for (DetailMerchandiseWithTreatment item : li.getMercadorias()) {
                data = new JsonObject();

                data.addProperty("sequencialProduto", sequencialProduto);
                data.addProperty("indiceProduto", indiceProduto);

                data.addProperty("marca", item.getTxMarca());
                data.addProperty("modelo", item.getTxModelo());
                data.addProperty("numeroSerie", item.getNrNumSerie());
                data.addProperty("anoFabricacao", item.getTxAnoFabricacao());

                // Indicator 1 sends the full set: the detailed description, the drawback item, and
                // the drawback values as both local embarkation fields. The net weight goes into
                // both weight fields.
                if ("1".equals(li.getInRegDrawback())) {
                    data.addProperty("nmUnMedidComer", item.getNmUnMedidComer());
                    data.addProperty("quantidadeUnidEstatistica", item.getQtProdDrawback());
                    data.addProperty("quantidadeMercUnComerc", item.getQtMercUnComerc());
                    data.addProperty("valorUnidCondVenda", item.getVlUnidCondVenda());
                    data.addProperty("valorTotal", item.getVlTotal());
                    data.addProperty("txDescDetalhadoMerc", item.getTxDescDetMerc());
                    data.addProperty("itemACDrawbackSuspensao", item.getNrItemDrawback());
                    data.addProperty("numeroPesoLiqMerc", item.getVlPesoLiqTotalKg());
                    data.addProperty("pesoTotal", item.getVlPesoLiqTotalKg());

                    data.addProperty("valorMercLocalEmb", item.getVlProdDrawback());
                    data.addProperty("valorTotalLocalEmbarque", item.getVlProdDrawback());
                }

                // Indicator 2 sends the same fields as indicator 1, except that the detailed
                // description is posted empty.
                if ("2".equals(li.getInRegDrawback())) {
                    data.addProperty("nmUnMedidComer", item.getNmUnMedidComer());
                    data.addProperty("quantidadeUnidEstatistica", item.getQtProdDrawback());
                    data.addProperty("quantidadeMercUnComerc", item.getQtMercUnComerc());
                    data.addProperty("valorUnidCondVenda", item.getVlUnidCondVenda());
                    data.addProperty("valorTotal", item.getVlTotal());

                    // Defaults
                    data.addProperty("txDescDetalhadoMerc", EMPTY);

                    data.addProperty("itemACDrawbackSuspensao", item.getNrItemDrawback());
                    data.addProperty("numeroPesoLiqMerc", item.getVlPesoLiqTotalKg());
                    data.addProperty("pesoTotal", item.getVlPesoLiqTotalKg());

                    data.addProperty("valorMercLocalEmb", item.getVlProdDrawback());
                    data.addProperty("valorTotalLocalEmbarque", item.getVlProdDrawback());
                }

                // Indicator 3 uses the statistical quantity and the total local embarkation value
                // in place of the drawback quantity and value, and posts the drawback item empty.
                if ("3".equals(li.getInRegDrawback())) {
                    data.addProperty("nmUnMedidComer", item.getNmUnMedidComer());
                    data.addProperty("quantidadeUnidEstatistica", item.getQtUnEstatistica());
                    data.addProperty("quantidadeMercUnComerc", item.getQtMercUnComerc());
                    data.addProperty("valorUnidCondVenda", item.getVlUnidCondVenda());
                    data.addProperty("valorTotal", item.getVlTotal());
                    data.addProperty("txDescDetalhadoMerc", item.getTxDescDetMerc());

                    // Defaults
                    data.addProperty("itemACDrawbackSuspensao", EMPTY);

                    data.addProperty("numeroPesoLiqMerc", item.getVlPesoLiqTotalKg());
                    data.addProperty("pesoTotal", item.getVlPesoLiqTotalKg());

                    data.addProperty("valorMercLocalEmb", item.getVltotLocalEmb());
                    data.addProperty("valorTotalLocalEmbarque", item.getVltotLocalEmb());
                }

                // Indicator 4 sends exactly the same fields and sources as indicator 2.
                if ("4".equals(li.getInRegDrawback())) {
                    data.addProperty("nmUnMedidComer", item.getNmUnMedidComer());
                    data.addProperty("quantidadeUnidEstatistica", item.getQtProdDrawback());
                    data.addProperty("quantidadeMercUnComerc", item.getQtMercUnComerc());
                    data.addProperty("valorUnidCondVenda", item.getVlUnidCondVenda());
                    data.addProperty("valorTotal", item.getVlTotal());

                    // Defaults
                    data.addProperty("txDescDetalhadoMerc", EMPTY);

                    data.addProperty("itemACDrawbackSuspensao", item.getNrItemDrawback());
                    data.addProperty("numeroPesoLiqMerc", item.getVlPesoLiqTotalKg());
                    data.addProperty("pesoTotal", item.getVlPesoLiqTotalKg());

                    data.addProperty("valorMercLocalEmb", item.getVlProdDrawback());
                    data.addProperty("valorTotalLocalEmbarque", item.getVlProdDrawback());
                }

                // Indicator 5 is like indicator 1, but omits the itemACDrawbackSuspensao key from
                // each entry.
                if ("5".equals(li.getInRegDrawback())) {
                    data.addProperty("nmUnMedidComer", item.getNmUnMedidComer());
                    data.addProperty("quantidadeUnidEstatistica", item.getQtProdDrawback());
                    data.addProperty("quantidadeMercUnComerc", item.getQtMercUnComerc());
                    data.addProperty("valorUnidCondVenda", item.getVlUnidCondVenda());
                    data.addProperty("valorTotal", item.getVlTotal());
                    data.addProperty("txDescDetalhadoMerc", item.getTxDescDetMerc());

                    data.addProperty("numeroPesoLiqMerc", item.getVlPesoLiqTotalKg());
                    data.addProperty("pesoTotal", item.getVlPesoLiqTotalKg());

                    data.addProperty("valorMercLocalEmb", item.getVlProdDrawback());
                    data.addProperty("valorTotalLocalEmbarque", item.getVlProdDrawback());
                }
                datas.add(data);
                sequencialProduto++;
                indiceProduto++;
            }
        }

        data = new JsonObject();
        data.add("data", datas);

        formParameters.add(new BasicNameValuePair("listaMercadorias", String.valueOf(data)));
        return formParameters;
    }

    /**
     * Appends the tax regime fields, the tariff agreement fields and the exchange cover fields, in
     * that order.
     */
    private List<NameValuePair> getTabNegotiation(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        formParameters = getRegimeTaxes(formParameters, li);

        formParameters = getAgreementTaxes(formParameters, li);

        formParameters = getCoverExchange(formParameters, li);

        return formParameters;
    }

    private List<NameValuePair> getRegimeTaxes(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        formParameters.add(new BasicNameValuePair("cdRegimeTrib", li.getCdRegimeTributar()));
        formParameters.add(new BasicNameValuePair("cdFundLegal", li.getCdFundLegRegime()));

        // The drawback register number is sent only for regime 5 with legal basis 16, and the
        // drawback act number only for regime 3 with legal basis 16. Otherwise each is posted
        // empty. For example, regime 5 with basis 16 fills numeroRegDrawback and empties
        // numeroAtoDrawback.
        if ("5".equals(li.getCdRegimeTributar()) && "16".equals(li.getCdFundLegRegime())) {
            formParameters.add(new BasicNameValuePair("numeroRegDrawback", li.getNrRegDrawback()));
        } else {
            formParameters.add(new BasicNameValuePair("numeroRegDrawback", EMPTY));
        }

        if ("3".equals(li.getCdRegimeTributar()) && "16".equals(li.getCdFundLegRegime())) {
            formParameters.add(new BasicNameValuePair("numeroAtoDrawback", li.getNrAtoDrawback()));
        } else {
            formParameters.add(new BasicNameValuePair("numeroAtoDrawback", EMPTY));
        }

        return formParameters;
    }

    private List<NameValuePair> getAgreementTaxes(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        String tpAgreementTaxes = getValueByAttribute("value", "tpAcordoTarifario", document);
        // An empty or missing hidden tpAcordoTarifario value becomes S.
        tpAgreementTaxes = !EMPTY.equals(tpAgreementTaxes) ? tpAgreementTaxes : "S";
        formParameters.add(new BasicNameValuePair("tpAcordoTarifario", tpAgreementTaxes));

        List<String> options = new ArrayList<>();
        options.add("1");
        options.add("2");
        options.add("3");
        options.add("4");

        // A code outside 1 to 4, including null since ArrayList.contains(null) is false here,
        // posts both fields empty. Codes 1, 3 and 4 post only cdTipoAcordoTar, with no
        // cdAcordoAladi key. Code 2 posts both.
        if (!options.contains(li.getCdTipoAcordoTar())) {
            formParameters.add(new BasicNameValuePair("cdTipoAcordoTar", EMPTY));
            formParameters.add(new BasicNameValuePair("cdAcordoAladi", EMPTY));
        }

        if ("1".equals(li.getCdTipoAcordoTar())) {
            formParameters.add(new BasicNameValuePair("cdTipoAcordoTar", li.getCdTipoAcordoTar()));
        }

        if ("2".equals(li.getCdTipoAcordoTar())) {
            formParameters.add(new BasicNameValuePair("cdTipoAcordoTar", li.getCdTipoAcordoTar()));
            formParameters.add(new BasicNameValuePair("cdAcordoAladi", li.getCdAcordoAladi()));
        }

        if ("3".equals(li.getCdTipoAcordoTar())) {
            formParameters.add(new BasicNameValuePair("cdTipoAcordoTar", li.getCdTipoAcordoTar()));
        }

        if ("4".equals(li.getCdTipoAcordoTar())) {
            formParameters.add(new BasicNameValuePair("cdTipoAcordoTar", li.getCdTipoAcordoTar()));
        }

        return formParameters;
    }

    private List<NameValuePair> getCoverExchange(List<NameValuePair> formParameters, ImportLicense li) {
        if (formParameters == null) {
            formParameters = new ArrayList<>();
        }

        String tpCoverExchange = getValueByAttribute("value", "tpCoberturaCambial", document);
        // An empty or missing hidden tpCoberturaCambial value becomes S.
        tpCoverExchange = !EMPTY.equals(tpCoverExchange) ? tpCoverExchange : "S";
        formParameters.add(new BasicNameValuePair("tpCoberturaCambial", tpCoverExchange));

        List<String> options = new ArrayList<>();
        options.add("1");
        options.add("2");
        options.add("3");
        options.add("4");

        // Every code, known or not, posts all five exchange fields, filling only the ones it uses.
        // Code 1 fills the modality and the payment days, code 2 the modality only, code 3 the
        // financing agency and code 4 the reason for no cover.
        if (!options.contains(li.getCdCobertCambial())) {
            formParameters.add(new BasicNameValuePair("tipoCoberturaCambial", EMPTY));
            formParameters.add(new BasicNameValuePair("cdModalidade", EMPTY));
            formParameters.add(new BasicNameValuePair("quantidadeDiaLimitePgto", EMPTY));
            formParameters.add(new BasicNameValuePair("cdOrgaoFimInter", EMPTY));
            formParameters.add(new BasicNameValuePair("cdMotivoSemCob", EMPTY));
        }

        if ("1".equals(li.getCdCobertCambial())) {
            formParameters.add(new BasicNameValuePair("tipoCoberturaCambial", li.getCdCobertCambial()));
            formParameters.add(new BasicNameValuePair("cdModalidade", li.getCdModalidadePgto()));
            formParameters.add(new BasicNameValuePair("quantidadeDiaLimitePgto", li.getQtDiaLimitePgto()));
            formParameters.add(new BasicNameValuePair("cdOrgaoFimInter", EMPTY));
            formParameters.add(new BasicNameValuePair("cdMotivoSemCob", EMPTY));
        }

        if ("2".equals(li.getCdCobertCambial())) {
            formParameters.add(new BasicNameValuePair("tipoCoberturaCambial", li.getCdCobertCambial()));
            formParameters.add(new BasicNameValuePair("cdModalidade", li.getCdModalidadePgto()));
            formParameters.add(new BasicNameValuePair("quantidadeDiaLimitePgto", EMPTY));
            formParameters.add(new BasicNameValuePair("cdOrgaoFimInter", EMPTY));
            formParameters.add(new BasicNameValuePair("cdMotivoSemCob", EMPTY));
        }

        if ("3".equals(li.getCdCobertCambial())) {
            formParameters.add(new BasicNameValuePair("tipoCoberturaCambial", li.getCdCobertCambial()));
            formParameters.add(new BasicNameValuePair("cdModalidade", EMPTY));
            formParameters.add(new BasicNameValuePair("quantidadeDiaLimitePgto", EMPTY));
            formParameters.add(new BasicNameValuePair("cdOrgaoFimInter", li.getCdOrgaoFinInter()));
            formParameters.add(new BasicNameValuePair("cdMotivoSemCob", EMPTY));
        }

        if ("4".equals(li.getCdCobertCambial())) {
            formParameters.add(new BasicNameValuePair("tipoCoberturaCambial", li.getCdCobertCambial()));
            formParameters.add(new BasicNameValuePair("cdModalidade", EMPTY));
            formParameters.add(new BasicNameValuePair("quantidadeDiaLimitePgto", EMPTY));
            formParameters.add(new BasicNameValuePair("cdOrgaoFimInter", EMPTY));
            formParameters.add(new BasicNameValuePair("cdMotivoSemCob", li.getCdMotivoSemCob()));
        }

        return formParameters;
    }

    /**
     * Returns null for null input. Otherwise the value is fed through a MaskFormatter whose input
     * carries no literals, so the mask inserts them. For example, 12345678000190 with
     * ##.###.###/####-## becomes 12.345.678/0001-90. A ParseException, such as a non-digit in a #
     * slot, returns the raw text instead.
     */
    private static String format(String pattern, Object value) {
        if (value == null) {
            return null;
        }
        try {
            MaskFormatter mask = new MaskFormatter(pattern);
            mask.setValueContainsLiteralCharacters(false);
            return mask.valueToString(value);
        } catch (ParseException e) {
            return value.toString();
        }
    }

    /**
     * Supports three modes: html gives the trimmed inner HTML of the element with the given id,
     * value gives its value attribute, and select treats value as a CSS query and gives the
     * trimmed HTML of all matches. A null document, a missing element or an unknown mode yields
     * the empty string. Only value mode is used in this class.
     */
    private String getValueByAttribute(String attribute, String value, Document document) {
        String response = EMPTY;

        if (document == null) {
            return response;
        }

        try {
            if ("html".equalsIgnoreCase(attribute)) {
                response = document.getElementById(value).html().trim();
            }

            if ("value".equalsIgnoreCase(attribute)) {
                response = document.getElementById(value).attr(attribute);
            }

            if ("select".equalsIgnoreCase(attribute)) {
                response = document.select(value).html().trim();
            }

        } catch (Exception e) {
            return response;
        }

        return response;
    }

    /**
     * Reads the first element matching the CSS path. It sets that element's id to "id" and looks
     * the id up from the element; jsoup's search starts with the element itself, so the result is
     * that element's trimmed inner HTML. No match or a null document returns the empty string. The
     * id attribute stays set in the document.
     */
    private static String getValueByCssPath(String cssPath, Document document) {
        Elements elements = null;
        Element element = null;
        String value = EMPTY;
        try {
            elements = document.select(cssPath);
            element = elements.get(0);
            element.attr("id", "id");
            value = element.getElementById("id").html().trim();
        } catch (Exception e) {
            return value;
        }
        return value;
    }

    /**
     * Gives each matched element an id made of the prefix and its 1-based position, such as
     * LINHA.1, and maps that id to the element's trimmed inner HTML. A null document returns an
     * empty map. An exception partway through returns the entries gathered so far.
     */
    private HashMap<String, String> getValueByCssPath(String cssPath, Document document, String prefix) {
        HashMap<String, String> errors = new HashMap<>();
        Elements elements = null;
        String value = EMPTY;
        try {
            elements = document.select(cssPath);
            if (elements == null) {
                throw new Exception();
            }

            int index = 1;
            for (Element element : elements) {
                String id = prefix + "." + String.valueOf((index));
                element.attr("id", id);
                value = element.getElementById(id).html().trim();
                errors.put(id, value);
                index++;
            }

        } catch (Exception e) {
            return errors;
        }
        return errors;
    }

}

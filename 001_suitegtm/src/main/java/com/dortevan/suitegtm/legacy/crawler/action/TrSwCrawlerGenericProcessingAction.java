/*
 * Runs the actions of a crawler request in order and sends one HTTP exchange for each pending
 * action through the parent web-action helpers. For each action, doAction resolves its parameters
 * from the previous page, from the context's settings or from a file. It sorts them into headers,
 * a raw body or name/value pairs, sends GET, PUT, POST, FILE or DOWNLOAD, runs the configured
 * error checks on the new response and copies that response into the context. Actions already
 * marked executed are skipped, so calling again on the same request resumes at the first pending
 * action. Two private helpers encode query values and keep file names inside the workspace folder.
 */
package com.dortevan.suitegtm.legacy.crawler.action;

import com.dortevan.suitegtm.commons.webnavigation.Dialog;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.legacy.crawler.context.TrSwCrawlerWebContext;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractAction;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractCheckError;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractParam;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerActionGet;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerActionPost;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerCheckErrorExists;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerCheckErrorMessage;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerCheckErrorValue;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerParamDynamic;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerParamOnPage;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerRequest;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseBody;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;

/**
 * Classe de ação genérica para realizar as requisições Web: GET, PUT, POST, FILE e DOWNLOAD
 */
public class TrSwCrawlerGenericProcessingAction extends AbstractWebAction<TrSwCrawlerWebContext> {

    /**
     * Class-wide log4j logger; each action logs its target URI and its log text before sending.
     */
    private static Logger logger = Logger.getLogger(TrSwCrawlerGenericProcessingAction.class);

    /**
     * Recebe o objeto request contendo a lista de ações, parametros e outras propriedades
     */
    private TrSwCrawlerRequest request;

    /**
     * flag para indicar se esta action deve aceitar todos os códigos http
     */
    private boolean acceptAllHttpStatus;

    /**
     * Construtor padrão da classe. Recebe o request com as informações necessárias para realizar a operação Web (GET,
     * PUT, POST, FILE OU DOWNLOAD).
     *
     * Neste caso, acceptAllHttpStatus vai ser considerado true
     *
     * @param request
     *            com as informações necessárias para realizar a operação Web (GET, PUT, POST, FILE OU DOWNLOAD).
     */
    public TrSwCrawlerGenericProcessingAction(TrSwCrawlerRequest request) {
        this.request = request;
        // True here, so this form behaves like the two-argument constructor called with true.
        this.acceptAllHttpStatus = true;
    }


    /**
     * Construtor que recebe o request com as informações necessárias para realizar a operação Web (GET, PUT, POST,
     * FILE OU DOWNLOAD) e flag indicando o tratamento dos códigos http.
     *
     * @param request
     *            com as informações necessárias para realizar a operação Web (GET, PUT, POST, FILE OU DOWNLOAD).
     * @param acceptAllHttpStatus
     *            se deve aceitar/ignorar qualquer código http.
     */
    public TrSwCrawlerGenericProcessingAction(TrSwCrawlerRequest request, boolean acceptAllHttpStatus) {
        this.request = request;
        this.acceptAllHttpStatus = acceptAllHttpStatus;
    }


    /**
     * Processa as ações do request: manipulação de parâmetros, execução da operação requisitada, verificação de erros
     * e registro da resposta.
     */
    @Override
    protected int doAction(TrSwCrawlerWebContext navigationContext) throws WebNavigationException {

        // Copies the field into the parent's setting at the start of every run, so the value
        // chosen at construction applies to every request this call sends.
        this.setAcceptAllHttpStatus(acceptAllHttpStatus);

        // Actions run in list order, and the same request object carries progress between calls
        // through each action's executed flag.
        for (TrSwCrawlerAbstractAction crawlerAction : request.getActions()) {

            // Se a ação já foi executada, não executa novamente
            if (crawlerAction.getExecuted())
                continue;

            String method = crawlerAction.getMethod();
            String action = crawlerAction.getAction();
            String parameterType = crawlerAction.getParameterType();
            // Relative action paths and referers are appended to this base by plain concatenation,
            // so the base and the action strings must agree on the joining slash.
            String url = request.getUrl();

            // Checked for each action before any sleep or request; a misconfigured action aborts
            // the run and leaves earlier actions marked executed.
            if (url == null || action == null || method == null)
                throw new WebNavigationException("Parâmetros não configurados para realizar esta operação.");

            // ###############################################
            // DORMIR ALGUNS MILISSEGUNDOS
            // ###############################################
            if (crawlerAction.getBeforeSleep() > 0) {

                logger.info("## Aguardando alguns segundos ANTES da execução (" + crawlerAction.getBeforeSleep() + " ms)");

                try {
                    // The pause is in milliseconds; an interrupt only prints the stack trace and
                    // the action goes on.
                    Thread.sleep(crawlerAction.getBeforeSleep());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // Verificar se o action é uma URL inteira
            String uri = action.startsWith("http") ? action : url.concat(action);
            logger.info(uri);
            logger.info(crawlerAction.getLog());

            // VARIÁVEIS DE CONTROLE
            String postBody = "";
            // Built later only for PUT and POST; FILE and DOWNLOAD build their own multipart
            // entity.
            HttpEntity httpEntity = null;
            List<TrSwCrawlerAbstractParam> params = null;
            List<TrSwCrawlerAbstractCheckError> checkErrors = null;
            // Holds the params that are neither headers nor body text, used as query, form fields
            // or both depending on the method.
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            // Headers for this action only; if two params share a key, the later one wins.
            HashMap<String, String> headers = new HashMap<String, String>();

            // variavel para receber o document da operação atual (se houver)
            Document document = navigationContext.getLastDocument();

            // Params are resolved before this action's request, so onPage values come from
            // navigationContext.getLastDocument(), the page state before this exchange.
            try {
                params = crawlerAction.getParams();
            } catch (Exception e) {
                // falha ao obter os parâmetros é ignorada
            }

            try {
                // Any exception from the getter leaves checkErrors null, which skips the whole
                // error-check block below.
                checkErrors = crawlerAction.getCheckError();
            } catch (Exception e) {
                // falha ao obter as verificações de erro é ignorada
            }

            // ###############################################
            // PARÂMETROS / HEADERS
            // ###############################################

            if (params != null) {
                // Each param's value is resolved by its type first, then routed by content type
                // and send type.
                for (TrSwCrawlerAbstractParam abstractParam : params) {

                    // The cast requires every param of type onPage to be a TrSwCrawlerParamOnPage.
                    if ("onPage".equalsIgnoreCase(abstractParam.getType())) {
                        TrSwCrawlerParamOnPage paramOnPage = (TrSwCrawlerParamOnPage) abstractParam;
                        paramOnPage.setValueFromDocument(document);
                    } else if ("fixed".equalsIgnoreCase(abstractParam.getType())) {
                        // parâmetro fixo: valor já definido
                    } else if ("dynamic".equalsIgnoreCase(abstractParam.getType())) {
                        TrSwCrawlerParamDynamic paramDynamic = (TrSwCrawlerParamDynamic) abstractParam;
                        // Dynamic values are looked up in the context's params map.
                        paramDynamic.setValueFromIni(navigationContext.getParams());

                        if (paramDynamic.getContentType().equals("file")) {
                            /**
                             * Se o valor do item dinâmico for um path de arquivo, então o conteúdo do arquivo no path
                             * será usado como valor.
                             */
                            logger.info("## Abrindo conteudo do arquivo " + paramDynamic.getValue());
                            // The value just resolved is treated as a path, and the file's content
                            // replaces it as the param's value.
                            paramDynamic.setValueFromFile(paramDynamic.getValue());
                        }
                    }


                    // Define o tipo de envio do parâmetro
                    if (abstractParam.getContentType().equals("header")) {
                        // A content type of "header" takes priority over the send type, so such a
                        // param becomes a request header even if it is marked body.
                        headers.put(abstractParam.getKey(), abstractParam.getValue());

                    } else if (abstractParam.getSendType().equals("body")) {
                        // Body values are joined with a newline after each; e.g. "a" then "b" give
                        // "a\nb\n". Non-empty text replaces form encoding for PUT and POST.
                        postBody += abstractParam.getValue() + "\n";

                    } else {
                        // All remaining params become name/value pairs.
                        parameters.add(new BasicNameValuePair(abstractParam.getKey(), abstractParam.getValue()));
                    }
                }
            }

            // ###############################################
            // EXECUTAR GET (ENCAMINHAR PARA CLASSE PAI)
            // ###############################################
            if ("GET".equalsIgnoreCase(method)) {

                // parameterType sets the query shape: onlyValue adds slash-separated values,
                // nameValue adds an encoded query string, and any other value adds nothing.
                String parametersString = "";
                for (NameValuePair nameValuePairParam : parameters) {
                    if ("onlyValue".equals(parameterType)) {
                        if (!parametersString.isEmpty()) {
                            // E.g. values "12" and "x" give "12/x", appended straight after the
                            // URI with no leading slash.
                            parametersString = parametersString + "/";
                        }
                        parametersString = parametersString + nameValuePairParam.getValue();
                    }
                    if ("nameValue".equals(parameterType)) {
                        if (parametersString.isEmpty()) {
                            // E.g. pairs a=1 and b="x y" give "?a=1&b=x+y", because URLEncoder
                            // turns a space into "+".
                            parametersString = parametersString + "?";
                        } else {
                            parametersString = parametersString + "&";
                        }
                        parametersString = parametersString + nameValuePairParam.getName() + "=" + encodeQueryValue(nameValuePairParam.getValue());
                    }
                }

                // Adicionar referer (se houver)
                String referer = ((TrSwCrawlerActionGet) crawlerAction).getReferer();
                // A GET action must be a TrSwCrawlerActionGet for the cast above; a relative
                // referer is appended to the base URL like the action path.
                if (referer != null && !referer.isEmpty()) {
                    headers.put("Referer", referer.startsWith("http") ? referer : url.concat(referer));
                }

                // The parent returns -1 on failure, and its stored exception becomes the error;
                // the action stays unexecuted, so a later call resends it.
                if (getWithHeader(uri + parametersString, headers) == -1)
                    throw new WebNavigationException(getLastException());

                // Marked only after a successful send, so a failure in a later step still leaves
                // the GET done.
                crawlerAction.setExecuted(true);

            }

            // ###############################################
            // EXECUTAR PUT (ENCAMINHAR PARA CLASSE PAI)
            // ###############################################
            if ("PUT".equalsIgnoreCase(method)) {

                // Builds the same query as GET. With nameValue and no body text, the same pairs
                // also go into the form entity below.
                String parametersString = "";
                for (NameValuePair nameValuePairParam : parameters) {
                    if ("onlyValue".equals(parameterType)) {
                        if (!parametersString.isEmpty()) {
                            parametersString = parametersString + "/";
                        }
                        parametersString = parametersString + nameValuePairParam.getValue();
                    }
                    if ("nameValue".equals(parameterType)) {
                        if (parametersString.isEmpty()) {
                            parametersString = parametersString + "?";
                        } else {
                            parametersString = parametersString + "&";
                        }
                        parametersString = parametersString + nameValuePairParam.getName() + "=" + encodeQueryValue(nameValuePairParam.getValue());
                    }
                }

                try {
                    // Non-empty body text wins, and the name/value pairs then travel only in the
                    // URL.
                    if (postBody.isEmpty()) {
                        // Se postBody está vazio, enviar os parâmetros encodados
                        httpEntity = new UrlEncodedFormEntity(parameters);
                    } else {
                        // postBody não está vazio, enviar o postBody
                        httpEntity = new ByteArrayEntity(postBody.getBytes("UTF-8"));
                    }

                    // The headers map is passed along with the entity, so header params apply to
                    // PUT as well.
                    if (putWithHeader(uri + parametersString, httpEntity, headers) == -1)
                        throw new WebNavigationException(getLastException());

                    crawlerAction.setExecuted(true);

                } catch (UnsupportedEncodingException e) {
                    // UrlEncodedFormEntity and getBytes both declare this checked exception, which
                    // is rethrown as a navigation exception.
                    throw new WebNavigationException(e.getMessage());
                }
            }


            // ###############################################
            // EXECUTAR POST (ENCAMINHAR PARA CLASSE PAI)
            // ###############################################
            if ("POST".equalsIgnoreCase(method)) {


                try {
                    // Unlike GET and PUT, POST ignores parameterType: pairs go only into the form
                    // body, and only when no body text was built.
                    if (postBody.isEmpty()) {
                        // Se postBody está vazio, enviar os parâmetros encodados
                        httpEntity = new UrlEncodedFormEntity(parameters);
                    } else {
                        // postBody não está vazio, enviar o postBody
                        httpEntity = new ByteArrayEntity(postBody.getBytes("UTF-8"));
                    }

                    // Sent to the plain URI with no query string appended.
                    if (postWithHeader(uri, httpEntity, headers) == -1)
                        throw new WebNavigationException(getLastException());

                    crawlerAction.setExecuted(true);

                } catch (UnsupportedEncodingException e) {
                    throw new WebNavigationException(e.getMessage());
                }
            }

            // ###############################################
            // EXECUTAR FILE / DOWNLOAD
            // ###############################################
            if ("FILE".equalsIgnoreCase(method) || "DOWNLOAD".equalsIgnoreCase(method)) {


                try {
                    // Params are read and resolved again for this method; only onPage and dynamic
                    // types are handled, and dynamic values are looked up again without the
                    // file-content step.
                    params = crawlerAction.getParams();
                } catch (Exception e) {
                    // falha ao obter os parâmetros é ignorada
                }

                try {
                    checkErrors = crawlerAction.getCheckError();
                } catch (Exception e) {
                    // falha ao obter as verificações de erro é ignorada
                }

                if (params != null) {
                    for (TrSwCrawlerAbstractParam abstractParam : params) {
                        if ("onPage".equalsIgnoreCase(abstractParam.getType())) {
                            TrSwCrawlerParamOnPage paramOnPage = (TrSwCrawlerParamOnPage) abstractParam;
                            paramOnPage.setValueFromDocument(document);
                        } else if ("dynamic".equalsIgnoreCase(abstractParam.getType())) {
                            TrSwCrawlerParamDynamic paramDynamic = (TrSwCrawlerParamDynamic) abstractParam;
                            paramDynamic.setValueFromIni(navigationContext.getParams());
                        }
                    }
                }


                // One multipart body serves both methods; with no params it is built with no
                // parts.
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

                // Se tem param, é uploader
                if (params != null) {

                    for (TrSwCrawlerAbstractParam abstractParam : params) {
                        // A text/xml param names a file relative to the workspace folder; it is
                        // attached as a binary part under the param's key, with the file's own
                        // name.
                        if ("text/xml".equalsIgnoreCase(abstractParam.getContentType())) {

                            File fileToSend = new File(navigationContext.getMainWorkspaceFolder() + "\\" + abstractParam.getValue());
                            multipartEntityBuilder.addBinaryBody(abstractParam.getKey(), fileToSend, ContentType.create(abstractParam.getContentType()), fileToSend.getName());
                            multipartEntityBuilder.setBoundary(String.valueOf(fileToSend.getUsableSpace()));
                        }
                        // Text params become plain text parts; params of any other content type
                        // are left out of the multipart body.
                        if ("text".equalsIgnoreCase(abstractParam.getContentType())) {
                            multipartEntityBuilder.addTextBody(abstractParam.getKey(), abstractParam.getValue());
                        }
                    }
                }

                HttpEntity entity = multipartEntityBuilder.build();

                // Se o método for download, tenta fazer download do arquivo (usando post)
                if ("DOWNLOAD".equalsIgnoreCase(method)) {

                    // Unlike the FILE branch below, a download goes on to read response headers
                    // and save the content.
                    logger.info("## Iniciando download da resposta ");

                    // Efetuar Download do arquivo
                    if (post(uri, entity) == -1)
                        throw new WebNavigationException(getLastException());

                    // Headers importantes
                    String contentDisposition = getResponseHeaderValue("Content-Disposition") != null ? getResponseHeaderValue("Content-Disposition") : "";
                    // Missing headers become empty strings, so the lower-case checks below never
                    // see null.
                    String contentType = getResponseHeaderValue("Content-Type") != null ? getResponseHeaderValue("Content-Type") : "";

                    logger.info("## Resposta do Content-Disposition (" + contentDisposition + ")");
                    logger.info("## Resposta do Content-Type (" + contentType + ")");

                    // Stays null unless the content type matches one of the accepted kinds.
                    String fileName = null;

                    if (contentType.toLowerCase().contains("application/octet-stream") || contentType.toLowerCase().contains("application/octet") || contentType.toLowerCase().contains("application/download") || contentType.toLowerCase().contains("pdf")) {
                        // The regex group stops at a quote or semicolon, so `attachment;
                        // filename="rel.pdf"` yields rel.pdf, and `filename=a.txt; size=3` yields
                        // a.txt.
                        fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=\"?([^\";]+)");
                    }

                    // With no file name, the response is only logged and not saved, and the action
                    // still counts as executed.
                    if (!StringUtils.isEmpty(fileName)) {

                        // The name comes from the server response, so resolveInWorkspace rejects
                        // any name that resolves outside the workspace folder.
                        File fileToDownload = resolveInWorkspace(navigationContext.getMainWorkspaceFolder(), fileName);

                        logger.info("## Arquivo identificado, realizando download em " + fileToDownload);

                        // An existing file is deleted first; if deletion fails, download and
                        // rename are both skipped without error.
                        if (!fileToDownload.exists() || fileToDownload.delete()) {
                            try {

                                this.downloadResponseContentToFile(fileToDownload);

                                // tratar prefixo e sufixo
                                String newName = fileName;
                                // The cast requires a DOWNLOAD action to be a
                                // TrSwCrawlerActionPost.
                                String prefix = ((TrSwCrawlerActionPost) crawlerAction).getPrefix();
                                String sufix = ((TrSwCrawlerActionPost) crawlerAction).getSufix();

                                // E.g. prefix "in_" and sufix ".bak" turn rel.pdf into
                                // in_rel.pdf.bak; a null prefix or sufix is simply left off.
                                if (prefix != null)
                                    newName = prefix + newName;
                                if (sufix != null)
                                    newName = newName + sufix;

                                File newFile = resolveInWorkspace(navigationContext.getMainWorkspaceFolder(), newName);

                                // A failed rename keeps the file under the server's name and is
                                // not treated as an error.
                                boolean renameFile = fileToDownload.renameTo(newFile);

                                if (renameFile) {
                                    logger.info("## Arquivo renomeado para " + newName);

                                }

                            } catch (Exception e) {
                                // Any failure while writing or renaming is logged and rethrown
                                // with the same message.
                                logger.error("## " + e.getMessage());
                                throw new WebNavigationException(e.getMessage());
                            }
                        }
                    } else {
                        logger.info("## Não foi feito download da resposta porque não foi localizado um nome do arquivo em " + contentDisposition + " (" + contentType + ")");
                    }
                }
                // Se for "FILE" apenas realiza o post do arquivo
                else {
                    // Efetuar Post do arquivo
                    if (post(uri, entity) == -1)
                        throw new WebNavigationException(getLastException());
                }


                // Reached by both methods, including a DOWNLOAD that saved no file.
                crawlerAction.setExecuted(true);
            }


            // ###############################################
            // VERIFICAÇÃO DE ERROS (Message, Value e Exists)
            // ###############################################


            if (checkErrors != null && checkErrors.size() > 0) {

                // The checks read the document of the response just received, not the document the
                // params were resolved from.
                document = getResponseDocument();

                // Only the last message check in the list is kept; message checks are not counted
                // as errors.
                TrSwCrawlerCheckErrorMessage checkErrorMessage = null;
                int errosLocalizados = 0;

                for (TrSwCrawlerAbstractCheckError abstractCheckError : checkErrors) {

                    // Exists and value checks report a hit by throwing; each throw adds one to the
                    // count.
                    if ("exists".equalsIgnoreCase(abstractCheckError.getType())) {

                        TrSwCrawlerCheckErrorExists checkErrorExists = (TrSwCrawlerCheckErrorExists) abstractCheckError;

                        try {
                            checkErrorExists.checkError(document);
                        } catch (Exception e) {
                            errosLocalizados++;
                            continue;
                        }
                    }

                    if ("value".equalsIgnoreCase(abstractCheckError.getType())) {

                        TrSwCrawlerCheckErrorValue checkErrorValue = (TrSwCrawlerCheckErrorValue) abstractCheckError;

                        try {
                            checkErrorValue.checkError(document);
                        } catch (Exception e) {
                            errosLocalizados++;
                            continue;
                        }
                    }

                    if ("message".equalsIgnoreCase(abstractCheckError.getType())) {
                        checkErrorMessage = (TrSwCrawlerCheckErrorMessage) abstractCheckError;
                    }
                }

                if (errosLocalizados > 0) {


                    // With no message check, the text only counts hits, e.g. two failing checks
                    // give "Validação identificou 2 erros na página".
                    if (checkErrorMessage == null) {

                        // Exceção sem erro customizado. Usar lógica genérica de ocorrências
                        if (errosLocalizados == 1)
                            throw new WebNavigationException("Validação identificou um erro na página");
                        else
                            throw new WebNavigationException("Validação identificou " + errosLocalizados + " erros na página");
                    } else {

                        // Exceção com erro customizado
                        try {
                            // The message check runs only after another check failed; its
                            // exception text becomes the error, and if it does not throw, the run
                            // continues as if nothing failed.
                            checkErrorMessage.checkError(document);
                        } catch (Exception e) {

                            // exceção localizada
                            throw new WebNavigationException(e.getMessage());
                        }
                    }
                }
            }


            // ###############################################
            // SALVAR RESPONSE
            // ###############################################
            TrSwCommonsWebResponse crawlerResponse = navigationContext.getResponse();
            // The context's response object is overwritten for each action, so after the loop it
            // holds the last exchange.
            crawlerResponse.setResponse(getResponse());
            crawlerResponse.setHeaders(getResponseAllHeaders());
            crawlerResponse.setBody(new TrSwCommonsWebResponseBody(getResponseContent(), getResponseDocument()));

            // coletar último certificado usado de saída
            WebClient webClient = WebClient.getInstance(getWebClientInstanceName());
            // Records the certificate from the named web client's options after each action, so
            // the last action's certificate remains.
            navigationContext.setLastUsedCertificate(webClient.getOptions().getCertificate());

            /**
             * Salvar último HTML da response
             */
            if (navigationContext.getMainWorkspaceFolder() != null && navigationContext.getMainWorkspaceFolder().isDirectory()) {
                try {
                    // The file name is the current time in epoch milliseconds, so two saves in the
                    // same millisecond write to the same file.
                    String nameFile = String.valueOf(new Date().getTime()) + ".html";
                    String pathToSaveContent = navigationContext.getMainWorkspaceFolder().getAbsolutePath() + "\\" + nameFile;

                    // Save failures below are only logged and never stop the run.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), "UTF-8"));
                    writer.write(getResponseContent());
                    writer.close();

                    logger.info("### Retorno salvo em " + nameFile);

                } catch (UnsupportedEncodingException e) {
                    logger.error("Falha ao salvar arquivo de HTML de retorno");
                    logger.error(e);
                } catch (FileNotFoundException e) {
                    logger.error("Falha ao salvar arquivo de HTML de retorno");
                    logger.error(e);
                } catch (IOException e) {
                    logger.error("Falha ao salvar arquivo de HTML de retorno");
                    logger.error(e);
                }
            }


            // ###############################################
            // DORMIR ALGUNS MILISSEGUNDOS
            // ###############################################
            if (crawlerAction.getAfterSleep() > 0) {

                logger.info("## Aguardando alguns segundos DEPOIS da execução (" + crawlerAction.getAfterSleep() + " ms)");

                try {
                    // Runs after the response has been saved, so the pause comes between this
                    // action and the next.
                    Thread.sleep(crawlerAction.getAfterSleep());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // ###############################################
            // PROCESSAR INTERRUPÇÕES
            // ###############################################
            if ("true".equalsIgnoreCase(crawlerAction.getInterrupt())) {
                // "true" stops after this action and leaves later actions pending for the next
                // call.
                break;
            }

            if ("loop".equalsIgnoreCase(crawlerAction.getInterrupt())) {
                // "loop" clears this action's executed flag before stopping, so the next call on
                // the same request runs it again.
                crawlerAction.setExecuted(false);
                break;
            }

        }

        // dispose generico
        Dialog.dialogDispose(true);

        // Always 0; every failure above is reported only by exception.
        return 0;
    }

    /**
     * Codifica o valor de um parâmetro para uso na query string.
     */
    private static String encodeQueryValue(String value) throws WebNavigationException {
        // A null value passes through, and string concatenation in the caller then writes it as
        // the text "null".
        if (value == null)
            return null;
        try {
            // Uses form encoding, so spaces become "+" and reserved characters become percent
            // escapes.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new WebNavigationException(e.getMessage());
        }
    }

    /**
     * Monta o arquivo dentro da pasta de trabalho, garantindo que o nome não aponte para fora dela.
     */
    private static File resolveInWorkspace(File workspaceFolder, String name) throws WebNavigationException {
        // Joins with "/" whatever separator the workspace path uses; only the canonical check
        // below decides whether the name is accepted.
        File file = new File(workspaceFolder + "/" + name);
        try {
            // Both paths are canonicalised, which resolves "." and ".." segments before the prefix
            // test.
            String base = new File(String.valueOf(workspaceFolder)).getCanonicalPath();
            // Adding the separator stops a sibling folder such as "work2" from passing as being
            // inside base "work".
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            // E.g. the name "../x.pdf" canonicalises to the workspace's parent folder, fails the
            // prefix test and is rejected.
            if (!file.getCanonicalPath().startsWith(basePrefix))
                throw new WebNavigationException("Nome de arquivo inválido: " + name);
        } catch (IOException e) {
            // Canonicalisation can throw IOException, which is rethrown as a navigation exception.
            throw new WebNavigationException(e.getMessage());
        }
        // Returns the uncanonicalised file, whose path still contains the name as given.
        return file;
    }
}

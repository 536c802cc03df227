/*
 * Downloads, in one batch, the XML of the import declarations listed in the child ini file, as a
 * two-step form exchange with the Siscomex web site. It first reads DI numbers from the ini, then
 * POSTs them to the DI query page to get an HTML selection page, from which it may read the
 * retification number. It then POSTs one "xml" parameter per DI and saves the attachment into the
 * child workspace folder. A return of -1 means the run must stop, with any error kept in the ini
 * for some early exits. A return of 0 covers success, no DIs found and a non-HTML first response.
 * The static WebSolution.b_erro flag is shared with other code and checked before anything else.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.di;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

/**
 * {@link AbstractWebAction} that retrieves the XML of the DIs listed in the child ini
 * in a single batch request.
 */
public class RetrieveDeclarationXmlLoteAction extends AbstractWebAction<SiscomexWebContext> {

    /** Thread logger */
    private Logger logger = null;

    /** Siscomex web element util instance */
    private SiscomexWebElement element = SiscomexWebElement.getInstance();

    @Override
    protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
        // The logger is looked up by the current thread's name on each call, so each navigation
        // thread writes to its own logger.
        logger = LogManager.getLogger(Thread.currentThread().getName());

        // Accepting every HTTP status leaves the status-code check to the SiscomexWebGetPost calls
        // that follow each post.
        setAcceptAllHttpStatus(true);

        // read child ini file
        Wini wini = navigationContext.getChildWini();

        // Only the literal "true" selects the retified DI. Any other non-empty value forces the
        // default retification number later, and null or empty leaves the ini or default value
        // untouched.
        String consultaDiRetificada = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.RECUPERAR_ULTIMA_KEY.getValue());

        boolean isConsultaRetificada = "true".equals(consultaDiRetificada);

        boolean exibeDialog = ExibeDialog.getExibeDialog();

        List<String> numberDis = new ArrayList<String>();

        //Verificando se o item foi gerado no zip de um ciclo TOOMANYACCESS
        if (WebSolution.b_erro) {

            // While the shared too-many-access flag is set, no request is sent. The error text is
            // written to the ini, the flag stays true and the action returns -1.
            logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess, vai gravar no ini e ir para o próximo.");

            try {
                wini.put(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue(), Property.ERROR_INI_KEY.getValue(), "Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
                wini.store();
            } catch (IOException e1) {
                WebSolution.b_erro = true;
                return -1;
            }

            WebSolution.b_erro = true;

            return -1;
        }


        int valida = 0;

        // Keys are numbered from 1, for example NUM_DI#1, NUM_DI#2. The scan stops at the first
        // missing number, so a gap hides every later key.
        int qtdeDis = 1;
        String diIni = null;

        //Montar o nome das tags a buscar no .ini
        while (true) {
            String buscaDiTag = Property.NUM_DI_INI_KEY.getValue() + "#" + (qtdeDis);
            logger.debug("Buscando DI TAG " + buscaDiTag);

            diIni = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), buscaDiTag);

            if (diIni == null) {
                break;
            }

            logger.debug("DI ENCONTRADA:" + diIni);
            numberDis.add(diIni);

            qtdeDis++;
        }

        logger.debug("DI NÃO ENCONTRADA. Quantidade de DIs no lote [" + (qtdeDis - 1) + "]");
        logger.debug("Array DIs populado com [" + numberDis.size() + "] DIs");

        logger.info("Realizando busca por NUMERO DE DI");

        // Montar a estrutura de retificação do numero de DIs
        // SE NÃO ENCONTRADO DI. RETORNA VERIFICAÇÃO PARA PERÍODO
        if (numberDis.size() <= 0) {
            // With no DI keys the action returns 0 without sending any request.
            logger.debug("Nenhuma DI não informada retornando para verificação por período ");
            return 0;
        }

        String nrRetificacao = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_RETIFICACAO_INI_KEY.getValue());

        // A missing or empty retification key falls back to the default value.
        if (nrRetificacao == null || nrRetificacao.isEmpty()) {
            nrRetificacao = Property.NUM_RETIFICACAO_DEFAULT_VALUE.getValue();
        }

        // Dialog Msgs
        if (exibeDialog) {
            DialogThreads.setMessage(navigationContext.getThreadNumber(),
                    "Recuperando arquivo XML para [" + numberDis + "] DIs");
        } else {
            logger.debug("Recuperando arquivo XML para as DIs: [" + numberDis + "]");
        }

        UrlEncodedFormEntity encodedFormEntity;

        // PRIMEIRA REQUISIÇÃO PARA CONSULTAR OS GRUPOS DA DI
        // Preencher os parâmetros para recuperar os grupos da DI
        List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
        // The DI query form is sent with empty single-number fields and one "listaNrsDeclaracao"
        // pair per DI, so all DIs go in one request.
        formParameters.add(new BasicNameValuePair("perfil", "IMPORTADOR"));
        formParameters.add(new BasicNameValuePair("rdpesq", "pesquisar"));
        formParameters.add(new BasicNameValuePair("nrDeclaracao", ""));
        formParameters.add(new BasicNameValuePair("numeroRetificacao", ""));

        for (String di : numberDis) {
            formParameters.add(new BasicNameValuePair("listaNrsDeclaracao", di));
        }

        formParameters.add(new BasicNameValuePair("enviar", "Consultar"));

        try {
            // UrlEncodedFormEntity without a charset can throw UnsupportedEncodingException. The
            // message is then stored in the ini before a WebNavigationException is thrown.
            encodedFormEntity = new UrlEncodedFormEntity(formParameters);

        } catch (UnsupportedEncodingException e) {
            String error = I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName());

            try {
                wini.put(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue(), Property.ERROR_INI_KEY.getValue(), error);
                wini.store();
                
            } catch (IOException e1) {
                // If storing the ini also fails, that IO error is what gets thrown instead.
                throw new WebNavigationException(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e1);
            }

            throw new WebNavigationException(error, e);
        }
        
        //POST PARA RECUPERAR OS GRUPOS E ITENS DA DI
        try {

            post(WebSolution.MAIN_URL + "importacaoweb-7/ConsultarDI.do",
                    encodedFormEntity);

            new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue());
            // The constructor is given the status code, context and ini session, and the static
            // valida() is then read. A -1 ends the action with -1.
            valida = SiscomexWebGetPost.valida();
            if (valida == -1) {
                return -1;
            }

        } catch (Exception e) {
            // Other failures of the first post are only logged, and the code goes on to read
            // whatever response is held.
            logger.debug("Erro na requisicao da DI EM LOTE: " + e.getMessage());
            logger.debug(TrSwExceptionUtils.getStackTrace(e));
        }

        Document document = null;

        try {
            document = getResponseDocument();
            String contentTypeHtml = getResponseHeaderValue("content-type");

            // A first response that is not HTML ends the action with 0 and skips the download.
            if (!contentTypeHtml.toLowerCase().contains("text/html")) {
                logger.error("Erro ao obter o HTML de seleção das DIs");
                return 0;

            }

            logger.debug("HTML de seleção das DIs retornado com sucesso ");
        } catch (Exception e) {
            // Any exception while reading the response is only logged, so document may stay null.
            logger.debug("Erro ao recuperar o documento de Resposta");
            logger.debug(TrSwExceptionUtils.getStackTrace(e));
        }

        if (StringUtils.isNotEmpty(consultaDiRetificada)) {
            try {

                //dados da di retificada

                if (isConsultaRetificada) {
                    String titulo = document.select("td.tituloDI").first().html();
                    // The trimmed title is sliced from two characters before the untrimmed title's
                    // length. With no surrounding whitespace this gives the last two characters,
                    // so "...Retificação 01" yields "01".
                    nrRetificacao = StringUtils.substring(StringUtils.trim(titulo), titulo.length() - 2);
                    logger.info("Recuperado o numero de retificacao:" + nrRetificacao);

                } else {
                    nrRetificacao = Property.NUM_RETIFICACAO_DEFAULT_VALUE.getValue();
                    logger.info("Recuperado o numero original:" + nrRetificacao);

                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.debug(e);
                logger.debug("Erro na consulta DI retificada: " + e.getMessage());
                // Failures here, including a missing title cell, are logged and rethrown, ending
                // the action.
                throw e;
            }

        }

        // SEGUNDA REQUISIÇÃO PARA RECUPERAR O XML DA DECLARAÇÃO
        logger.info("REQUISIÇÃO HTTP PARA DOWNLOAD DAS DIs");
        if (exibeDialog) {
            DialogThreads.setMessage(navigationContext.getThreadNumber(),
                    "POST para baixar o XML com as DIs ");
        } else {
            logger.debug("POST para baixar o XML com as DIs ");
        }
        // Parâmetros para download do XML de declaração
        formParameters = new ArrayList<NameValuePair>();

        for (String numberDi : numberDis) {
            // digito verificador para inserir no formato <00/0000000-0>
            numberDi = (numberDi != null) ? numberDi.substring(0, 2) + "/"
                    + numberDi.substring(2, 9) + "-" + numberDi.substring(9, 10) : "";

            // Each value pairs the formatted number with the retification number, for example
            // "21/1234567-8@01". The same retification number is used for every DI in the batch.
            formParameters.add(new BasicNameValuePair("xml", numberDi + "@" + nrRetificacao));
        }

        // form parameters for download xml
        try {
            // format form values in to request
            encodedFormEntity = new UrlEncodedFormEntity(formParameters);
            //POST PARA RECUPERAR OS ITENS DA DI
            post(WebSolution.MAIN_URL + Property.RETRIEVE_DI_XML_POST_URL.getValue(),
                    encodedFormEntity);

            new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue());
            valida = SiscomexWebGetPost.valida();
            if (valida == -1) {
                return -1;
            }

        } catch (Exception e) {
            logger.debug("Erro na requisicao da DI EM LOTE: " + e.getMessage());
            logger.debug(TrSwExceptionUtils.getStackTrace(e));
            // Unlike the first post, any failure here is wrapped in a WebNavigationException.
            throw new WebNavigationException("Erro na requisicao da DI EM LOTE: " + e.getMessage(), e);
        }

        String contentDisposition = getResponseHeaderValue("content-disposition");
        String contentType = getResponseHeaderValue("content-type");

        logger.debug("Conteúdo da variável [contentDisposition]: " + contentDisposition);
        logger.debug("Conteúdo da variável [contentType]: " + contentType);

        String fileName = null;
        // A file name is only looked for when the response is a binary download. Otherwise
        // fileName stays null and nothing is saved.
        if (contentType.toLowerCase().contains("application/octet-stream") || contentType.toLowerCase().contains("application/download")) {
            // The pattern captures a name with no dots before ".xml", for example
            // "filename=lote.xml" gives "lote.xml".
            fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.xml)");
        }

        logger.debug("INFO SFW - Nome do XML das DIs: " + fileName);

        // salva o xml
        if (!StringUtils.isEmpty(fileName)) {
            File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);

            // An existing file is deleted first. If deletion fails, the response is not written
            // and the old file is kept.
            if (fileToDownload.exists()) {
                if (fileToDownload.delete()) {
                    // Write the response content to a File
                    downloadResponseContentToFile(fileToDownload);
                }
            } else {
                // Write the response content to a File
                downloadResponseContentToFile(fileToDownload);
            }
        }

        // Success and the skipped-save cases both return 0.
        return 0;
    }

}

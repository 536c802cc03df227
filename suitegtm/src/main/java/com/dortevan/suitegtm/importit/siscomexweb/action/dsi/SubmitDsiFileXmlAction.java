/*
 * Sends a DSI XML declaration file to the Siscomex web pages and downloads the diagnostic XML for
 * the transmission that results, saving it in the child workspace folder. doAction reads the file
 * name and the process from the child ini and posts the file as a multipart upload. It takes the
 * transmission number from the response and writes it back to the same ini. It then reads the
 * number back, walks the diagnostic query pages and requests the XML, retrying once with a simpler
 * form. Every failure records a message through the util and returns -1; reaching the end returns
 * 0.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.dsi;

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
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

public class SubmitDsiFileXmlAction extends AbstractWebAction<SiscomexWebContext> {
    
    /**
     * Stays null until doAction runs, which rebinds it to a logger named after the current thread
     * so each navigation thread logs under its own name.
     */
    private Logger LOGGER = null;
    private SiscomexWebElement ELEMENT = SiscomexWebElement.getInstance();
    /**
     * Read once when the action is built; it decides whether doAction pushes progress text to the
     * dialog of the context's thread number.
     */
    boolean EXIBE_DIALOG = ExibeDialog.getExibeDialog();

    public SubmitDsiFileXmlAction () {
    }

    @Override
    protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
        LOGGER = LogManager.getLogger(Thread.currentThread().getName());
        
        SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, "REGISTRO");
        
        setAcceptAllHttpStatus(true);
        
        if(EXIBE_DIALOG) DialogThreads.setMessage(navigationContext.getThreadNumber(), "Buscando transmissão ...");
        LOGGER.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_SEND_DECLARATION_FILE_XML_START));
        
        // The child ini is both the input (file name, send type, process) and the output
        // (transmission number), so the action cannot proceed without it.
        Wini wini = navigationContext.getChildWini();
        if(wini == null) {
            String message = "Não foi possível recuperar o arquivo.ini";
            util.addError(message);
            LOGGER.error("[DSI-REGISTRO] Não foi possível recuperar o arquivo.ini");
            return -1;
        } 
        
        // The send type only selects which log line is written; the requests below are the same
        // for analysis and registration.
        String sendType = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.TIPO_ENVIO_INI_KEY.getValue());
        if(Property.TIPO_ENVIO_ANALISE_INI_PARAM.getValue().equalsIgnoreCase(sendType)) {
            LOGGER.info("DSI-REGISTRO] Processando o envio como análise.");
        } else {
        	LOGGER.info("DSI-REGISTRO] Processando o envio como registro.");
        }
        
        //get the link to submit the file to DSI Registration website.
        get(WebSolution.MAIN_URL + "siscomexImpweb-7/dsi/EstruturaPropriaDSIMenu.do");
        
        MultipartEntityBuilder multipartEntityBuilder = null;
        HttpEntity entity = null;
		
        String nameFileToSend = wini.get(Property.SISCOMEXWEB_DSI_INI_SESSION.getValue(),Property.ARQUIVO_ENVIO_INI_KEY.getValue());
		// The upload file is resolved against the child workspace folder, the same folder the
		// diagnostic XML is later downloaded into.
		File fileToSend = new File(navigationContext.getChildWorkspaceFolder() + "/" + nameFileToSend);
		multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.addBinaryBody(Property.SEND_DECLARATION_FILE_INPUT_NAME.getValue(), 
                                                fileToSend, 
                                                ContentType.create("text/xml"), fileToSend.getName());
		multipartEntityBuilder.setBoundary(String.valueOf(fileToSend.getUsableSpace()));
		entity = multipartEntityBuilder.build();
		// Fixed two-second pauses surround each request; an interruption is printed and ignored,
		// so the flow carries on.
		try{Thread.sleep(2000);}catch(InterruptedException i){i.printStackTrace();}
        post(WebSolution.MAIN_URL + "dsi-web/EnviaArquivoEstruturaPropria.do", entity);
		try{Thread.sleep(2000);}catch(InterruptedException i){i.printStackTrace();}
		Document document = null;
		try {
			// If the response cannot be parsed, document stays null and the lookup below fails
			// inside its own try, leaving the transmission number empty.
			document = getResponseDocument();	
		}catch(Exception e) {}
		
		String numberTransmission = "";
		String process = "";
		try {
			// The value attribute of the input named xml is split on '@': the part before is the
			// transmission number, the part after the process, e.g. "123456789-0@ABC" gives
			// "123456789-0" and "ABC".
			numberTransmission = ELEMENT.getValueByAttribute(document, "value", "input[name=xml]").split("@")[0];
			process = ELEMENT.getValueByAttribute(document, "value", "input[name=xml]").split("@")[1];
		}catch(Exception e) {}
		
		
		// An empty number means the response had no usable xml input (missing field, parse failure
		// or no '@' part), which is reported as a structural error.
		if(StringUtils.isEmpty(numberTransmission)) {
            util.addError(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_STRUCTURAL_ERROR_DIAG));
            return -1;
		}
		
        // The number is stored in the send session before the diagnostic queries, so it is kept in
        // the ini even if those queries fail.
        wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), 
		        Property.NUM_TRANSMISSAO_INI_KEY.getValue(), numberTransmission);
        try {
            wini.store();
        } catch (Exception e) {
            String message = "Não foi possível salvar os dados recuperados no arquivo.ini";
            util.addError(message);
            LOGGER.error("[DSI-REGISTRO] " + message);
            return -1;
        }
        
        LOGGER.info("[TR] - Recuperando informacoes do ini.");
        
        // Reads the stored number back and strips its hyphens, e.g. "123456789-0" becomes
        // "1234567890"; defaultString turns a missing key into an empty string instead of null.
        numberTransmission = StringUtils.defaultString(wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.NUM_TRANSMISSAO_INI_KEY.getValue())).replaceAll("-", "");
        // The process used for the diagnostic request comes from the DSI session of the ini, not
        // from the upload response.
        process = wini.get(Property.SISCOMEXWEB_DSI_INI_SESSION.getValue(), Property.PROCESSO_DSI_INI_KEY.getValue());
        
        LOGGER.info("[TR] numberTransmission: " + numberTransmission);
        LOGGER.info("[TR] process: " + process);
        
        if(StringUtils.isEmpty(numberTransmission)) {
        	// Fallback when the ini gave back nothing: the number is taken again from the upload
        	// response and its hyphens removed.
        	numberTransmission = ELEMENT.getValueByAttribute(document, "value", "input[name=xml]").split("@")[0];
        	numberTransmission = numberTransmission.replaceAll("-", "");
        }
        
        /**
         * Obter arquivo XML com informações da transmissão. Requisição 1 (página de consulta das
         * transmissões): dsi-web/dsi/ConsultarDiagnosticoMenu.do
         */
        LOGGER.info("[TR] - Indo para o menu ConsultarDiagnosticoMenu.");
        try{Thread.sleep(2000);}catch(InterruptedException i){i.printStackTrace();}
        get(WebSolution.MAIN_URL + "dsi-web/dsi/ConsultarDiagnosticoMenu.do");
        try{Thread.sleep(2000);}catch(InterruptedException i){i.printStackTrace();}
        
        LOGGER.info("[TR] - Dentro do menu ConsultarDiagnosticoMenu.");
        /**
         * Definindo os parâmetros da requisição 2 (solicitar a consulta da transmissão):
         * dsi-web/ConsultarDiagnostico.do
         */
        List<NameValuePair> formParameters = null;

        LOGGER.info("[DSI-REGISTRO] Recuperando xml de consulta de diagnóstico.");
        formParameters = new ArrayList<NameValuePair>();
        // The number is sent under both field names, each passed through the mask "#########-#";
        // the empty identificacaoRascunho and repeated filter fields complete the query form.
        formParameters.add(new BasicNameValuePair("nrTransmissaoInt", util.format("#########-#", numberTransmission)));
        formParameters.add(new BasicNameValuePair("nrTransmissao", util.format("#########-#", numberTransmission)));
        formParameters.add(new BasicNameValuePair("identificacaoRascunho", ""));
        formParameters.add(new BasicNameValuePair("filter", ""));
        formParameters.add(new BasicNameValuePair("filter", ""));
        formParameters.add(new BasicNameValuePair("filter", ""));
        post(WebSolution.MAIN_URL + "dsi-web/ConsultarDiagnostico.do", util.getBuilder(formParameters));

        // The XML request needs only the masked number and the process read from the ini.
        formParameters = new ArrayList<NameValuePair>();
        formParameters.add(new BasicNameValuePair("nrTransmissao", util.format("#########-#", numberTransmission)));
        formParameters.add(new BasicNameValuePair("identificacaoRascunho", process));

        /**
         * Realizar a requisição 3 para obter o arquivo XML de diagnóstico:
         * dsi-web/ConsultarDiagnosticoXml.do, POST com os parâmetros "nrTransmissao" e
         * "identificacaoRascunho". O arquivo é salvo na pasta de trabalho com o nome informado no
         * cabeçalho content-disposition.
         */
        if(EXIBE_DIALOG) DialogThreads.setMessage(navigationContext.getThreadNumber(), "Recuperando XML diagnóstico da transmissão " + numberTransmission + " ...");
        LOGGER.debug("Recuperando XML diagnóstico. Número de transmissão: " + util.format("#########-#", numberTransmission));
        try{Thread.sleep(2000);}catch(InterruptedException i){i.printStackTrace();}
        post(WebSolution.MAIN_URL + "dsi-web/ConsultarDiagnosticoXml.do",  util.getBuilder(formParameters));
        try{Thread.sleep(2000);}catch(InterruptedException i){i.printStackTrace();}
        
        String fileName = numberTransmission + ".xml";
        String messageError = "Falha ao tentar recuperar o arquivo XML de diagnóstico, arquivo não "
                + "encontrado para o número de DSI informado. Número de transmissão informado: " 
                + util.format("#########-#", numberTransmission) + "Número de processo informado: " + process;
        
        // Both headers are read from the response of the XML request just posted; they decide
        // whether a file came back.
        String contentDisposition = getResponseHeaderValue("content-disposition");
        String contentType = getResponseHeaderValue("content-type");
        LOGGER.info("Conteúdo da variável [contentDisposition]: " + contentDisposition);
        LOGGER.info("Conteúdo da variável [contentType]: " + contentType);
        boolean findFile = false;
        
        // Only an octet-stream or download content type counts as a file; any other type, such as
        // an HTML error page, leaves findFile false and triggers the second attempt.
        if (!StringUtils.isEmpty(contentType) && (
                contentType.toLowerCase().contains("application/octet-stream") || 
                contentType.toLowerCase().contains("application/download"))) {
            
            findFile = true;
            // The regex group captures a name without dots that ends in .xml, e.g. "attachment;
            // filename=1234567890.xml" yields "1234567890.xml".
            fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.xml)");
        }
        
        if (!findFile){
        	LOGGER.info("[TR] - SEGUNDA TENTATIVA, POIS A PRIMEIRA DEU ERRO");
        	formParameters = new ArrayList<NameValuePair>();
        	// The second attempt posts only the unmasked number, without the process, to the same
        	// XML endpoint.
        	formParameters.add(new BasicNameValuePair("nrTransmissao", numberTransmission.replaceAll("-", "")));
        	try { new UrlEncodedFormEntity(formParameters); }catch(Exception e) {
        		String message = "Erro na segunda tentativa de recuperar o xml.";
                util.addError(message);
                LOGGER.error("[DSI-REGISTRO] " + message);
                return -1;
                }
        	LOGGER.debug("[TR] - Recuperando XML diagnóstico. Número de transmissão: " + numberTransmission);
        	try{Thread.sleep(2000);}catch(InterruptedException i){i.printStackTrace();}
        	post(WebSolution.MAIN_URL + "dsi-web/ConsultarDiagnosticoXml.do", util.getBuilder(formParameters));
        	
        	LOGGER.info("[TR] - Vai esperar 5 segundos depois do post");
        	// A longer five-second pause follows this post before its headers are read.
        	try{Thread.sleep(5000);}catch(InterruptedException i){i.printStackTrace();}
            
            // The default name and error message are reset using the unmasked number, so any error
            // refers to it in that form.
            fileName = numberTransmission + ".xml";
            messageError = "Falha ao tentar recuperar o arquivo XML de diagnóstico, arquivo não "
                    + "encontrado para o número de DSI informado. Número de transmissão informado: " 
                    + numberTransmission + "Número de processo informado: " + process;
            
            contentDisposition = getResponseHeaderValue("content-disposition");
            contentType = getResponseHeaderValue("content-type");
            LOGGER.info("[TR] - Conteúdo da variável [contentDisposition]: " + contentDisposition);
            LOGGER.info("[TR] - Conteúdo da variável [contentType]: " + contentType);
            // findFile is cleared again, so only the second response's content type decides
            // whether a download happens.
            findFile = false;
            
            if (!StringUtils.isEmpty(contentType) && (
                    contentType.toLowerCase().contains("application/octet-stream") || 
                    contentType.toLowerCase().contains("application/download"))) {
                
                findFile = true;
                fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.xml)");
            }
        }
        
        LOGGER.info("Nome do arquivo: " + fileName);
        
        // Reached when neither response was a file; the error text names the transmission number
        // and the process.
        if (!findFile) {
            util.addError(messageError);
            return -1;
        }

        File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);
        LOGGER.info("Arquivo a fazer download: [" + fileToDownload + "]");
        // delete existing file
        if (!fileToDownload.exists() || fileToDownload.delete()) {
            downloadResponseContentToFile(fileToDownload);
        }
        
        return 0;
    }
}

/*
 * Drives one Siscomex web session for a declaration's child workspace: it optionally submits the
 * DI for registration from an already fetched diagnosis page, and optionally downloads the
 * diagnosis XML. The constructor fixes the page and both flags. doAction then reads the child ini,
 * chains the web-client setup and login actions, and posts forms, checking each response status
 * through SiscomexWebGetPost. Results go back as messages or errors on SiscomexWebUtil, and the DI
 * number also goes into the child ini. The saved XML is renamed to the bare transmission number
 * before DownloadDeclarationXmlAction is chained, and every failed check returns -1.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.di;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.SetupWebClientFromIniAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.login.LoginAction;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

/**
 * {@link AbstractWebAction} that sends the DI to register and, optionally,
 * downloads the XML of its diagnosis.
 */
public class SendToRegisterDeclarationAction extends AbstractWebAction<SiscomexWebContext> {

    /** Thread logger */
    private Logger logger = null;

    /** Siscomex web element util instance */
    private SiscomexWebElement element = SiscomexWebElement.getInstance();

    /**
     * When true, doAction posts the transmission number to the diagnosis XML URL and saves the
     * returned file in the child workspace folder.
     */
    private boolean downloadResponse = false;

    /**
     * When true, doAction inspects lastDocument for the impediment report and may post the
     * register decision; when false that block is skipped and the transmission number comes only
     * from the ini.
     */
    private boolean sendToRegister = false;

    /**
     * Page read for the registrar element, the xml button's onclick text and the draft
     * identification; it is read only in the sendToRegister branch.
     */
    private Document lastDocument = null;

    /**
     * Read once when the action is built; every DialogThreads.setMessage call below is guarded by
     * it.
     */
    boolean exibeDialog = ExibeDialog.getExibeDialog();

    /**
     * Stores the page and flags without checks, so lastDocument is only used when sendToRegister
     * is true.
     */
    public SendToRegisterDeclarationAction(Document lastDocument, boolean sendToRegister, boolean downloadResponse) {
        this.downloadResponse = downloadResponse;
        this.sendToRegister = sendToRegister;
        this.lastDocument = lastDocument;
    }

    /**
     * Returns 0 on success, or -1 after recording an error through SiscomexWebUtil or after a
     * failed status check.
     */
    @Override
    protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
        logger = LogManager.getLogger(Thread.currentThread().getName());

        // Called before the too-many-accesses check, so it runs even when the method returns
        // early.
        SiscomexWebContext.subtractQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());
        SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, "ENVIO_PARA_REGISTRO");

        // read child ini file
        Wini wini = navigationContext.getChildWini();

        // WebSolution.b_erro is static state shared across actions; while it is set, every run
        // records the too-many-accesses error and returns -1 without making a request.
        if (WebSolution.b_erro) {

            logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess, vai gravar no ini e ir para o próximo.");

            util.addError("Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");

            WebSolution.b_erro = true;

            return -1;

        }

        int valida = 0;
        
        // A random suffix from 0 to 999999 gives this action its own web client name, e.g.
        // SendToRegisterDeclarationAction-482913.
        setWebClientInstanceName("SendToRegisterDeclarationAction-" + ((int) (Math.random() * 1000000)));

        chainAction(new SetupWebClientFromIniAction(wini.getFile().getPath(), null));
        chainAction(new LoginAction());

        // May be empty; the register branches then fall back to parsing the page, but the download
        // branch uses whatever value is held at that point.
        String transmissionNumber = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(),
                Property.NUM_TRANSMISSAO_INI_KEY.getValue());

        List<NameValuePair> formParameters = null;

        if (sendToRegister) {

            if (exibeDialog) {
                DialogThreads.setMessage(navigationContext.getThreadNumber(),
                        "Verificando se DI possui Relatório de impedimento.");
            }

            Document document = lastDocument;

            String register = element.getValueByAttribute(document, "id", "registrar");

            // The value is compared with "registrar" in any case; any other value, including none,
            // takes the else branch that only recovers the transmission number.
            if ("registrar".equalsIgnoreCase(register)) {
            
                String message = "Relatório de impedimento encontrado. Deseja registrar a DI mesmo assim?";            
                logger.info("[DI-REGISTRO] " + message);

                // The decision comes from REG_DIAG_AMARELO in the child ini: "S" in any case
                // registers, and anything else, including a missing key, sends "N". Either way,
                // the form below is still posted with that choice.
                register = "S".equalsIgnoreCase(wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), "REG_DIAG_AMARELO")) ? "S" : "N";

                if ("S".equalsIgnoreCase(register)) {
                    if (exibeDialog) {
                        DialogThreads.setMessage(navigationContext.getThreadNumber(),
                            "Registrando DI com impedimento ...");
                    }
                    message = "Resposta: Sim";
                } else {
                    if (exibeDialog) {
                        DialogThreads.setMessage(navigationContext.getThreadNumber(),
                            "A DI está com impedimento e não será registrada ...");
                    }
                    message = "Resposta: Não";
                }

                logger.info("[DI-REGISTRO] " + message);

                String string = element.getValueByAttribute(document, "onclick", "input[name=xml]");
                
                // Nine digits, a hyphen and one digit, 11 characters in all, e.g. 123456789-0; the
                // ini value wins when present.
                String regex = "\\d{9}-\\d{1}";
                int length = 11;
                
                String identificationDi = element.getValueByAttribute(document, "value", "identificacaoRascunho");
                transmissionNumber = StringUtils.isEmpty(transmissionNumber) ? util.getValueInString(string, regex, length) : transmissionNumber;

                if (StringUtils.isEmpty(transmissionNumber)) {

                    message = "Erro ao tentar recuperar o número de transmissão para registro da DI com avisos não impeditivos.";
                    logger.error("[DI-REGISTRO] " + message); 
                    util.addError(message);

                    return -1;
                }

                // Stored without the hyphen, so 123456789-0 is reported as 1234567890.
                util.addMessage(Property.NUM_TRANSMISSAO_INI_KEY.getValue(), transmissionNumber.replaceAll("-", ""));

                formParameters = new ArrayList<NameValuePair>();

                formParameters.add(new BasicNameValuePair("nrTransmissao", transmissionNumber));
                formParameters.add(new BasicNameValuePair("pg", "listadiagtrans"));
                formParameters.add(new BasicNameValuePair("identificacaoRascunho", identificationDi));
                formParameters.add(new BasicNameValuePair("registrar", register));

                // Submits the register decision together with the draft identification read from
                // the page.
                post(WebSolution.MAIN_URL + "importacaoweb-7/RegistrarDiagnostico.do", util.getBuilder(formParameters));

                // The constructor receives the status code and the static valida() is read right
                // after, so the check depends on this pair running in order; -1 stops the action.
                new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "ENVIO_PARA_REGISTRO");
                valida = SiscomexWebGetPost.valida();
        
                if (valida == -1) {
                    return -1;
                }

                formParameters = new ArrayList<NameValuePair>();
                formParameters.add(new BasicNameValuePair("nrTransmissao", transmissionNumber));

                // Queries the diagnosis again for the same transmission so the registered DI
                // number can be read from the returned page.
                post(WebSolution.MAIN_URL + "importacaoweb-7/ConsultarDiagnostico.do", util.getBuilder(formParameters));

                new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "ENVIO_PARA_REGISTRO");
                valida = SiscomexWebGetPost.valida();
        
                if (valida == -1) {
                    return -1;
                }

                document = getResponseDocument();
                
                //Captura do número da DI registrada
                try {

                    String numberDi = element.getValueByAttribute(document, "select", "#registrarDiagnostico > table > tbody > tr:nth-child(1) > td > label > b");                

                    // Both separators are stripped before storing, so a label such as 21/1234567-8
                    // becomes 2112345678 under NUM_DI in the ini and in the messages; an empty
                    // label stores nothing.
                    if (!StringUtils.isEmpty(numberDi)) {
                        numberDi = numberDi.replaceAll("/", "");
                        numberDi = numberDi.replaceAll("-", "");

                        wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.NUM_DI_INI_KEY.getValue(), numberDi);
                        util.addMessage(Property.NUM_DI_INI_KEY.getValue(), numberDi);
                    }

                } catch (Exception e) {
                    // falha na captura do número da DI não interrompe o processo
                }
                
            } else {

                // sem relatório de impedimento: apenas recupera o número de transmissão
                String string = element.getValueByAttribute(document, "onclick", "input[name=xml]");
                
                String regex = "\\d{9}-\\d{1}";
                int length = 11;
                
                // Same parsing as in the impediment branch, but no form is posted here.
                transmissionNumber = StringUtils.isEmpty(transmissionNumber) ? util.getValueInString(string, regex, length) : transmissionNumber;

                if (StringUtils.isEmpty(transmissionNumber)) {

                    String message = "Erro ao tentar recuperar o número de transmissão para registro da DI.";
                    logger.error("[DI-REGISTRO] Erro ao tentar recuperar o número de transmissão para registro da DI.");
                    util.addError("Erro ao tentar recuperar o número de transmissão para registro da DI.");

                    return -1;
                }

                util.addMessage(Property.NUM_TRANSMISSAO_INI_KEY.getValue(), transmissionNumber.replaceAll("-", ""));

            }
        }

        if (downloadResponse) {

            if (exibeDialog) {
                DialogThreads.setMessage(navigationContext.getThreadNumber(),
                        "Realizando download do XML de retorno ...");
            }

            // Uses transmissionNumber as left by the register branch, or the ini value when
            // sendToRegister is false.
            formParameters = new ArrayList<NameValuePair>();
            formParameters.add(new BasicNameValuePair("nrTransmissao", transmissionNumber));

            post(WebSolution.MAIN_URL + Property.CONSULT_DECLARATION_DIAGNOSIS_FILE_XML_URL.getValue(),
                util.getBuilder(formParameters));

            new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "ENVIO_PARA_REGISTRO");
            valida = SiscomexWebGetPost.valida();
    
            if (valida == -1) {
                return -1;
            }

            //Recuperar e gravar o arquivo de resposta
            String contentDisposition = getResponseHeaderValue("content-disposition");
            String contentType = getResponseHeaderValue("content-type");

            logger.debug("Conteúdo da variável [contentDisposition]: " + contentDisposition);
            logger.debug("Conteúdo da variável [contentType]: " + contentType);

            String fileName = null;

            // Only these two content types yield a file name; for any other type fileName stays
            // null and the method fails below.
            if (contentType.toLowerCase().contains("application/octet-stream") ||
                    contentType.toLowerCase().contains("application/download")) {
                // Captures the name up to its first dot when it ends in .xml, e.g.
                // filename=1234567890.xml gives 1234567890.xml.
                fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.xml)");
            }

            logger.debug("Filename: " + fileName);

            if (StringUtils.isEmpty(fileName)) {

                String message = "Falha ao tentar recuperar o arquivo XML do diagnóstico da DI.";
                util.addError(message);

                return -1;
            }

            // Rejects another transmission's file: with transmission 123456789-0 and file
            // 123456789-0.xml, both sides reduce to 1234567890.
            if (!transmissionNumber.replaceAll("-", "").equals(fileName.replaceAll("-", "").replaceAll(".xml", ""))) {

                String message = "Falha ao tentar recuperar o arquivo XML do diagnóstico da DI." +
                        " Transmissão consultada " + transmissionNumber.replaceAll("-", "") +
                        " diferente da transmissão recebida " + fileName.replaceAll("-", "").replaceAll(".xml", "") + ".";

                util.addError(message);
                
                return -1;
            }

            // The file is first written under the server-supplied name and renamed to the bare
            // transmission number afterwards.
            File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);

            // An existing copy is deleted first; the download, rename and chained action happen
            // only when that delete succeeds.
            if (fileToDownload.exists()) {
                if (fileToDownload.delete()) {

                	logger.info("Arquivo a fazer download: ["+fileToDownload+"]");
                    downloadResponseContentToFile(fileToDownload);
                    
                    fileName = transmissionNumber.replaceAll("-", "") + ".xml";                    
                    File newFile = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);

                    // A failed rename is only left unlogged; the action goes on and
                    // DownloadDeclarationXmlAction is still chained.
                    boolean renameFile = fileToDownload.renameTo(newFile);
                                                            
                    if (renameFile) {
                    	logger.info("Nome do xml alterado com sucesso, para " + fileName + ".");
                    }

                    //DownloadDeclarationXmlAction
                    chainAction(new DownloadDeclarationXmlAction());
                }
            } else {
                // Write the response content to a File
            	logger.info("Arquivo a fazer download: ["+fileToDownload+"]");
                // Same write, rename and chaining as the branch above, for a file not yet present.
                downloadResponseContentToFile(fileToDownload);
                
                fileName = transmissionNumber.replaceAll("-", "") + ".xml";                
                File newFile = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);

                boolean renameFile = fileToDownload.renameTo(newFile);
                                                        
                if (renameFile) {
                	logger.info("Nome do xml alterado com sucesso, para " + fileName + ".");
                }

                //DownloadDeclarationXmlAction
                chainAction(new DownloadDeclarationXmlAction());
            }

        }

        // Also reached when neither flag is set, after only the setup and login actions are
        // chained.
        return 0;
    }

}

/*
 * Consults the processing result of submitted LI lots on the Siscomex web portal and turns each
 * result into lote-li entries of a shared lot XML, plus follow-up work. doAction reads the lots as
 * JSON and calls downloadXmlPart for each lot, which fetches the portal's return XML and
 * unmarshals it. It then writes a lote-li element and queues one ConsultLicenseImportOnePartAction
 * per selected LI through WebSolution.putRequest, raising the running-process counter before each.
 * A lot with no return list either gets a message stored now or causes the whole action to be
 * requeued. Every use of the SiscomexWebXml instance here sits inside lockXmlAccess.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.li;

import com.google.gson.Gson;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ProcessChildZipAction;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebActionThread;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.parts.Identification;
import com.dortevan.suitegtm.importit.siscomexweb.parts.Parts;
import com.dortevan.suitegtm.importit.siscomexweb.parts.Solicitation;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebXml;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwThreadUtils;
import com.dortevan.suitegtm.xmlconversion.li.diagnostico.Li;
import com.dortevan.suitegtm.xmlconversion.li.diagnostico.LoteLi;
import com.dortevan.suitegtm.xmlconversion.li.diagnostico.MensagemDiagnostico;
import com.dortevan.suitegtm.xmlconversion.li.diagnostico.listaLIVORetorno;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.w3c.dom.Element;

/**
 * Action responsável por realizar a consulta do(s) lote(s).
 */
public class ConsultLicenseImportPartAction extends AbstractWebAction<SiscomexWebContext> {

    /**
     * Monitor held around each build or store of the SiscomexWebXml instance for the child
     * workspace folder, and public, so code outside this class can hold it too; each block calls
     * notify before leaving, which wakes at most one thread waiting on this monitor.
     */
    public final static Object lockXmlAccess = new Object();
    /**
     * Rebound at the start of each doAction and read by downloadXmlPart, so downloadXmlPart must
     * run only after doAction has set it.
     */
    private Logger logger = null;

    /**
     * Lowers the running-process counter on entry, pairing with the increment this class makes
     * before each putRequest, including the requeue of this same action; every path returns -1.
     */
    @Override
    protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
        // Subtrai o contador de processos em execução.
        SiscomexWebContext.subtractQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());

        // The logger is named after the current thread, so a requeued instance logs under
        // whichever thread runs it this time.
        this.logger = LogManager.getLogger(Thread.currentThread().getName());
        this.logger.info("## ConsultLicenseImportPartAction");

        // Set before any request, so the get and post made in downloadXmlPart already run with it
        // on.
        setAcceptAllHttpStatus(true);

        Wini wini = navigationContext.getChildWini();

        // The lots JSON comes first from the child ini file under the LI session; only when that
        // value is empty is the context's JSON used, and if both are empty the method ends without
        // writing or queueing anything.
        String jsonParts = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.SEND_LICENSE_IMPORT_INI_CONSULT_LOTES.getValue());

        if (StringUtils.isEmpty(jsonParts)) {
            jsonParts = navigationContext.getJsonParts();
        }

        this.logger.info("[INFO-SFW] Valor do json para realizar a consulta do lote: " + jsonParts);

        if (!StringUtils.isEmpty(jsonParts)) {
            Parts parts = null;

            // A malformed JSON is swallowed here and leaves parts null, so the pass ends without
            // writing any XML.
            try {
                Gson gson = new Gson();
                parts = gson.fromJson(jsonParts, Parts.class);
            } catch (Exception e) {
            }

            this.logger.info("[INFO-SFW] Parse do json gerado: " + parts);

            if (parts != null) {
                List<Solicitation> solicitations = parts.getParts();

                if ((solicitations != null) && !solicitations.isEmpty()) {
                    this.logger.info("[INFO-SFW] Solicitações a serem processadas.");

                    // Set by any lot that came back with no return list outside a
                    // ProcessChildZipAction call; it is acted on once after the loop, not per lot.
                    boolean requeue = false;

                    for (Solicitation solicitation : solicitations) {
                        String numPart = solicitation.getNumPart();
                        this.logger.info("[INFO-SFW] Processando o número do lote " + numPart);

                        List<Identification> identifications = solicitation.getIdentifications();

                        LoteLi l = null;

                        // downloadXmlPart may also return null, as getXmlInObject does on any
                        // parse failure; null is not treated as an error here and only skips the
                        // XML and queueing for this lot below.
                        try {
                            this.logger.info("[INFO-SFW] Iniciando download das identificações necessárias.");
                            l = this.downloadXmlPart(navigationContext, solicitation, identifications);
                        } catch (Exception e) {
                            // Any exception from the download writes failure entries for every
                            // solicitation in the JSON, not only the current one, and abandons the
                            // lots not yet reached.
                            this.sendError(navigationContext, solicitations);
                            return -1;
                        }

                        // With identifications, only the LIs they name are queued and the lote-li
                        // header gets a blank cpf and date plus the lot number from the JSON;
                        // without them, every returned LI is queued and the header comes from the
                        // downloaded LoteLi.
                        if ((identifications != null) && !identifications.isEmpty()) {

                            // Registra o lote no XML e enfileira a consulta
                            // de cada LI das identificações informadas.
                            if (l != null) {
                                List<listaLIVORetorno> listaLIVORetornos = l.getListaLIVORetorno();
                                Element listaLis = null;

                                Element loteLi = null;

                                // The lote-li element and its listaLIVORetorno child are created
                                // under the lock, while queueing happens after the lock is
                                // released; queued actions receive listaLis, which stays null when
                                // the return list is empty.
                                synchronized (lockXmlAccess) {
                                    SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder(), true);

                                    loteLi = xml.put("lote-li");

                                    xml.addValueToElement(loteLi, xml.put("cpfUsuario", ""));
                                    xml.addValueToElement(loteLi, xml.put("dataHoraEnvioFormatada", ""));
                                    xml.addValueToElement(loteLi, xml.put("idLote", numPart));

                                    // The listaLIVORetorno element exists only when the downloaded
                                    // lot has at least one return list.
                                    if ((listaLIVORetornos != null) && !listaLIVORetornos.isEmpty()) {
                                        listaLis = xml.put(loteLi, "listaLIVORetorno");
                                    }

                                    lockXmlAccess.notify();
                                }

                                if ((listaLIVORetornos != null) && !listaLIVORetornos.isEmpty()) {
                                    for (listaLIVORetorno listaLIVORetorno : listaLIVORetornos) {
                                        List<Li> lis = listaLIVORetorno.getLi();

                                        if ((lis != null) && !lis.isEmpty()) {

                                            // Pairs each identification with the first LI whose
                                            // idSolicitacao equals its own; for identifications A
                                            // and B and LIs for B, A and C, the LIs for A and B
                                            // are queued, C is skipped, and an identification with
                                            // no match queues nothing.
                                            for (Identification identification : identifications) {

                                                for (Li li : lis) {
                                                    String idSolicitation = li.getIdSolicitacao();

                                                    if (idSolicitation.equals(identification.getIdSolicitation())) {
                                                        // Raised just before the request is queued, so the
                                                        // counter grows by one per queued action.
                                                        SiscomexWebContext.addQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());
                                                        // Insere uma thread na
                                                        // fila de
                                                        // processamento a fim
                                                        // de realizar a
                                                        // consulta de cada
                                                        // declaração.
                                                        WebSolution.putRequest(new SiscomexWebActionThread(new ConsultLicenseImportOnePartAction(solicitations, numPart, listaLis, li), navigationContext));
                                                        // Leaves the LI loop at the first match, so one
                                                        // identification queues at most one action per
                                                        // return list.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Here the header values come from the downloaded lot instead of the
                            // JSON.
                            if (l != null) {
                                List<listaLIVORetorno> listaLIVORetornos = l.getListaLIVORetorno();
                                Element listaLis = null;

                                Element loteLi = null;

                                synchronized (lockXmlAccess) {
                                    SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder(), true);

                                    loteLi = xml.put("lote-li");

                                    xml.addValueToElement(loteLi, xml.put("cpfUsuario", l.getCpfUsuario()));
                                    xml.addValueToElement(loteLi, xml.put("dataHoraEnvioFormatada", l.getDataHoraEnvioFormatada()));
                                    xml.addValueToElement(loteLi, xml.put("idLote", l.getIdLote()));

                                    if ((listaLIVORetornos != null) && !listaLIVORetornos.isEmpty()) {
                                        listaLis = xml.put(loteLi, "listaLIVORetorno");
                                    }

                                    lockXmlAccess.notify();
                                }

                                if ((listaLIVORetornos != null) && !listaLIVORetornos.isEmpty()) {
                                    for (listaLIVORetorno listaLIVORetorno : listaLIVORetornos) {
                                        List<Li> lis = listaLIVORetorno.getLi();

                                        if ((lis != null) && !lis.isEmpty()) {

                                            // Every LI of every non-empty return list is queued,
                                            // with no filter by solicitation.
                                            for (Li li : lis) {
                                                SiscomexWebContext.addQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());
                                                // Insere uma thread na fila de
                                                // processamento a fim de
                                                // realizar a consulta de cada
                                                // declaração.
                                                WebSolution.putRequest(new SiscomexWebActionThread(new ConsultLicenseImportOnePartAction(solicitations, numPart, listaLis, li), navigationContext));
                                            }
                                        }
                                    }
                                } else {
                                    // Reached only when the downloaded lot has no return list;
                                    // when ProcessChildZipAction is in the call chain the lot is
                                    // finished now with a message on the loteLi element built just
                                    // above, otherwise the action is retried later.
                                    if (TrSwThreadUtils.wasCalledBy(ProcessChildZipAction.class)) {
                                        this.logger.debug("### Esta consulta veio do ProcessChildZipAction, então está registrando o status de 'processamento em andamento' no XML");

                                        Document document = this.getResponseDocument();
                                        String html = document.html();

                                        // No request is made after the post in downloadXmlPart, so
                                        // this is still that response; the marker text is matched
                                        // case-insensitively by upper-casing both sides, and its
                                        // presence selects the still-processing message over the
                                        // generic failure one.
                                        if (!StringUtils.isEmpty(html) && html.toUpperCase().contains("[\"msg-lote-nao-processado\"].replace".toUpperCase())) {
                                            String message = "O lote " + solicitation.getNumPart() + " foi enviado com sucesso, porem ainda nao teve seu processamento concluido. Por favor tente consulta-lo novamente em alguns minutos.";

                                            synchronized (lockXmlAccess) {
                                                SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder());
                                                xml.addValueToElement(loteLi, xml.put("mensagem", message));

                                                lockXmlAccess.notify();
                                            }
                                        } else {
                                            String message = "Nao foi possivel recuperar as informacoes do lote " + solicitation.getNumPart() + ". Por favor tente consulta-lo novamente em alguns minutos.";

                                            synchronized (lockXmlAccess) {
                                                SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder());
                                                xml.addValueToElement(loteLi, xml.put("mensagem", message));

                                                lockXmlAccess.notify();
                                            }
                                        }

                                        // The store runs in its own locked block after the message
                                        // was added; a failed store writes failure entries for all
                                        // lots and ends the pass.
                                        try {
                                            synchronized (lockXmlAccess) {
                                                // The file is named after the lot id read from the
                                                // downloaded LoteLi, so an id of 42 gives
                                                // <folder>/42.xml.
                                                String path = navigationContext.getChildWorkspaceFolder().toString() + File.separator + l.getIdLote() + ".xml";

                                                SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder());
                                                xml.store(path);

                                                lockXmlAccess.notify();
                                            }
                                        } catch (Exception e) {
                                            this.sendError(navigationContext, solicitations);
                                            return -1;
                                        }
                                    } else {
                                        // Nothing is written for this lot now; the flag makes the
                                        // whole action run again after the loop.
                                        this.logger.debug("### Esta consulta não foi originada a partir do ProcessChildZipAction, então entrará na fila de processamento para ser consultada novamente daqui 30 segundos");

                                        // Marca a thread para ser inserida na fila de execução e
                                        // aguarde 30 segundos
                                        // para que seja realizada a consulta
                                        // novamente.
                                        requeue = true;
                                    }
                                }
                            }
                        }
                    }

                    // The requeued action is this same instance, so the rerun reads the lots JSON
                    // again and walks all its lots, not just those that set the flag; 30 * 1000
                    // gives 30000, which the log above calls 30 seconds.
                    if (requeue) {
                        SiscomexWebContext.addQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());
                        WebSolution.putRequest(new SiscomexWebActionThread(this, navigationContext, 30 * 1000));
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Faz o download do xml, transforma o xml em um objeto.
     * 
     * @param navigationContext
     * @param solicitation
     * @param identifications
     * @return
     * @throws Exception
     */
    private LoteLi downloadXmlPart(SiscomexWebContext navigationContext, Solicitation solicitation, List<Identification> identifications) throws Exception {
        // Inicia o objeto form parameter builder.
        String method = StringUtils.isEmpty(navigationContext.getMethod()) ? "DIAGNOSTICO" : navigationContext.getMethod();
        // An empty method in the context falls back to "DIAGNOSTICO"; the util built from it
        // supplies the form builder for the post below.
        SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, method);

        try {
            // Fixed 3000 ms pause before the menu request; an interrupt only prints the stack
            // trace and the download goes on.
            Thread.sleep(3 * 1000);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

        // Realiza-se a consula no menu.
        this.get(WebSolution.MAIN_URL + "li_web-7/liweb_menu_consultar_resultado_processamento_lote.do");

        // Cria-se uma lista para servir como parâmetros para a página da
        // próxima requisição.
        List<NameValuePair> formParameters = new ArrayList<NameValuePair>();

        // Adiciona o lote a ser procurado.
        formParameters.add(new BasicNameValuePair("identificadorLote", solicitation.getNumPart()));

        // Adiciona a data inicial da consulta do lote.
        formParameters.add(new BasicNameValuePair("dataInicial", ""));

        // Adiciona a data final da consulta do lote.
        formParameters.add(new BasicNameValuePair("dataFinal", ""));

        this.logger.info("INFO SFW - Realizando download do XML de retorno.");

        // Second 3000 ms pause between the menu get and the post, with the same handling of
        // interrupts.
        try {
            Thread.sleep(3 * 1000);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

        // Realiza a requisição e o download do xml de retorno.
        this.post(WebSolution.MAIN_URL + "li_web-7/liweb_consultar_resultado_processamento_lote.do", util.getBuilder(formParameters));

        // Recebe informação contida no parâmetro.
        String contentDisposition = this.getResponseHeaderValue("content-disposition");

        // Recebe informação contida no tipo de conteúdo.
        String contentType = this.getResponseHeaderValue("content-type");

        // Only contentType is tested for null below; contentDisposition is read only when
        // contentType names one of the download types.
        this.logger.debug("Conteúdo da variável [contentDisposition]: " + contentDisposition);
        this.logger.debug("Conteúdo da variável [contentType]: " + contentType);

        // Nome do arquivo.
        String fileName = null;

        // Procura pelo nome do arquivo que contenha a extensão .xml
        if (contentType != null) {
            // Verifica se o tipo do conteudo indica um arquivo para download
            if (contentType.toLowerCase().contains("application/octet-stream") || contentType.toLowerCase().contains("application/download") || contentType.toLowerCase().contains("application/xml")) {
                // Procura pelo nome do arquivo no content
                // disposition.
                fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.xml)");
            }
        }

        // fileName stays null unless contentType, lower-cased, contains application/octet-stream,
        // application/download or application/xml and the regex finds a name with no dot before
        // .xml; for "attachment; filename=lote42.xml" group 1 is "lote42.xml".
        this.logger.debug("INFO SFW - Arquivo de retorno encontrado, com nome: " + fileName);

        // Path of the placeholder file, named by the solicitation's lot number: lot 42 gives
        // <folder>/42.xml.
        String path = navigationContext.getChildWorkspaceFolder().toString() + File.separator + solicitation.getNumPart() + ".xml";

        // Caso não encontre o nome do arquivo
        if (StringUtils.isEmpty(fileName)) {
            // No downloadable file was returned, so the HTML of the post response decides which
            // message goes into a placeholder lot built from the JSON data.
            Document document = this.getResponseDocument();
            String html = document.html();

            synchronized (lockXmlAccess) {
                SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder());

                // The placeholder follows the same lote-li layout as the portal file with blank
                // fields, so getXmlInObject below can read it back as a LoteLi.
                Element loteLi = xml.put("lote-li");

                xml.addValueToElement(loteLi, xml.put("cpfUsuario", ""));
                xml.addValueToElement(loteLi, xml.put("dataHoraEnvioFormatada", ""));
                xml.addValueToElement(loteLi, xml.put("idLote", solicitation.getNumPart()));

                // With identifications, each gets an li carrying its own idSolicitacao, which lets
                // the caller's matching loop pair them once read back; without them a single
                // mensagem goes on the lot element and no return list is created, which sends the
                // caller to its no-return-list branch.
                if ((identifications != null) && !identifications.isEmpty()) {
                    Element listaLIVORetorno = xml.put(loteLi, "listaLIVORetorno");

                    for (Identification identification : identifications) {
                        Element li = xml.put(listaLIVORetorno, "li");

                        xml.addValueToElement(li, xml.put("dtRegistro", ""));
                        xml.addValueToElement(li, xml.put("idSolicitacao", identification.getIdSolicitation()));
                        xml.addValueToElement(li, xml.put("numeroLI", ""));

                        Element importador = xml.put(li, "importador");

                        xml.addValueToElement(importador, xml.put("numero", ""));
                        xml.addValueToElement(importador, xml.put("tipoImportador", ""));

                        Element mensagemDiagnostico = xml.put(li, "mensagemDiagnostico");

                        // Same marker test as in doAction: present means the lot was sent but not
                        // yet processed, absent means a generic failure; the text goes in a nested
                        // mensagemDiagnostico child.
                        if (!StringUtils.isEmpty(html) && html.toUpperCase().contains("[\"msg-lote-nao-processado\"].replace".toUpperCase())) {
                            String message = "O lote " + solicitation.getNumPart() + " foi enviado com sucesso, porem ainda nao teve seu processamento concluido. Por favor tente consulta-lo novamente em alguns minutos.";

                            xml.addValueToElement(mensagemDiagnostico, xml.put("mensagemDiagnostico", message));
                        } else {
                            String message = "Nao foi possivel recuperar as informacoes do lote " + solicitation.getNumPart() + ". Por favor tente consulta-lo novamente em alguns minutos.";

                            xml.addValueToElement(mensagemDiagnostico, xml.put("mensagemDiagnostico", message));
                        }
                    }
                } else {
                    if (!StringUtils.isEmpty(html) && html.toUpperCase().contains("[\"msg-lote-nao-processado\"].replace".toUpperCase())) {
                        String message = "O lote " + solicitation.getNumPart() + " foi enviado com sucesso, porem ainda nao teve seu processamento concluido. Por favor tente consulta-lo novamente em alguns minutos.";

                        xml.addValueToElement(loteLi, xml.put("mensagem", message));
                    } else {
                        String message = "Nao foi possivel recuperar as informacoes do lote " + solicitation.getNumPart() + ". Por favor tente consulta-lo novamente em alguns minutos.";

                        xml.addValueToElement(loteLi, xml.put("mensagem", message));
                    }
                }

                // Stored while the lock is still held, so no other block guarded by lockXmlAccess
                // changes the XML between building and storing.
                xml.store(path);

                lockXmlAccess.notify();
            }

            // The placeholder is read back from the file just stored rather than returned from
            // memory, so it goes through the same parse as a real download.
            return getXmlInObject(path);
        }

        // Verifica-se se já há um arquivo com o nome especificado
        File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);

        // An existing file of the same name is deleted and downloaded again; if the delete fails,
        // the download is skipped and the existing file is parsed instead.
        if (!fileToDownload.exists() || fileToDownload.delete()) {
            // Caso não haja, ou tenha sido removido, realiza-se o download dele.
            this.logger.info("INFO SFW - Arquivo a fazer download: [" + fileToDownload + "]");

            this.downloadResponseContentToFile(fileToDownload);
        }

        // Parses whichever file is at that path, fresh or older; a parse failure yields null.
        return getXmlInObject(fileToDownload.getPath());
    }

    /**
     * Transforma xml em um objeto.
     * 
     * @param path
     * @return
     */
    private static LoteLi getXmlInObject(String path) {
        // Every failure, whether a missing file, bad XML or unexpected root, is folded into a null
        // result.
        LoteLi loteLiObj = null;

        try {
            File file = new File(path);
            // A new JAXB context is built on each call.
            JAXBContext jaxbContext = JAXBContext.newInstance(LoteLi.class);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // Leitura sem DTD nem entidades externas.
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // DTD support and external entities are switched off on the StAX factory, and JAXB
            // reads through that stream reader instead of the file, so these settings govern the
            // parse.
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

            // try-with-resources closes the file stream whether unmarshalling succeeds or throws.
            try (InputStream input = new FileInputStream(file)) {
                XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(input);
                loteLiObj = (LoteLi) jaxbUnmarshaller.unmarshal(reader);
            }
        } catch (Exception e) {
            loteLiObj = null;
        }

        return loteLiObj;
    }

    /**
     * Método que grava o objeto li em um elemento passado por parâmetro na
     * função.
     * 
     * @param listaLis
     *            Elemento o qual será gravado o objeto li em um elemento xml.
     * @param li
     *            Objeto li.
     */
    public static void getLisInXml(Element listaLis, Li li, SiscomexWebContext navigationContext) {
        // Appends one li under the given listaLis and holds the lock for the whole build; the
        // shared XML is not stored here.
        synchronized (lockXmlAccess) {
            SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder());

            Element l = xml.put(listaLis, "li");

            // Empty or null strings become "", so each child element is written even when the LI
            // lacks that value.
            xml.addValueToElement(l, xml.put("dtRegistro", (StringUtils.isEmpty(li.getDtRegistro()) ? "" : li.getDtRegistro())));
            xml.addValueToElement(l, xml.put("idSolicitacao", (StringUtils.isEmpty(li.getIdSolicitacao()) ? "" : li.getIdSolicitacao())));
            xml.addValueToElement(l, xml.put("numeroLI", (StringUtils.isEmpty(li.getNumeroLI()) ? "" : li.getNumeroLI())));
            xml.addValueToElement(l, xml.put("status", (StringUtils.isEmpty(li.getStatus()) ? "" : li.getStatus())));

            Element importador = xml.put(l, "importador");

            // A missing importador still yields an importador element with two empty children.
            xml.addValueToElement(importador, xml.put("numero", (li.getImportador() != null ? li.getImportador().getNumero() : "")));
            xml.addValueToElement(importador, xml.put("tipoImportador", (li.getImportador() != null ? li.getImportador().getTipoImportador() : "")));

            Element diagnosisMessage = xml.put(l, "mensagemDiagnostico");

            MensagemDiagnostico diagnosis = li.getMensagemDiagnostico();

            // Each diagnostic message becomes its own mensagemDiagnostico child under the li's
            // mensagemDiagnostico element; with no messages that element stays empty.
            if (diagnosis != null) {
                List<String> messages = diagnosis.getMensagemDiagnostico();

                if ((messages != null) && !messages.isEmpty()) {
                    for (String message : messages) {
                        xml.addValueToElement(diagnosisMessage, xml.put("mensagemDiagnostico", message));
                    }
                }
            }

            lockXmlAccess.notify();
        }
    }

    /**
     * Writes a failure lote-li for each solicitation; a null or empty list does nothing.
     */
    public static void sendError(SiscomexWebContext navigationContext, List<Solicitation> solicitations) {
        if ((solicitations != null) && !solicitations.isEmpty()) {
            for (Solicitation solicitation : solicitations) {
                // The lock is taken once per solicitation, so other threads may use the XML
                // between two lots.
                synchronized (lockXmlAccess) {
                    SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder(), true);

                    Element loteLi = xml.put("lote-li");

                    xml.addValueToElement(loteLi, xml.put("cpfUsuario", ""));
                    xml.addValueToElement(loteLi, xml.put("dataHoraEnvioFormatada", ""));
                    xml.addValueToElement(loteLi, xml.put("idLote", solicitation.getNumPart()));

                    // listaLIVORetorno is created even for a lot without identifications, but such
                    // a lot is never stored here.
                    Element listaLIVORetorno = xml.put(loteLi, "listaLIVORetorno");

                    List<Identification> listIdentifications = solicitation.getIdentifications();

                    // Only lots with identifications get their file stored, named by lot number,
                    // so lot 42 gives <folder>/42.xml.
                    if ((listIdentifications != null) && !listIdentifications.isEmpty()) {

                        for (Identification identification : listIdentifications) {
                            Element li = xml.put(listaLIVORetorno, "li");

                            xml.addValueToElement(li, xml.put("dtRegistro", ""));
                            xml.addValueToElement(li, xml.put("idSolicitacao", identification.getIdSolicitation()));
                            xml.addValueToElement(li, xml.put("numeroLI", ""));

                            Element importador = xml.put(li, "importador");

                            xml.addValueToElement(importador, xml.put("numero", ""));
                            xml.addValueToElement(importador, xml.put("tipoImportador", ""));

                            Element mensagemDiagnostico = xml.put(li, "mensagemDiagnostico");

                            String message = "Nao foi possivel recuperar as informacoes do lote " + solicitation.getNumPart() + ". Por favor tente consulta-lo novamente em alguns minutos.";

                            xml.addValueToElement(mensagemDiagnostico, xml.put("mensagemDiagnostico", message));
                        }

                        String path = navigationContext.getChildWorkspaceFolder().toString() + File.separator + solicitation.getNumPart() + ".xml";

                        // A store failure is swallowed, so the caller returns -1 either way and
                        // the remaining lots are still written.
                        try {
                            xml.store(path);
                        } catch (Exception e) {
                        }
                    }

                    lockXmlAccess.notify();
                }
            }
        }
    }
}

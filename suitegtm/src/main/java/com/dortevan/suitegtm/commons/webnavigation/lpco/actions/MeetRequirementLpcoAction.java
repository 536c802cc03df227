/*
 * Reads an XML file named in the child INI's params section, turns it into a list of requirements
 * for one LPCO, and sends each requirement's justification to the Portal Unico service one call at
 * a time. The structured replies are gathered into a single holder, written as <lpco>.xml in the
 * child workspace folder and registered in the INI's response section, which is then stored. Next
 * it queries the request status of the same LPCO, unescapes HTML in each situation, and writes and
 * registers <lpco>_status.xml the same way. Any exception ends the work, is logged and recorded
 * through Utils, and marks the context when a certificate-choosing exception is among its causes.
 */
package com.dortevan.suitegtm.commons.webnavigation.lpco.actions;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumConfig;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumParams;
import com.dortevan.suitegtm.commons.webnavigation.due.util.Utils;
import com.dortevan.suitegtm.commons.webnavigation.due.util.WebNavigationUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.CertificateChoosingException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.lpco.parseobjects.TrSwLpcoExigenciaCumprir;
import com.dortevan.suitegtm.commons.webnavigation.lpco.parseobjects.TrSwLpcoExigenciaCumprirExigencia;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwExceptionUtils;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerSerializaXmlUtils;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseCumprirExigencia;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoConsultaExigencia;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoConsultaPedido;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoConsultaPedidoLista;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.service.TrSwPortalUnicoService;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.util.TrSwPortalUnicoPerfilEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.ini4j.Wini;

public class MeetRequirementLpcoAction extends AbstractWebAction<WebContext> {

    private static Logger logger = Logger.getLogger(FindRequirementLpcoAction.class);

    @Override
    protected int doAction(WebContext context) throws WebNavigationException {
        Wini wini = context.getChildWini();
        String iniPath = context.getChildWini().getFile().getAbsolutePath();
        // Utils is built from the same INI, so errors added in the catch block go to that child's
        // configuration.
        Utils utils = Utils.getInstance(wini);

        // Esse parâmetro permite que o webnavigation capture tanto os status 200 quanto status 400 do response http do PUCE.
        this.setAcceptAllHttpStatus(true);

        String xml_path = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.XML_NAME.getTag());
        // An empty XML name leaves the path empty, so opening the reader below throws
        // FileNotFoundException and the catch block records it; with name req.xml and workspace /w
        // the path becomes /w/req.xml.
        if (!"".equals(xml_path)) {
            xml_path = context.getChildWorkspaceFolder().getAbsolutePath() + File.separator + xml_path;
        }

        // LPCO cujas exigências serão cumpridas
        String numero = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.LPCO.getTag());
        String idExigencia = null;
        String justificativa = null;

        logger.debug("Inicializando serviço do Portal Unico");
        // The service is created before the try block, so an exception from its constructor is not
        // caught here and leaves doAction.
        TrSwPortalUnicoService trSwPortalUnicoService = new TrSwPortalUnicoService(iniPath, TrSwPortalUnicoPerfilEnum.IMPEXP);

        try {
            //=================================================================================================
            // Cumprir as exigências
            //=================================================================================================
            File arquivo = new File(xml_path);
            // FileReader decodes with the platform default charset, and lines are appended without
            // separators, so the parser gets the whole XML as one string with newlines removed.
            FileReader fr = new FileReader(xml_path);
            BufferedReader br = new BufferedReader(fr);
            StringBuilder b = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                if (line != null)
                    b.append(line);
                line = br.readLine();
            }
            br.close();
            fr.close();

            TrSwLpcoExigenciaCumprir trSwPortaUnicoParamLpcoExigencia = (TrSwLpcoExigenciaCumprir) TrSwCrawlerSerializaXmlUtils.xmlToObjeto(TrSwLpcoExigenciaCumprir.class,
                    b.toString());

            TrSwCommonsWebResponse trSwCommonsWebResponse = null;
            // The holder is created before the loop, so an XML is still written and registered
            // when the file lists no requirements.
            TrSwPortaUnicoResponseLpcoConsultaExigencia lpcoConsultaExigencia = new TrSwPortaUnicoResponseLpcoConsultaExigencia();
            TrSwPortaUnicoResponseLpcoConsultaPedido lpcoConsultaPedido = null;

            // Calls run in order, and an exception on any item stops the rest and skips writing
            // the file, so replies already gathered are not saved.
            for (int i = 0; i < trSwPortaUnicoParamLpcoExigencia.getCumprirExigencia().size(); i++) {
                // The JSON body is built by hand; escapeJson keeps quotes and backslashes in the
                // justification from breaking it, e.g. He said "ok" becomes He said \"ok\".
                String json = "{ \"justificativa\" : \" " + StringEscapeUtils.escapeJson(trSwPortaUnicoParamLpcoExigencia.getCumprirExigencia().get(i).getJustificativa()) + "\" }";

                idExigencia = trSwPortaUnicoParamLpcoExigencia.getCumprirExigencia().get(i).getIdExigencia();

                logger.debug(json);
                logger.debug("Cumprindo a exigência " + idExigencia + " do LPCO " + numero);

                trSwCommonsWebResponse = trSwPortalUnicoService.meetLpcoRequirement(numero, idExigencia, json);

                // The cast expects this reply type; any other type throws ClassCastException,
                // which is handled by the catch block.
                TrSwPortaUnicoResponseCumprirExigencia lpcoCumprirExigencia = (TrSwPortaUnicoResponseCumprirExigencia) trSwCommonsWebResponse.getBody().getStrucuteredResponse();
                // For example a description holding &atilde; becomes ã before it is stored in the
                // holder.
                lpcoCumprirExigencia.getSituacao().setDescricao(StringEscapeUtils.unescapeHtml4(lpcoCumprirExigencia.getSituacao().getDescricao())); // Converter os caracteres de texto HTML para uma String

                lpcoConsultaExigencia.addLista(lpcoCumprirExigencia);
            }

            String xml = TrSwCrawlerSerializaXmlUtils.objetoToXml(lpcoConsultaExigencia);
            // With LPCO number 123 the file is 123.xml, and the INI gets xml_response=123.xml
            // under the response section.
            WebNavigationUtils.writeStr2File(xml, context.getChildWorkspaceFolder().getPath(), numero + ".xml");

            wini.add(EnumConfig.RESPONSE.getTag(), "xml_response", numero + ".xml");
            // Storing here keeps the requirement results in the INI even if the status query below
            // fails.
            wini.store();

            //=================================================================================================
            // Consultar o status do pedido de LPCO
            //=================================================================================================
            logger.debug("Executando consulta do Status para a lpco " + numero);
            // The status query reuses the same service and LPCO number, and runs only after every
            // requirement has been sent.
            trSwCommonsWebResponse = trSwPortalUnicoService.lpcoConsultarPedido(numero);
            lpcoConsultaPedido = (TrSwPortaUnicoResponseLpcoConsultaPedido) trSwCommonsWebResponse.getBody().getStrucuteredResponse();

            for (int j = 0; j < lpcoConsultaPedido.getLista().size(); j++) {
                lpcoConsultaPedido.getLista().get(j).setSituacao(StringEscapeUtils.unescapeHtml4(lpcoConsultaPedido.getLista().get(j).getSituacao())); // Converter os caracteres de texto HTML para uma String
            }

            if (null != lpcoConsultaPedido) {
                String xmlConsultaPedido = TrSwCrawlerSerializaXmlUtils.objetoToXml(lpcoConsultaPedido);
                // With LPCO number 123 this writes 123_status.xml, registered under xml_consulta.
                WebNavigationUtils.writeStr2File(xmlConsultaPedido, context.getChildWorkspaceFolder().getPath(), numero + "_status.xml");

                wini.add(EnumConfig.RESPONSE.getTag(), "xml_consulta", numero + "_status.xml");
                wini.store();
            }

        } catch (Exception e) {
            logger.error("Falha ao consultar a exigência de LPCO: " + numero);
            logger.error(e.getMessage(), e);
            utils.addError(e.getMessage());

            // The cause chain is searched, so a certificate-choosing exception wrapped inside
            // other exceptions still sets the flag.
            Throwable certificateChoosingCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, CertificateChoosingException.class);
            if (null != certificateChoosingCause) {
                context.setCertificateCanceled(true);
            }
        }

        return 0;
    }

}

/*
 * Changes an existing LPCO request on the Portal Unico service. The request body comes from an XML
 * file in the child workspace, is mapped to TrSwLpcoPedidoParam and sent as UTF-8 JSON together
 * with the LPCO number taken from the child INI. The structured reply is written back as XML and
 * registered in the INI's response section. Two identifiers are read: the LPCO number addresses
 * the request on the portal, while ID_LPCO only names the log messages and the output file.
 * Exceptions are logged, recorded through Utils and checked for a certificate-choosing cause.
 */
package com.dortevan.suitegtm.commons.webnavigation.lpco.actions;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.due.actions.SendDueAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumConfig;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumParams;
import com.dortevan.suitegtm.commons.webnavigation.due.util.Utils;
import com.dortevan.suitegtm.commons.webnavigation.due.util.WebNavigationUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.CertificateChoosingException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.lpco.parseobjects.TrSwLpcoPedidoParam;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwExceptionUtils;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerSerializaJsonUtils;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerSerializaXmlUtils;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoPedido;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.service.TrSwPortalUnicoService;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.util.TrSwPortalUnicoPerfilEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.ini4j.Wini;

public class ModifyPedidoLpcoAction extends AbstractWebAction<WebContext> {

    private static Logger logger = Logger.getLogger(SendDueAction.class);

    @Override
    protected int doAction(WebContext context) throws WebNavigationException {
        Wini wini = context.getChildWini();
        String iniPath = context.getChildWini().getFile().getAbsolutePath();
        Utils utils = Utils.getInstance(wini);

        // Esse parâmetro permite que o webnavigation capture tanto o status 200 quanto status 400 do response http do PUCE.
        this.setAcceptAllHttpStatus(true);

        // LPCO que será alterado
        String lpco = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.LPCO.getTag());

        // ID do LPCO, usado no nome do XML de resposta
        String id_lpco = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.ID_LPCO.getTag());

        String xml_path = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.XML_NAME.getTag());
        // An empty XML name is left as is, so the reader below fails and the error lands in the
        // catch block; otherwise the name is resolved inside the child workspace folder.
        if (!"".equals(xml_path)) {
            xml_path = context.getChildWorkspaceFolder().getAbsolutePath() + File.separator + xml_path;
        }

        logger.debug("Inicializando serviço do Portal Unico");
        // Created outside the try block, so a constructor exception is not handled here.
        TrSwPortalUnicoService trSwPortalUnicoService = new TrSwPortalUnicoService(iniPath, TrSwPortalUnicoPerfilEnum.IMPEXP);

        try {
            logger.debug("Executando alteração de pedido de LPCO " + id_lpco);

            File arquivo = new File(xml_path);
            // Lines are joined without separators and decoded with the platform default charset
            // before parsing.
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

            TrSwLpcoPedidoParam trSwPortaUnicoParamLpcoPedido = (TrSwLpcoPedidoParam) TrSwCrawlerSerializaXmlUtils.xmlToObjeto(TrSwLpcoPedidoParam.class, b.toString());
            // The XML is only an input format: the object read from it is serialized to JSON as
            // UTF-8, and that JSON is the body sent to the portal.
            String json = TrSwCrawlerSerializaJsonUtils.objetoToJson(trSwPortaUnicoParamLpcoPedido, StandardCharsets.UTF_8);

            logger.debug(json);

            // Both the status 200 and status 400 replies come back here as a response object,
            // because all HTTP statuses are accepted above.
            TrSwCommonsWebResponse trSwCommonsWebResponse = trSwPortalUnicoService.lpcoAlterarPedido(lpco, json);
            // The cast expects this reply type; another type throws ClassCastException and is
            // handled by the catch block.
            TrSwPortaUnicoResponseLpcoPedido lpcoPedido = (TrSwPortaUnicoResponseLpcoPedido) trSwCommonsWebResponse.getBody().getStrucuteredResponse();

            String xml = TrSwCrawlerSerializaXmlUtils.objetoToXml(lpcoPedido);
            // With ID_LPCO 55 the reply is written to 55.xml in the workspace, and
            // xml_response=55.xml is added and stored in the INI.
            WebNavigationUtils.writeStr2File(xml, context.getChildWorkspaceFolder().getPath(), id_lpco + ".xml");

            wini.add(EnumConfig.RESPONSE.getTag(), "xml_response", id_lpco + ".xml");
            wini.store();

        } catch (Exception e) {
            logger.error("Falha ao alterar o pedido de LPCO: " + id_lpco);
            logger.error(e.getMessage(), e);
            utils.addError(e.getMessage());

            // Searches the whole cause chain, so a wrapped certificate-choosing exception still
            // marks the context as certificate canceled.
            Throwable certificateChoosingCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, CertificateChoosingException.class);
            if (null != certificateChoosingCause) {
                context.setCertificateCanceled(true);
            }
        }

        return 0;
    }

}

/*
 * Queries the Portal Unico service for the request of the LPCO number read from the ini PARAMS
 * section. It unescapes the HTML in each returned entry's situacao, serializes the whole response
 * to <numero>.xml in the child workspace folder, and records that name under RESPONSE/xml_response
 * in the ini. A null or empty list adds an error and writes no file. Any exception is logged and
 * added as an error, and a certificate-choosing cause also marks the context as
 * certificate-canceled. Results and errors reach the caller through the ini and the file, not the
 * return value.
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
import com.dortevan.suitegtm.legacy.commons.utils.TrSwExceptionUtils;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerSerializaXmlUtils;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoConsultaPedido;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoConsultaPedidoLista;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.service.TrSwPortalUnicoService;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.util.TrSwPortalUnicoPerfilEnum;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.ini4j.Wini;

public class FindPedidoLpcoAction extends AbstractWebAction<WebContext> {

    private static Logger logger = Logger.getLogger(FindPedidoLpcoAction.class);

    @Override
    protected int doAction(WebContext context) throws WebNavigationException {
        Wini wini = context.getChildWini();
        // The service is built from the ini file's path rather than from the loaded Wini object.
        String iniPath = context.getChildWini().getFile().getAbsolutePath();
        Utils utils = Utils.getInstance(wini);

        // Esse parâmetro permite que o webnavigation capture tanto o status 200 quanto status 400 do response http do PUCE.
        this.setAcceptAllHttpStatus(true);

        // LPCO cujo pedido será consultado
        String numero = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.LPCO.getTag());

        logger.debug("Inicializando serviço do Portal Unico");
        TrSwPortalUnicoService trSwPortalUnicoService = new TrSwPortalUnicoService(iniPath, TrSwPortalUnicoPerfilEnum.IMPEXP);

        try {
            logger.debug("Executando consulta do pedido de LPCO " + numero);
            TrSwCommonsWebResponse trSwCommonsWebResponse = trSwPortalUnicoService.lpcoConsultarPedido(numero);
            // The cast assumes the structured body is a request query. Any other type throws
            // ClassCastException, which the catch below reports as an error.
            TrSwPortaUnicoResponseLpcoConsultaPedido lpcoConsultaPedido = (TrSwPortaUnicoResponseLpcoConsultaPedido) trSwCommonsWebResponse.getBody().getStrucuteredResponse();

            if (lpcoConsultaPedido.getLista() == null || lpcoConsultaPedido.getLista().isEmpty()) {
                utils.addError("Não foi encontrado o pedido de LPCO " + numero);
                return 0;
            }

            for (TrSwPortaUnicoResponseLpcoConsultaPedidoLista pedido : lpcoConsultaPedido.getLista()) {
                // For example, "Em an&aacute;lise" becomes "Em análise" before serialization.
                pedido.setSituacao(StringEscapeUtils.unescapeHtml4(pedido.getSituacao())); // Converter os caracteres de texto HTML para uma String
            }

            String xml = TrSwCrawlerSerializaXmlUtils.objetoToXml(lpcoConsultaPedido);
            WebNavigationUtils.writeStr2File(xml, context.getChildWorkspaceFolder().getPath(), numero + ".xml");

            // Only the file name is stored. The file lives in the child workspace folder, and
            // store() writes the ini back to disk so later steps reading the file see the entry.
            wini.add(EnumConfig.RESPONSE.getTag(), "xml_response", numero + ".xml");
            wini.store();

        } catch (Exception e) {
            logger.error("Falha ao consultar o pedido de LPCO: " + numero);
            logger.error(e.getMessage(), e);
            utils.addError(e.getMessage());

            // A non-null match means the failure came from choosing a certificate, so the flag is
            // set.
            Throwable certificateChoosingCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, CertificateChoosingException.class);
            if (null != certificateChoosingCause) {
                context.setCertificateCanceled(true);
            }
        }

        // Every path returns 0, including the error paths.
        return 0;
    }

}

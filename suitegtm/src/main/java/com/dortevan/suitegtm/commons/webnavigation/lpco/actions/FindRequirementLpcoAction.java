/*
 * Queries the Portal Unico service for the requirements (exigências) of the LPCO number read from
 * the ini PARAMS section. An error JSON body is turned into an ini error with no output file.
 * Otherwise each requirement's situacao descricao is HTML-unescaped, and the response is
 * serialized to <numero>.xml in the child workspace folder. That name is then recorded under
 * RESPONSE/xml_response and the ini is stored. Any exception is logged and added as an error, and
 * a certificate-choosing cause also marks the context as certificate-canceled. Every path returns
 * 0.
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
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerSerializaXmlUtils;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseCumprirExigencia;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseEnvioErroJson;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoConsultaExigencia;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.service.TrSwPortalUnicoService;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.util.TrSwPortalUnicoPerfilEnum;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.ini4j.Wini;

public class FindRequirementLpcoAction extends AbstractWebAction<WebContext> {

    private static Logger logger = Logger.getLogger(FindRequirementLpcoAction.class);

    @Override
    protected int doAction(WebContext context) throws WebNavigationException {
        Wini wini = context.getChildWini();
        // The service is built from the ini file's path rather than from the loaded Wini object.
        String iniPath = context.getChildWini().getFile().getAbsolutePath();
        Utils utils = Utils.getInstance(wini);

        // Esse parâmetro permite que o webnavigation capture tanto o status 200 quanto status 400 do response http do PUCE.
        this.setAcceptAllHttpStatus(true);

        // LPCO cujas exigências serão consultadas
        String numero = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.LPCO.getTag());

        logger.debug("Inicializando serviço do Portal Unico");
        // The service uses the IMPEXP profile, the same one the request query action uses.
        TrSwPortalUnicoService trSwPortalUnicoService = new TrSwPortalUnicoService(iniPath, TrSwPortalUnicoPerfilEnum.IMPEXP);

        try {
            logger.debug("Executando consulta das exigências do LPCO " + numero);
            TrSwCommonsWebResponse trSwCommonsWebResponse = trSwPortalUnicoService.findLpcoRequirement(numero);
            TrSwCommonsWebResponseStructured strucuteredResponse = trSwCommonsWebResponse.getBody().getStrucuteredResponse();

            // An error JSON body, such as a rejection returned with HTTP 400, carries its own
            // message. That message is added as the error, and no file or response entry is
            // written.
            if (strucuteredResponse instanceof TrSwPortaUnicoResponseEnvioErroJson) {
                utils.addError(((TrSwPortaUnicoResponseEnvioErroJson) strucuteredResponse).getMessage());
                return 0;
            }

            // Only the two expected types are handled. Any other body throws ClassCastException,
            // which the catch below turns into an error.
            TrSwPortaUnicoResponseLpcoConsultaExigencia lpcoConsultaExigencia = (TrSwPortaUnicoResponseLpcoConsultaExigencia) strucuteredResponse;
            for (TrSwPortaUnicoResponseCumprirExigencia exigencia : lpcoConsultaExigencia.getLista()) {
                // Here the description sits inside a nested situacao object, so each requirement
                // must have one, or the loop throws and the catch reports it.
                exigencia.getSituacao().setDescricao(StringEscapeUtils.unescapeHtml4(exigencia.getSituacao().getDescricao())); // Converter os caracteres de texto HTML para uma String
            }

            String xml = TrSwCrawlerSerializaXmlUtils.objetoToXml(lpcoConsultaExigencia);
            WebNavigationUtils.writeStr2File(xml, context.getChildWorkspaceFolder().getPath(), numero + ".xml");

            // Only the file name is stored, and store() writes the ini back to disk so later steps
            // reading the file see it.
            wini.add(EnumConfig.RESPONSE.getTag(), "xml_response", numero + ".xml");
            wini.store();

        } catch (Exception e) {
            logger.error("Falha ao consultar as exigências do LPCO: " + numero);
            logger.error(e.getMessage(), e);
            utils.addError(e.getMessage());

            // A non-null match means the failure came from choosing a certificate, so the context
            // records the cancellation for the caller.
            Throwable certificateChoosingCause = TrSwExceptionUtils.getCauseSpecificThrowable(e, CertificateChoosingException.class);
            if (null != certificateChoosingCause) {
                context.setCertificateCanceled(true);
            }
        }

        // The return value is always 0, and the outcome is conveyed through the ini errors and the
        // response file.
        return 0;
    }

}

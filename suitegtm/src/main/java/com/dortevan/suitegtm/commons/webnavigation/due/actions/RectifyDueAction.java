/*
 * Rectifies an already registered DUE through the Portal Único service and records the outcome in
 * the child INI file. Parameters come from the PARAMS section, and the XML in the child workspace
 * folder is loaded through DUE.getXML. Then retificarDue is called, followed by consultarDue for
 * the same number. The query result fills the RESPONSE section and is serialized to a file named
 * after the DUE id. Errors go through Utils into the same INI, and a failed certificate
 * authentication is flagged on the context.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.actions;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumConfig;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumParams;
import com.dortevan.suitegtm.commons.webnavigation.due.util.DUE;
import com.dortevan.suitegtm.commons.webnavigation.due.util.Utils;
import com.dortevan.suitegtm.commons.webnavigation.due.util.WebNavigationUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerSerializaXmlUtils;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseConsultaDue;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.service.TrSwPortalUnicoService;

import java.io.File;
import java.text.Normalizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ini4j.Wini;

public class RectifyDueAction extends AbstractWebAction<WebContext> {

	private static Logger logger = Logger.getLogger(RectifyDueAction.class);

	@Override
	protected int doAction(WebContext context) throws WebNavigationException {
		Wini wini = context.getChildWini();
		Utils utils = Utils.getInstance(wini);
		setAcceptAllHttpStatus(true);
		String due = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.DUE.getTag());
		String ruc = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.RUC.getTag());
		String id_due = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.ID_DUE.getTag());
		String num = null;
		String pathXML = null;
		String xmlName = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.XML_NAME.getTag());

		// The DUE number takes precedence and the RUC is used only when no DUE is given, so with
		// both set the rectification and the follow-up query both target the DUE.
		if (!StringUtils.isEmpty(due)) {
			num = due;
		} else if (!StringUtils.isEmpty(ruc)) {
			num = ruc;
		} else {
			utils.addError(
					"Não foi informado nenhum número de " + DUE.GET_NAME + " ou RUC para realizar a retificação.");
		}
		try {

			logger.debug("ARQUIVO XML: " + context.getChildWorkspaceFolder() + File.separator + xmlName);
			// Despite the variable name, the returned string is the XML content, and it is sent
			// unchanged to retificarDue. Any failure reading it ends the action with -1 before the
			// portal is contacted.
			pathXML = DUE.getXML(context.getChildWorkspaceFolder() + File.separator + xmlName);
			logger.debug("CONTEUDO XML: " + pathXML);
		} catch (Exception e) {
			utils.addError("Não foi possível recuperar o conteúdo do XML da " + DUE.GET_NAME
					+ " para envio ao Portal Único. Por favor, tente novamente mais tarde.");
			return -1;
		}

		logger.debug("Inicializando serviço do Portal Unico");
		TrSwPortalUnicoService trSwPortalUnicoService = context.getPortalUnicoService();
		try {
			logger.debug("Executando retificação da DUE " + id_due);
			trSwPortalUnicoService.retificarDue(num, pathXML);
			// A failure in the follow-up query is logged and written to the ERRORS section as
			// line.1, but it does not change the result: the rectification already went through,
			// so the method still returns 0.
			try {
				logger.debug("Executando consulta da DUE pós retificação :" + id_due);
				TrSwCommonsWebResponse trSwCommonsWebResponse = trSwPortalUnicoService.consultarDue(num);
				TrSwPortaUnicoResponseConsultaDue ConsultaDue = ((TrSwPortaUnicoResponseConsultaDue) trSwCommonsWebResponse
						.getBody().getStrucuteredResponse());

				wini.add(EnumConfig.RESPONSE.getTag(), "numeroDUE", ConsultaDue.getNumeroDUE());
				wini.add(EnumConfig.RESPONSE.getTag(), "numeroRUC", ConsultaDue.getNumeroRUC());
				wini.add(EnumConfig.RESPONSE.getTag(), "situacaoDUE", ConsultaDue.getSituacaoDUE());
				// Storing before serialization keeps the three status values on disk even if
				// writing the XML file fails afterwards.
				wini.store();

				String xml = TrSwCrawlerSerializaXmlUtils.objetoToXml(ConsultaDue);
				// The file is named after the ID_DUE parameter, not the number returned by the
				// query, and that name is recorded as xml_response.
				WebNavigationUtils.writeStr2File(xml, context.getChildWorkspaceFolder().getPath(), id_due + ".xml");
				wini.add(EnumConfig.RESPONSE.getTag(), "xml_response", id_due + ".xml");
				wini.store();
			} catch (Exception e) {
				logger.error("Falha ao processar a consulta da DUE pós retificação " + id_due);
				logger.error(e);
				wini.add(EnumConfig.ERRORS.getTag(), "line.1", e.getMessage());
				wini.store();
				e.printStackTrace();
			}
		} catch (Exception e) {
			logger.error("Falha ao processar a retificação da DUE " + id_due);
			logger.error(e);
			
			// mensagem decomposta (NFD) para comparar independente da forma dos acentos
			String error = Normalizer.normalize(StringUtils.defaultString(e.getMessage(), e.toString()), Normalizer.Form.NFD);
			// A message sent with precomposed accents decomposes into a base letter plus a
			// combining mark, matching the escaped literal, so either accent form sets the
			// certificate-canceled flag.
			if(error.contains("A autenticac\u0327a\u0303o via certificado digital foi")){
				context.setCertificateCanceled(true);
			}

			// The decomposed form of the message is what gets stored as the error text.
			utils.addError(error);
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
}

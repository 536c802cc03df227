/*
 * Cancels an import licence on the Siscomex web portal and records the outcome as XML. The licence
 * number comes from the child ini. The code opens the cancellation page and posts that number as
 * the selected item. It then reads two tables from the response: rows that could not be cancelled,
 * and cancellation results. For each row it queries the licence status through the Siscomex import
 * service and adds an li entry (number, message, status) under a lis root. The XML is written to
 * the child workspace folder as cancelamento_li_<number>.xml only when the results table has rows.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.li;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebXml;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseLicencaImportacao;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.service.TrSwSiscomexImpService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;

public class CancelLicenseImportAction extends AbstractWebAction<SiscomexWebContext> {
	
	public static final String EMPTY = "";
	private Logger logger = null;
	/**
	 * One shared helper instance, used to select rows and read cell values from the parsed
	 * response.
	 */
	SiscomexWebElement element = SiscomexWebElement.getInstance();

	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {

		// Each run takes a logger named after the current thread, so messages are grouped by the
		// thread that ran the action.
		logger =  LogManager.getLogger(Thread.currentThread().getName());
		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, true);
		setAcceptAllHttpStatus(true);
		Wini wini = navigationContext.getChildWini();
		// Without the child ini there is no licence number to cancel, so the error is recorded and
		// -1 returned before any request is made.
		if(wini == null) {
			util.addError("Nao foi possivel recuperar o arquivo.ini");
			logger.error("[LI-CANCELAMENTO] Nao foi possivel recuperar o arquivo.ini");
			return -1;
		}else {
	
		logger.info("[LI-CANCELAMENTO] Path do zip: " + navigationContext.getChildWini());
	
				String numberli = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.NUM_LI_INI_KEY.getValue());
				numberli = util.format("##/#######-#", numberli);
				logger.info("[LI-CANCELAMENTO] Acessando o cancelamento de LI...");
				get(WebSolution.MAIN_URL + "li_web-7/liweb_menu_filtro_para_cancelar_li.do"); 
				logger.info("[LI-CANCELAMENTO] Realizando o cancelamento...");
				List<NameValuePair> params = new ArrayList<NameValuePair>();					
				params = new ArrayList<NameValuePair>();
				// The formatted licence number is sent as the only selected item, so one call
				// cancels a single licence.
				params.add(new BasicNameValuePair("itensSelecionados", numberli));
				post(WebSolution.MAIN_URL + "li_web-7/liweb_cancelar_li.do", util.getBuilder(params));
				Document document = null;
				document = this.getResponseDocument();
				logger.info(document.toString());
				
				// Rows of the table with id tabelaNaoPassivel; in this table column 0 holds the
				// licence number and column 1 the message.
				Elements elements = element.getElementsByAttribute(document, "#tabelaNaoPassivel > tbody > tr");
				// The XML is bound to the child workspace folder; the same folder's path names the
				// output file further down.
				SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder());
				logger.info("navigationContext.getChildWorkspaceFolder()="+navigationContext.getChildWorkspaceFolder());
				Element lis = xml.put("lis");
				
				//numero da LI substituída
				xml.addValueToElement(lis,  xml.put("LiSubstituida", util.removeFormatting(numberli)));
				
				if(! elements.isEmpty()) {
					for (int i = 0; i <elements.size(); i++) {
						
						org.jsoup.nodes.Element e = elements.get(i);
						Elements tds = e.select("td");
						// Each table row becomes its own li child of the shared lis root, so both
						// loops append to one list.
						Element li = xml.put(lis, "li");
						String numberLiNaoAprovado = element.getValueByIndex(document, tds, 0);
						numberLiNaoAprovado = util.removeFormatting(numberLiNaoAprovado);
						String message = element.getValueByIndex(document, tds, 1);
						xml.addValueToElement(li,  xml.put("numeroLi", numberLiNaoAprovado));						
						xml.addValueToElement(li,  xml.put("mensagem", message));
						String statusLi = null;	
						
						TrSwCommonsWebResponse response = null;		
						TrSwSiscomexImpResponseLicencaImportacao responseLicencaImportacao = null;
						TrSwSiscomexImpService trSwSiscomexImpService = navigationContext.getSiscomexImpService();
						// A failed lookup is only logged: statusLi stays null, that value goes
						// into the status element, and the loop moves on to the next row.
						try {
			
							logger.debug("### [LI-CANCELAMENTO - 1] Executando consulta da LI " + numberLiNaoAprovado);
							response = trSwSiscomexImpService.getLI(numberLiNaoAprovado);
				
							responseLicencaImportacao = (TrSwSiscomexImpResponseLicencaImportacao) response.getBody().getStrucuteredResponse();
							// Only this first loop stores the certificate used in login on the
							// context; the second loop does not.
							navigationContext.setCertificateDocument(trSwSiscomexImpService.getCertificateUsedInLogin());
							statusLi = responseLicencaImportacao.getStatusLi();
				
						}catch (Exception ex) {
							logger.error("### [LI-CANCELAMENTO - 1] Falha ao consultar a LI " + numberLiNaoAprovado);
							logger.error(ex);
						}
						
						logger.info("### [LI-CANCELAMENTO - 1] Status LI: "+statusLi);
						xml.addValueToElement(li,  xml.put("status", statusLi));
						
	
						}
				}	
				
				// The same document is searched again, now for the table with id
				// tblresultadoCancelamentoLI.
				elements = element.getElementsByAttribute(document, "#tblresultadoCancelamentoLI > tbody > tr");
				logger.info("elements = element.getElementsByAttribute(document, \"#tblresultadoCancelamentoLI > tbody > tr\"); | isEmpty? = "+ elements.isEmpty());
				if(! elements.isEmpty()) {
					
					logger.info("isEmpty | Entrou = SIM");
					// Starting at index 1 skips the table's first row. In this table the number
					// and message sit in columns 1 and 2, not 0 and 1.
					for (int i = 1; i < elements.size(); i++) {
						
						org.jsoup.nodes.Element e = elements.get(i);
						Elements tds = e.select("td");					
						Element li = xml.put(lis, "li");
						String numberLiAprovado = element.getValueByIndex(document, tds, 1);
						String message = element.getValueByIndex(document, tds, 2);				
						numberLiAprovado = util.removeFormatting(numberLiAprovado);
						xml.addValueToElement(li,  xml.put("numeroLi",numberLiAprovado));						
						xml.addValueToElement(li,  xml.put("mensagem", message));						
						String statusLi = null;	
									
						TrSwCommonsWebResponse response = null;		
						TrSwSiscomexImpResponseLicencaImportacao responseLicencaImportacao = null;
						TrSwSiscomexImpService trSwSiscomexImpService = navigationContext.getSiscomexImpService();
						try {
			
							logger.debug("### [LI-CANCELAMENTO - 2] Executando consulta da LI "+ numberLiAprovado);
							response = trSwSiscomexImpService.getLI(numberLiAprovado);
							responseLicencaImportacao = (TrSwSiscomexImpResponseLicencaImportacao) response.getBody().getStrucuteredResponse();
							statusLi = responseLicencaImportacao.getStatusLi();
				
						}catch (Exception ex) {
							logger.error("### [LI-CANCELAMENTO - 2] Falha ao consultar a LI "+ numberLiAprovado);
							logger.error(ex);
						}
						
						logger.info("### [LI-CANCELAMENTO - 2] Status LI: "+statusLi);
						xml.addValueToElement(li,  xml.put("status", statusLi));
						
					}
					String path = navigationContext.getChildWorkspaceFolder().getPath();
					// For example, if removeFormatting turns the number into 1234567890, the file
					// is cancelamento_li_1234567890.xml.
					String xmlName = "cancelamento_li_"+ util.removeFormatting(numberli) + ".xml";
	    			// A failed write is swallowed, so the action still returns 0.
	    			try {	
						xml.store(path + File.separator + xmlName);
						logger.info("path + File.separator + xmlName = " + path + File.separator + xmlName);
						logger.info("conteudoXML = " + xml.storeToString());
	    			} catch (Exception e) {//falha ao gravar o xml e ignorada
	                }

				}			
		}
		// 0 is returned whenever the ini was found, even if every status lookup failed or no XML
		// was written.
		return 0;
	}

}

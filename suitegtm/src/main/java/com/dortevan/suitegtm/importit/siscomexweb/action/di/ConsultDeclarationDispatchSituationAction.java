/*
 * Reads the customs clearance status of a DI from the Siscomex web pages and saves it into the
 * child INI file. If the shared too-many-access flag is already set, it writes a message into the
 * customs clearance section and returns -1 without any request. Otherwise it loads the parameters
 * page and then posts the DI number, formatted from its stored ten-digit form. It finds the result
 * block whose id is the unformatted number and walks its table rows, storing values by their row
 * labels. A status check failing after either request returns -1, and a missing block is recorded
 * as an error entry.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.di;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;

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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Action responsável por recuperar informações dos parâmetros de despacho da
 * DI: URF de despacho, canal despachante e fiscal responsável
 * 
 */
public class ConsultDeclarationDispatchSituationAction extends AbstractWebAction<SiscomexWebContext> {
	/**
	 * Logger named after the current thread, assigned again on every call.
	 */
	private Logger logger = null;
	/**
	 * Field named e; inside the row loop a local e shadows it, so the lookup below uses this.e.
	 */
	SiscomexWebElement e = new SiscomexWebElement();
	
	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		
		setAcceptAllHttpStatus(true);
		
		logger = LogManager.getLogger(Thread.currentThread().getName());
		
		Wini wini = navigationContext.getChildWini();
		
		if (WebSolution.b_erro) {
			logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess, vai gravar no ini e ir para o próximo.");
			// The message goes under the error key of the customs clearance section; -1 is
			// returned whether or not it could be stored.
			try {
				wini.put(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(),
						Property.ERROR_INI_KEY.getValue(),
						"Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
				wini.store();
			} catch (IOException e) {
				WebSolution.b_erro = true;
				return -1;
			}
			WebSolution.b_erro = true;
			return -1;
		}		
		
		int valida = 0;
		get(WebSolution.MAIN_URL + Property.RETRIEVE_CUSTOMS_CLEARANCE_PARAMETERS_URL.getValue());

		new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue());
		valida = SiscomexWebGetPost.valida();
		
		if (valida == -1) {
			return -1;
		}		
		
		String sNumDi = "";
		// The raw value is kept for the block lookup, and a formatted copy is built for the form.
		String numDiSemFormatacao = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_DI_INI_KEY.getValue());
		sNumDi = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_DI_INI_KEY.getValue());
		// Turns the stored "2112345678" into "21/1234567-8", the reverse of the stripping done
		// when the diagnosis is read; a value shorter than ten characters would fail here.
		sNumDi = sNumDi != null ? sNumDi.substring(0, 2) + "/" + sNumDi.substring(2, 9) + "-" + sNumDi.substring(9, 10) : "";
	
		boolean exibeDialog = ExibeDialog.getExibeDialog();
		if (exibeDialog) {
			DialogThreads.setMessage(navigationContext.getThreadNumber(), "Consultando status da DI " + sNumDi + " ...");
		}
				
		logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_RETRIEVE_CUSTOMS_CLEARANCE_PAR_START));
		
		List<NameValuePair> formParameters = new ArrayList<NameValuePair>();

		formParameters.add(new BasicNameValuePair("fase", "a"));
		formParameters.add(new BasicNameValuePair("nrDeclaracao", ""));
		formParameters.add(new BasicNameValuePair("declaracoesArray", sNumDi));

		UrlEncodedFormEntity encodedFormEntity;

		try {
			// On encoding failure the error is stored under ERRO_PAR before throwing, or a
			// file-write exception is thrown if that store fails.
			encodedFormEntity = new UrlEncodedFormEntity(formParameters);
		} catch (UnsupportedEncodingException e) {

			String error = I18nUtils
					.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_PARAMETER_INSTANTIATE_ERROR, ConsultDeclarationDispatchSituationAction.class.getName());

			try {
				wini.put(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), "ERRO_PAR", error);
				wini.store();
			} catch (IOException e1) {
				throw new WebNavigationException(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e1);
			}

			throw new WebNavigationException(error, e);
		}

		post(WebSolution.MAIN_URL + Property.RETRIEVE_CUSTOMS_CLEARANCE_PARAMETERS_POST_URL.getValue(), encodedFormEntity);

		new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue());
		valida = SiscomexWebGetPost.valida();
		
		if (valida == -1) {
			return -1;
		}	
		
		Document document = null;

		try {
			document = getResponseDocument();
		} catch (Exception e) {
		}

		// The result block is matched by an element id equal to the unformatted DI number, for
		// example div id "2112345678".
		Elements elements = this.e.getElementsByAttribute(document, "div[id="+numDiSemFormatacao+"] .conteudo-frame");

		if (elements != null && !elements.isEmpty()) {

			Element element = elements.get(0);

			if (element != null) {

				Elements trs = element.select("table tbody tr");

				if (trs != null && !trs.isEmpty()) {

					for (int i = 0; i < trs.size(); i++) {

						Element e = trs.get(i);

						if (e != null) {

							String html = e.html();
							
							String value = "";
							if (!StringUtils.isEmpty(html)) {

								// The first row's bold text is the dispatch status; this row is
								// also checked against the labels below.
								if (i == 0) {

									value = e.select("td b") != null ? e.select("td b").html() : "";

									wini.add(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), Property.TEXTO_SIT_DESP_INI_KEY.getValue(), value);
								}

								if (html.contains("URFB de Despacho")) {

									// For URFB, Fiscal Responsável and Data de Desembaraço the
									// value is in the second cell, while for Canal it is in the
									// third cell (eq(2)).
									value = e.select("td") != null ? e.select("td").eq(1).html() : "";

									wini.add(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), Property.URF_DESPACHO_INI_KEY.getValue(), value);
								}

								if (html.contains("Canal")) {

									value = e.select("td") != null ? e.select("td").eq(2).html() : "";

									wini.add(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), Property.CANAL_DESPACHANTE_INI_KEY.getValue(), value);
								}

								if (html.contains("Fiscal Respons")) {

									value = e.select("td") != null ? e.select("td").eq(1).html() : "";

									wini.add(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), Property.FISCAL_RESPONSAVEL_INI_KEY.getValue(), value);
								}

								if (html.contains("Data de Desembara")) {

									value = e.select("td") != null ? e.select("td").eq(1).html() : "";

									wini.add(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), Property.DATA_DESEMBARACO_INI_KEY.getValue(), value);
								}
							}
						}

					}

					try{		
						// Values reach disk only with this single store after all rows; a failed
						// store is ignored and the method still returns 0.
						wini.store();
					}
					catch (Exception e) {
					}
				}
			}

		} else {
			// With no matching block, an error entry is written instead of status values, but the
			// method still returns 0.
			wini.add(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), Property.CUSTOMS_CLEARANCE_ERROR_INI_KEY.getValue(),
					"ERRO - Nao foi possivel recuperar as informacoes do desembaraco, por favor tente novamente.");
			try{				
				wini.store();
			}
			catch (Exception e) {
			}
		}
		return 0;
	}

}

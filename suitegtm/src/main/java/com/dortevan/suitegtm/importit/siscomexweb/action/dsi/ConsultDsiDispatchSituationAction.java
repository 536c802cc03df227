package com.dortevan.suitegtm.importit.siscomexweb.action.dsi;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.enumeration.TrSwSiscomexImpEnumStatusDispatchDsi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ConsultDsiDispatchSituationAction extends AbstractWebAction<SiscomexWebContext> {

	private Logger logger = null;
	
	SiscomexWebElement element = SiscomexWebElement.getInstance();
	
	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		
		logger = LogManager.getLogger(Thread.currentThread().getName());
		
		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, "DESEMBARACO");
		
		setAcceptAllHttpStatus(true);
		
		/*
		 * Recuperando instâcia do arquivo ini.
		 */
		Wini wini = navigationContext.getChildWini();
		if (wini == null) {
			String message = "Não foi possível recuperar o arquivo.ini";
			util.addError(message);
			logger.error("[DSI-DESEMBARACO] Não foi possível recuperar o arquivo.ini");
			return -1;
		}
		
		/*
		* REALIZANDO ACESSO A PÁGINA DE CONSULTA DE DESEMBARAÇO DA DSI:
		*/
		get(WebSolution.MAIN_URL + "dsi-web/ConsultarDIMenu.do");
		
		/*
		* RECUPERANDO VALORES DO INI:
		*/
		String dsiNumber = wini.get(Property.SISCOMEXWEB_DSI_INI_SESSION.getValue(), Property.NUM_DSI_INI_KEY.getValue());
		
		/*
		* Se não estiver executando pelo console, exibe dialog utilizando threads.
		* Parâmetro que informa se o dialog deve ser exibido ou não: "- ExibeDialog=S".
		*/
		boolean exibeDialog = ExibeDialog.getExibeDialog();
		
		/*
		* EXIBINDO DIALOG MENSAGEM THREADS:
		*/
		if (exibeDialog) {
			DialogThreads.setMessage(navigationContext.getThreadNumber(), "Recuperando situação da DSI " + dsiNumber + "...");
		}
		
		/*
		* EFETUANDO REQUEST PARA CONSULTA:
		*/
		List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
		formParameters.add(new BasicNameValuePair("consultaOuExtrato", "C")); /* consultaOuExtrato com valor C. */
		formParameters.add(new BasicNameValuePair("perfil", "IMPORTADOR")); /*Perfil: Importador. */
		formParameters.add(new BasicNameValuePair("rdpesq", "pesquisar")); /* rdpesq = pesquisar. */
		formParameters.add(new BasicNameValuePair("numeroRetificacao", ""));
		formParameters.add(new BasicNameValuePair("enviar", ""));
		formParameters.add(new BasicNameValuePair("nrDeclaracao", util.format("##/#######-#", dsiNumber)));
		
		post(WebSolution.MAIN_URL + "dsi-web/ConsultarDI.do", util.getBuilder(formParameters));
		
		/*
		* RECUPERANDO O DOCUMENTO (JSOUP) DA RESPOSTA.
		*/
		Document document = null;
		try {
			document = getResponseDocument();
		} catch (Exception e) {}
		
		/*
		* RECUPERANDO DADOS DA SITUAÇÃO DO DESEMBARAÇO.
		*/				
		Elements elements = element.getElementByAttribute(document, "idTableSituacaoEntregaCarga").getElementsByAttributeValue("class", "resposta");
		
		/*
		* RECUPERANDO TEXTO DE SITUAÇÃO DO DESPACHO:
		*/
		String situation = element.getValueByIndex(document, elements, 0);
		
		/* 
		* CONVERTE O TEXTO DA SITUAÇÃO DO DESPACHO PARA O CÓDIGO CORRESPONDENTE:
		*/
		String situationStatus = getCodeStatusDispatchDsi(element.getValueByIndex(document, elements, 0));
		
		/*
		* RECUPERANDO DADOS DA DATA DE DESEMBARAÇO:
		*/
		String situationDate = element.getValueByIndex(document, elements, 1);
		
		/*
		* REALIZANDO A EXTRAÇÃO DA DATA DE DESEMBARAÇO:
		*/
		String regex = "\\d{1,2}/\\d{1,2}/\\d{4}"; /* Expressão regular para extrair a data de desembaraço. */
		int length = 10;
		situationDate = util.getValueInString(situationDate, regex, length); 
		
		/*
		* RECUPERANDO DADOS DE DESPACHO:
		*/
		elements = element.getElementByAttribute(document, "idTableDadosDespacho").getElementsByAttributeValue("class", "resposta");
				
		/*
		* RECUPERANDO TEXTO DA URF DE DESPACHO:
		*/
		String urf = element.getValueByIndex(document, elements, 0);
				
		/*
		* ADD AO INI OS DADOS ACIMA RECUPERADOS:
		*/
		wini.put(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), 
				 Property.TEXTO_SIT_DESP_INI_KEY.getValue(), situation.split("-")[1].trim());
		
		wini.put(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), 
				 Property.CANAL_DESPACHANTE_INI_KEY.getValue(), situationStatus);
		
		wini.put(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), 
				 Property.DATA_DESEMBARACO_INI_KEY.getValue(), situationDate); 
		
		wini.put(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue(), 
				 Property.URF_DESPACHO_INI_KEY.getValue(), urf.split("-")[0].trim()); 
		
		try {
			wini.store();
		} catch (Exception e) {
			String message = "Não foi possível salvar os dados recuperados no arquivo.ini";
			util.addError(message);
			logger.error("[DSI-DESEMBARACO] " + message);
			return -1;
		}
		
		return 0;
	}

	/**
	 * Converte o texto da situação do despacho no código correspondente.
	 * Retorna o próprio texto caso não haja correspondência.
	 */	
	public String getCodeStatusDispatchDsi(String status) {
		TrSwSiscomexImpEnumStatusDispatchDsi[] s = TrSwSiscomexImpEnumStatusDispatchDsi.values();
		for (TrSwSiscomexImpEnumStatusDispatchDsi enumStatusDispatchDsi : s) {
			if (enumStatusDispatchDsi.getStatus().equalsIgnoreCase(status)) {
				status = enumStatusDispatchDsi.getCode();
				break;
			}
		}
		return status;
	}
	
}

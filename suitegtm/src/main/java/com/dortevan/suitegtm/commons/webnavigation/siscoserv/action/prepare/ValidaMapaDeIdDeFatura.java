/*
 * Builds a map from each row of the registration search table to an id taken from that row's click
 * handler, then stores the map in the web context. The first page comes from the context's current
 * document. If a page-count field is present, each later page is loaded by setting the page number
 * and chaining a load action and an execute action. The new document is then read the same way.
 * Any failure is logged and rethrown as a WebNavigationException, and the context map is left
 * unset.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ValidaMapaDeIdDeFatura extends AbstractWebAction<WebContext> {
	
	private static Logger logger = Logger.getLogger(ValidaMapaDeIdDeFatura.class);

	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {
		try {
			Map<String, String> hashmap = new HashMap<>();
			
			Document document = navigationContext.getDocument();
			// Expects the table to have at least one tbody; if it is missing, the exception is
			// caught below.
			Elements rows = document.getElementById("tabelaPesquisaRegistro").getElementsByTag("tbody").get(0).getElementsByTag("tr");
			Iterator<Element> it = rows.iterator();
			// The first tr is skipped without being read.
			it.next();
			Element temp;
			while (it.hasNext()) {
				temp = it.next();
				// getAllElements lists the row itself at index 0 and then its descendants in
				// document order, so index 3 is the third descendant.
				String key = temp.getAllElements().get(3).text();
				String onClick = temp.getAllElements().last().attr("onclick");
				// Keeps only the text between the first '(' and the first ')', e.g. "f(42)" gives
				// "42"; a row with no onclick maps to an empty string.
				String value = onClick.isEmpty() ? "" : onClick.substring(onClick.indexOf('(') + 1, onClick.indexOf(')'));
				// A key that repeats on a later row or page replaces the earlier value.
				hashmap.put(key, value);
			}
			
			Elements haMaisPaginas = document.getElementsByClass("nomeCampo");
			if(!haMaisPaginas.isEmpty()){
				String texto = haMaisPaginas.text();
				// Strips everything up to the last non-digit, keeping the trailing digits; e.g.
				// "Página 1 de 5" gives 5.
				int nrPaginas = Integer.valueOf(texto.replaceAll("^.*\\D", ""));
				
				// A primeira página já foi lida acima; as demais são carregadas a partir da 2
				for(int contador_paginas = 2; contador_paginas <= nrPaginas; contador_paginas++){
					// The page number is set before the two chained actions run, and the document
					// is reread only after they return.
					navigationContext.setNumeroPagina(String.valueOf(contador_paginas));
					chainAction(new WebLoadRequestAction("ProximaPaginaRP_PF"));
					chainAction(new WebExecuteRequestAction());
					
					document = navigationContext.getDocument();
					rows = document.getElementById("tabelaPesquisaRegistro").getElementsByTag("tbody").get(0).getElementsByTag("tr");
					it = rows.iterator();
					it.next();
					Element linha;
					while (it.hasNext()) {
						linha = it.next();
						String key = linha.getAllElements().get(3).text();
						String onClick = linha.getAllElements().last().attr("onclick");
						String value = onClick.isEmpty() ? "" : onClick.substring(onClick.indexOf('(') + 1, onClick.indexOf(')'));
						hashmap.put(key, value);
					}
					
				}
				
			}
			
			// Reached only after every page has been read, so a partial map is never stored.
			navigationContext.setMapaDeIdDeFatura(hashmap);
		}
		catch(Exception e) {
			logger.error("Erro na validação dos ids de acesso de RP/PF: " + e.toString());
		 	throw(new WebNavigationException(e.toString()));
		}
		return 0;	
	}

}

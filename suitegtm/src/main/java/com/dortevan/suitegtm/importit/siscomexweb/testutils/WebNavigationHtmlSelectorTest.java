/*
 * Manual check that loads saved result pages from local disk, queries them with CSS selectors and
 * prints the text found. main runs doAction and only prints a WebNavigationException.
 */
package com.dortevan.suitegtm.importit.siscomexweb.testutils;

import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebNavigationHtmlSelectorTest {

	public static void main(String[] args) {
		WebNavigationHtmlSelectorTest htmlSelectorTest = new WebNavigationHtmlSelectorTest();
		try {
			htmlSelectorTest.doAction() ;
		}catch(WebNavigationException e) {
			e.printStackTrace();
		}
	}
	
	protected int doAction() throws WebNavigationException {
		
		String urlBaseStructureError = "C:/Users/testuser/Documents/CHAMADOS/estudos_navegacao_web/visitas-testes/testes_26-11/TESTE_CLIENTE/Est_propria_arquivo_analise_erro/RFB - Siscomex Importação DI Web - v2.0 18 07 2014.html";
		String urlBaseManyErrors = "C:/Users/testuser/Documents/CHAMADOS/estudos_navegacao_web/visitas-testes/testes_26-11/TESTE_CLIENTE/Est_propria_arquivo_analise_erro/RFB - Siscomex Importação DI Web - v2.0 18 07 2014_varios.html";
		
		String cssQuerySingleError = "#registrarDiagnostico > table:nth-child(7) > tbody > tr > td:nth-child(3)";
		String cssQueryManyErrors = "#TABLE_3 > tbody";
		String cssQueryStructureErrors = "#tabListaDI > tbody";
	
		/*
		 * 
		 * Responsável pelo diagnóstico do processamento estrutura
		 * 
		 */
		
		String cssQueryProcessingError = "#registrarDiagnostico > table:nth-child(6) > tbody > tr > td";
		
		// getTestDocument returns an empty document when the file cannot be read, so that case
		// also ends in the OUT branch.
		Elements el = WebNavigationUtils.getTestDocument(urlBaseStructureError).select(cssQueryStructureErrors);
		String header1, header2;
		if(el.size()>0) {
			Element element = el.get(0);
			// Visits only the even-indexed child nodes 0, 2, 4 and so on, reading child nodes 1
			// and 3 of each; with 7 child nodes the loop runs 3 times.
			for(int i=0; i<element.childNodeSize()/2; i++) {
				header1 = element.childNode(i*2).childNode(1).toString();
				header2 = element.childNode(i*2).childNode(3).toString();
				// Cutting from just after the first '>' to the last '<' keeps the inner markup, so
				// "<td>ABC</td>" prints ABC.
				System.out.println(header1.substring(header1.indexOf(">")+1, header1.lastIndexOf("<")) + " " + header2.substring(header2.indexOf(">")+1, header2.lastIndexOf("<")));
			}
		}else {
			System.out.println("OUT");
		}
		
		el = WebNavigationUtils.getTestDocument(urlBaseManyErrors).select(cssQueryManyErrors);
		Element tr;
		if(el.size()>0) {
			tr = el.get(0);
			while(true) {
				
			}
		}else {
			System.out.println("OUT");
		}
		
		return 0;
	}

}

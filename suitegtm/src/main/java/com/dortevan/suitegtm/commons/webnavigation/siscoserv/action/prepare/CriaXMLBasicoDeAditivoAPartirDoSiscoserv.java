/*
 * Builds the same kind of amendment XML as the INI-based variant, but takes field values from
 * pages fetched for each amendment, and writes the result to the path given at construction. For
 * each position n up to quant_adt in the INI, doAction puts section ADT_n into the context and
 * chains a ConsultarAditivo load action and an execute action. It then keeps the context's jsoup
 * document in a field that the helpers scrape. Values are located by position within tables and by
 * anchor texts, so they depend on the page layout. Any exception is logged and rethrown as
 * XMLNaoCriadoException, which aborts the whole file.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.AbstractAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception.XMLNaoCriadoException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.PrintUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.XmlGeneratorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;

public class CriaXMLBasicoDeAditivoAPartirDoSiscoserv extends AbstractWebAction<WebContext> {
	
	private static Logger logger = Logger.getLogger(WebLoadRequestAction.class);
	private XmlGeneratorUtils xml;
	private Element raiz;
	private Document document;
	private String tipoArquivoUpperCase;
	private String path;
	
	public CriaXMLBasicoDeAditivoAPartirDoSiscoserv(String path){
		this.path = path;
	}
	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {
		
		tipoArquivoUpperCase = navigationContext.getIdentificador_tipo().toUpperCase();
		
		try{
			xml = XmlGeneratorUtils.getInstance( true, true );
			raiz = xml.put( "Retorno" );
			
			Wini wini = IniUtils
					.loadWiniInstance("arquivo".concat(navigationContext.getNome_arquivo_lote()));				
			int qtd_aditivos = Integer.valueOf(wini.get("QUANTIDADE", "quant_adt"));
			
			for(int contador_aditivos = 1; contador_aditivos <= qtd_aditivos; contador_aditivos++){
				// The section is set before both chained actions run, and the document is read
				// only after the execute step; the helpers use that document field, so they must
				// be called after it is assigned.
				navigationContext.setSectionALer(wini.get("ADT_"
						.concat(String.valueOf(contador_aditivos))));							

				chainAction(new WebLoadRequestAction("ConsultarAditivo"));
				List<AbstractAction> actions = navigationContext.getActions();
				PrintUtils.printaAcoes(actions);
				chainAction(new WebExecuteRequestAction());
				
				document = navigationContext.getDocument();			

				Element registro = xml.put( raiz, tipoArquivoUpperCase);
				adicionaInformacoesBase(registro);
				Element aditivos = xml.put(registro, "Aditivos");
				adicionaInformacoesAditivos(aditivos);
			}
			
			xml.store(path);
			logger.info("Arquivo completo XML a partir do Siscoserv salvo com sucesso!");
			return 0;
		} catch (Exception e) {
			logger.error("Não foi possível gerar o XML de verificação de aditivo a partir do arquivo Siscoserv: " + e.toString());
			throw new XMLNaoCriadoException(e.toString()); 
		}
	}
	
	private void adicionaInformacoesBase(Element element) { 		
		// Header values come from fixed positions in the table with id cabecaRegistro.
		// getAllElements lists the row itself first and then its descendants in document order, so
		// index 4 is the fourth descendant of row 1 and index 2 the second descendant of row 3. A
		// missing id or a short table throws and fails the whole XML.
		Elements elements = document.getElementById("cabecaRegistro").getElementsByTag("tr");
		Elements lista = elements.get(1).getAllElements();
		String CPFAdquirente = lista.get(4).text(); // CPFAdquirente
		lista = elements.get(3).getAllElements();
		String numeroRegistro = lista.get(2).text();// Código do registro
		
		xml.addValueToElement(element, xml.put("Codigo" + tipoArquivoUpperCase, numeroRegistro));
		xml.addValueToElement(element, xml.put("CPFAdquirente", CPFAdquirente));
	}
	
	private void adicionaInformacoesAditivos(Element aditivos) {
		// Without the anchor text "1- Aditivo ao " followed by the type, the Aditivos element is
		// left empty.
		Elements elements = document.getElementsContainingOwnText("1- Aditivo ao " + tipoArquivoUpperCase);
		if(elements.isEmpty()){
			return;
		}
		
		// Entry blocks are the siblings that follow the first parent of the matched anchor.
		org.jsoup.nodes.Element x = elements.parents().get(0).nextElementSibling();
		String ordem;
		String codigoNbs;
		String dataInicio;
		String dataConclusao;
		String paisDestino;
		String modo;
		String valor;
		String valorAPagar;
		String saldoPago;
		int cont = 1;
		
		// Walks blocks until there are no more siblings or one whose text starts with "Moeda",
		// ignoring case; the prefix is only tested when the text has at least six characters.
		while(x != null && !(x.text().length() >= 6 && x.text().substring(0, 5).equalsIgnoreCase("Moeda"))){
			Element nbsAtual = xml.put( aditivos, "NBS");
			// ordem is the 1-based position of the block on the page; the INI variants write no
			// such element.
			ordem = String.valueOf(cont);
			
			// Pegar dados NBS
			elements = x.getElementsByTag("tr").get(1).children();
			// The second row of the block holds the NBS fields in its first five cells.
			codigoNbs = elements.get(0).text();
			dataInicio = elements.get(1).text();
			dataConclusao = elements.get(2).text();
			paisDestino = elements.get(3).text();
			modo = elements.get(4).text();
			
			// Pegar dados Aditivo
			elements = x.getElementsByClass("tabela").last().getElementsByTag("td");
			// Amounts are read from cells 1, 3 and 5 of the block's last table with class tabela.
			valor = elements.get(1).text();
			valorAPagar = elements.get(3).text();
			saldoPago = elements.get(5).text();
			
			xml.addValueToElement(nbsAtual, xml.put("ordem", ordem));
			xml.addValueToElement(nbsAtual, xml.put("CodigoNbs", codigoNbs));
			xml.addValueToElement(nbsAtual, xml.put("DataInicio", dataInicio));
			xml.addValueToElement(nbsAtual, xml.put("DataConclusao", dataConclusao));
			xml.addValueToElement(nbsAtual, xml.put("PaisDestino", paisDestino));
			xml.addValueToElement(nbsAtual, xml.put("Modo", modo));
			xml.addValueToElement(nbsAtual, xml.put("Valor", valor));
			xml.addValueToElement(nbsAtual, xml.put("ValorAPagar", valorAPagar));
			xml.addValueToElement(nbsAtual, xml.put("SaldoPago", saldoPago));
			adicionaEnquadramentos(nbsAtual, x);
			
			// The next entry is two siblings ahead, so the block in between is skipped; if the
			// first of the two is missing, this throws and the whole XML fails.
			x = x.nextElementSibling().nextElementSibling();
			cont++;
		}
	}
	
	private void adicionaEnquadramentos(Element nbsAtual, org.jsoup.nodes.Element x) {
		// When the block has no Enquadramentos label, no Enquadramentos element is written,
		// whereas the INI variants always write one.
		Elements elements = x.getElementsMatchingOwnText("Enquadramentos");
		if(elements.isEmpty()){
			return;
		}
		Element enquadramentos = xml.put(nbsAtual, "Enquadramentos" );
		
		// Values are the cells of the first tbody in the element right after the label.
		elements = elements.get(0).nextElementSibling().getElementsByTag("tbody").get(0).getElementsByTag("td");
		// With five cells, indexes 0, 2 and 4 are read and get(6) ends the loop.
		int cont = 0;
		List<String> list = new ArrayList<String>();
		
		// Reads every other cell; the loop ends when the index runs past the last one
		try{
			while(true){
				list.add(elements.get(cont).text());
				cont+=2;
			}
		} catch(Exception e){}
	
		// Sorted lexicographically, as in the INI-based variants.
		Collections.sort(list);
		
		for(String valor : list){
			xml.addValueToElement(enquadramentos, xml.put("Enq", valor ));
		}
	}
}

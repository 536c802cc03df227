/*
 * Turns a batch INI file into an XML tree of amendment records and writes it to the path given at
 * construction. doAction reads the amendment count from key quant_adt of section QUANTIDADE. For
 * each position n from 1, it adds an element named after the upper-cased type identifier, filled
 * from section ADT_n, plus an Aditivos child filled from section ADT_n_NBS. The helpers take no
 * position arguments: they read the counter fields to build section and key names, so the inner
 * counters must be reset between steps. Any exception inside the try is logged and rethrown as
 * XMLNaoCriadoException.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception.XMLNaoCriadoException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.XmlGeneratorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.w3c.dom.Element;

public class CriaXMLBasicoDeAditivoAPartirDoIni extends AbstractWebAction<WebContext> {
	
	private static Logger logger = Logger.getLogger(WebLoadRequestAction.class);
	private XmlGeneratorUtils xml;
	private Element raiz;
	private String path;
	String tipoArquivoUpperCase;
	Wini wini;
	/**
	 * 1-based positions shared by the helpers; contador_nbs goes back to 1 after every amendment,
	 * and contador_enq after every NBS entry.
	 */
	int contador_aditivos = 1;
	int contador_nbs = 1;
	int contador_enq = 1;
	
	public CriaXMLBasicoDeAditivoAPartirDoIni(String path){
		this.path = path;
	}

	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {
		// The INI name is "arquivo" plus the batch file name from the context, so a batch named X
		// loads "arquivoX". This runs before the try, so its failures are not wrapped in
		// XMLNaoCriadoException.
		wini = IniUtils.loadWiniInstance("arquivo".concat(navigationContext.getNome_arquivo_lote()));
		tipoArquivoUpperCase = navigationContext.getIdentificador_tipo().toUpperCase();
		try{
			this.xml = XmlGeneratorUtils.getInstance(true, true);
			raiz = xml.put( "Retorno" );
			// A missing or non-numeric count makes Integer.valueOf throw, which ends in the catch
			// below; a count of zero or less skips the loop and stores an XML holding only the
			// Retorno root.
			int qtd_aditivos = Integer.valueOf(wini.get("QUANTIDADE", "quant_adt"));
			
			while(contador_aditivos <= qtd_aditivos){
				Element registro = xml.put( raiz,  tipoArquivoUpperCase);
				adicionaInfosBasicasIni(registro);
				Element nbs = xml.put(registro, "Aditivos");
				adicionaAditivoIni(nbs);
				
				// adicionaAditivoIni leaves contador_nbs one past its last entry, so without this
				// reset the next amendment would start reading NBS keys where the previous one
				// stopped.
				contador_nbs = 1;
				contador_aditivos++;
			}
			
			xml.store(path);
			logger.info("Arquivo basico XML a partir do INI salvo com sucesso!");
			return 0;
		} catch (Exception e) {
			logger.error("Não foi possível gerar o XML de verificação de aditivo a partir do arquivo Ini: " + e.toString());
			throw new XMLNaoCriadoException(e.toString()); 
		}
	}
	
	private void adicionaInfosBasicasIni(Element registro){
		// A missing ADT_n section gives null here, so the get calls below throw and the whole XML
		// fails.
		Profile.Section sectionInfoRegistro = wini.get("ADT_"
			.concat(String.valueOf(contador_aditivos)));
		
		// Absent keys become empty strings, so both child elements are always written.
		String numeroRegistro = sectionInfoRegistro.get("num") != null ?  sectionInfoRegistro.get("num") : "";
		String CPFAdquirente = sectionInfoRegistro.get("cnpj_vend") != null ? sectionInfoRegistro.get("cnpj_vend") : "";

		xml.addValueToElement(registro, xml.put("Codigo" + tipoArquivoUpperCase, numeroRegistro ));
		xml.addValueToElement(registro, xml.put("CPFAdquirente", CPFAdquirente ));		
	}
	
	private void adicionaAditivoIni(Element nbs) {
		Profile.Section sectionNbs = wini.get("ADT_"
			.concat(String.valueOf(contador_aditivos).concat("_NBS")));
		// qtde_nbs must exist in ADT_n_NBS; each entry's keys end with the NBS position, e.g.
		// valor_2 for the second entry.
		int qtd_nbs = Integer.valueOf(sectionNbs.get("qtde_nbs"));
		
		while(contador_nbs <= qtd_nbs){			
			// Unlike the header fields, these keys get no empty-string fallback.
			String codigoNbs =  sectionNbs.get("nbs_".concat(String.valueOf(contador_nbs)));
			String dataInicio =  sectionNbs.get("dt_ini_".concat(String.valueOf(contador_nbs)));
			String dataConclusao =  sectionNbs.get("dt_conc_".concat(String.valueOf(contador_nbs)));
			String paisDestino =  sectionNbs.get("cod_pais_".concat(String.valueOf(contador_nbs)));
			String modo =  sectionNbs.get("modo_prest_".concat(String.valueOf(contador_nbs)));
			String valor =  sectionNbs.get("valor_".concat(String.valueOf(contador_nbs)));
			
			Element nbsAtual = xml.put(nbs, "NBS" );
			xml.addValueToElement(nbsAtual, xml.put("CodigoNbs", codigoNbs));
			xml.addValueToElement(nbsAtual, xml.put("DataInicio", dataInicio ));
			xml.addValueToElement(nbsAtual, xml.put("DataConclusao", dataConclusao ));
			xml.addValueToElement(nbsAtual, xml.put("PaisDestino", paisDestino ));
			xml.addValueToElement(nbsAtual, xml.put("Modo", modo ));
			xml.addValueToElement(nbsAtual, xml.put("Valor", valor ));
			
			Element enquadramentos = xml.put(nbsAtual, "Enquadramentos" );
			adicionaEnqIni(enquadramentos);
			contador_enq = 1;
			contador_nbs ++;
		}
	}
	
	private void adicionaEnqIni(Element enquadramentos){
		Profile.Section sectionNbs = wini.get("ADT_"
			.concat(String.valueOf(contador_aditivos).concat("_NBS")));
		// The enquadramento count is kept per NBS entry, e.g. qtde_enq_2. Each value key carries
		// both positions, e.g. enq_2_3 for the third value of the second entry, and a missing
		// value becomes an empty string.
		int qtd_enq = Integer.valueOf(sectionNbs.get("qtde_enq_"
				.concat(String.valueOf(contador_nbs))));
		
		List<String> list = new ArrayList<String>();
		
		while(contador_enq <= qtd_enq){			
			String enq =  sectionNbs.get("enq_"
					.concat(String.valueOf(contador_nbs).concat("_").concat(String.valueOf(contador_enq)))) != null 
					? sectionNbs.get("enq_".concat(String.valueOf(contador_nbs).concat("_").concat(String.valueOf(contador_enq))))
					: "";
			
			list.add(enq);
			contador_enq++;
		}
		
		// Sorting is lexicographic, so "10" comes before "9" and empty strings come first; the
		// output order does not follow the INI numbering.
		Collections.sort(list);
		
		for(String valor : list){
			xml.addValueToElement(enquadramentos, xml.put("Enq", valor ));
		}
	}
}

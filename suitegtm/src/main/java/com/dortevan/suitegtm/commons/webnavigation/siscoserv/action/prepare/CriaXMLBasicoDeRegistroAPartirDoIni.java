/*
 * Turns a batch INI file into an XML tree of registration records and stores it at the path given
 * at construction. The count comes from the key quant_ plus the lower-cased type, in section
 * QUANTIDADE. For each position n, header section TYPE_n fills eight child elements, section
 * TYPE_n_NBS fills a RelacaoNBS list, and a DI or RE section fills a sorted list of numbers. The
 * helpers take no position arguments and read the counter fields to build section and key names,
 * so the counters must be reset before each new record or entry. Any exception inside the try is
 * logged and rethrown as XMLNaoCriadoException.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception.XMLNaoCriadoException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.XmlGeneratorUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.w3c.dom.Element;

public class CriaXMLBasicoDeRegistroAPartirDoIni extends AbstractWebAction<WebContext> {
	
	private static Logger logger = Logger.getLogger(WebLoadRequestAction.class);
	private XmlGeneratorUtils xml;
	private Element raiz;
	private String path;
	String tipoArquivoUpperCase;
	Wini wini;
	/**
	 * 1-based positions read by the helpers; contador_nbs and contador_re_di go back to 1 after
	 * each record, and contador_enq after each NBS entry.
	 */
	int contador_registros = 1;
	int contador_nbs = 1;
	int contador_enq = 1;
	int contador_re_di = 1;
	
	public CriaXMLBasicoDeRegistroAPartirDoIni(String path){
		this.path = path;
	}

	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {
		// Loaded before the try, as "arquivo" plus the batch name, so a load failure is not turned
		// into XMLNaoCriadoException.
		wini = IniUtils.loadWiniInstance("arquivo".concat(navigationContext.getNome_arquivo_lote()));
		tipoArquivoUpperCase = navigationContext.getIdentificador_tipo().toUpperCase();
		try{
			this.xml = XmlGeneratorUtils.getInstance(true, true);
			raiz = xml.put( "Retorno" );
			// For type "ras" the key is quant_ras. A missing or non-numeric value throws into the
			// catch, and a count of zero or less stores just the Retorno root.
			int qtd_registros = Integer.valueOf(wini.get("QUANTIDADE", "quant_".concat(tipoArquivoUpperCase.toLowerCase())));
			
			while(contador_registros <= qtd_registros){
				Element registro = xml.put( raiz,  tipoArquivoUpperCase);
				adicionaInfosBasicasIni(registro);
				Element nbs = xml.put(registro, "RelacaoNBS");
				adicionaNbsIni(nbs);
				
				// Only the RAS type, in any case, uses "di"; every other type uses "re". This
				// gives element RelacaoDI or RelacaoRE, and the matching section and keys in
				// adicionaREouDI.
				String tipoREouDI = tipoArquivoUpperCase.equalsIgnoreCase("RAS") ? "di" : "re";
				Element ElementRE_DI = xml.put(registro, "Relacao".concat(tipoREouDI.toUpperCase()));
				adicionaREouDI(ElementRE_DI, tipoREouDI);
				
				// Both helpers leave their counter one past the last item, so these resets let the
				// next record read its own entries from position 1.
				contador_nbs = 1;
				contador_re_di = 1;
				contador_registros++;
			}
			
			xml.store(path);
			logger.info("Arquivo basico XML a partir do INI salvo com sucesso!");
			return 0;
		} catch (Exception e) {
			logger.error("Não foi possível gerar o XML de verificação de registro a partir do arquivo Ini: " + e.toString());
			throw new XMLNaoCriadoException(e.toString()); 
		}
	}
	
	private void adicionaInfosBasicasIni(Element registro){
		// The section name is the upper-cased type, an underscore and the position, e.g. RAS_2; if
		// that section is absent this is null and the next line throws.
		Profile.Section sectionInfoRegistro = wini.get(tipoArquivoUpperCase.concat("_")
			.concat(String.valueOf(contador_registros)));
		
		// Every absent key becomes an empty string, so all eight elements are always written, in
		// this order.
		String numeroRegistro = sectionInfoRegistro.get("num") != null ?  sectionInfoRegistro.get("num") : "";
		String CPFAdquirente = sectionInfoRegistro.get("cnpj_vend") != null ? sectionInfoRegistro.get("cnpj_vend") : "";
		String nomeVendedor = sectionInfoRegistro.get("nome_adqu") != null ? sectionInfoRegistro.get("nome_adqu") : "";
		String  enderecoVendedor= sectionInfoRegistro.get("end_adqu") != null ? sectionInfoRegistro.get("end_adqu") : "";
		String paisVendedor = sectionInfoRegistro.get("cod_pais_adqu") != null ? sectionInfoRegistro.get("cod_pais_adqu") : ""; 
		String moeda = sectionInfoRegistro.get("cod_moeda") != null ? sectionInfoRegistro.get("cod_moeda") : "";
		String NIFVendedor = sectionInfoRegistro.get("nif_adqu") != null ? sectionInfoRegistro.get("nif_adqu") : "";
		String textComplemento = sectionInfoRegistro.get("txt_comp") != null ? sectionInfoRegistro.get("txt_comp") : "";
		
		xml.addValueToElement(registro, xml.put("Codigo" + tipoArquivoUpperCase, numeroRegistro ));
		xml.addValueToElement(registro, xml.put("CPFAdquirente", CPFAdquirente ));
		xml.addValueToElement(registro, xml.put("NomeVendedor", nomeVendedor ));
		xml.addValueToElement(registro, xml.put("EnderecoVendedor", enderecoVendedor ));
		xml.addValueToElement(registro, xml.put("PaisVendedor", paisVendedor ));
		xml.addValueToElement(registro, xml.put("Moeda", moeda ));
		xml.addValueToElement(registro, xml.put("NIF", NIFVendedor ));
		xml.addValueToElement(registro, xml.put("TextoComplemento", textComplemento ));
	}
	
	private void adicionaNbsIni(Element nbs) {
		// The NBS count comes from the header section TYPE_n, while the entries themselves come
		// from TYPE_n_NBS.
		int qtd_nbs = Integer.valueOf(wini.get(tipoArquivoUpperCase.concat("_")
				.concat(String.valueOf(contador_registros)), "qtde_nbs"));
		
		Profile.Section sectionNbs = wini.get(tipoArquivoUpperCase.concat("_")
			.concat(String.valueOf(contador_registros).concat("_NBS")));
		
		while(contador_nbs <= qtd_nbs){	
			String codigoNbs = sectionNbs.get("nbs_".concat(String.valueOf(contador_nbs))) != null ? 
					sectionNbs.get("nbs_".concat(String.valueOf(contador_nbs))) : "";
			String dataInicio = sectionNbs.get("dt_ini_".concat(String.valueOf(contador_nbs))) != null ? 
					sectionNbs.get("dt_ini_".concat(String.valueOf(contador_nbs))) : "";
			String dataConclusao = sectionNbs.get("dt_conc_".concat(String.valueOf(contador_nbs))) != null ? 
					sectionNbs.get("dt_conc_".concat(String.valueOf(contador_nbs))) : "";
			String paisDestino = sectionNbs.get("cod_pais_".concat(String.valueOf(contador_nbs))) != null ? 
					sectionNbs.get("cod_pais_".concat(String.valueOf(contador_nbs))) : "";
			String modo = sectionNbs.get("modo_prest_".concat(String.valueOf(contador_nbs))) != null ? 
					sectionNbs.get("modo_prest_".concat(String.valueOf(contador_nbs))) : "";
			String valor = sectionNbs.get("valor_".concat(String.valueOf(contador_nbs))) != null ?
					sectionNbs.get("valor_".concat(String.valueOf(contador_nbs))) : "";
			
			// Normalizes the amount to two decimals with a dot: "1234,5" becomes "1234.5", parses
			// to 1234.5 and formats as "1234.50". If the default locale uses a comma, the second
			// replaceFirst turns "1234,50" back into "1234.50". The "#.00" pattern forces no
			// leading zero, so 0.5 yields ".50". An empty value makes Double.valueOf throw, and
			// the whole XML fails.
			valor = valor.replaceFirst(",", ".");
			DecimalFormat df = new DecimalFormat("#.00"); 
			String valorFormatado = df.format(Double.valueOf(valor));
			valorFormatado = valorFormatado.replaceFirst(",", ".");

			Element nbsAtual = xml.put( nbs, "NBS" );
			xml.addValueToElement(nbsAtual, xml.put("CodigoNbs", codigoNbs));
			xml.addValueToElement(nbsAtual, xml.put("DataInicio", dataInicio ));
			xml.addValueToElement(nbsAtual, xml.put("DataConclusao", dataConclusao ));
			xml.addValueToElement(nbsAtual, xml.put("PaisDestino", paisDestino ));
			xml.addValueToElement(nbsAtual, xml.put("Modo", modo ));
			xml.addValueToElement(nbsAtual, xml.put("Valor", valorFormatado ));
			
			// An Enquadramentos element is written even when the entry has no values.
			Element enquadramentos = xml.put(nbsAtual, "Enquadramentos" );
			adicionaEnqIni(enquadramentos);
			contador_enq = 1;
			contador_nbs ++;
		}
	}
	
	private void adicionaEnqIni(Element enquadramentos){
		Profile.Section sectionNbs = wini.get(tipoArquivoUpperCase.concat("_")
			.concat(String.valueOf(contador_registros).concat("_NBS")));
		// The count key is qtde_enq_ plus the NBS position, and each value key adds the
		// enquadramento position, e.g. enq_2_3; missing values become empty strings.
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
		
		// Lexicographic order: "10" sorts before "9", and empty strings come first.
		Collections.sort(list);
		
		for(String valor : list){
			xml.addValueToElement(enquadramentos, xml.put("Enq", valor ));
		}
	}
	
	private void adicionaREouDI(Element re_di, String tipoREouDI) {
		// The count comes from the header section, e.g. qtde_di in RAS_1. The numbers come from a
		// section such as RAS_1_DI, under keys num_di_1, num_di_2 and so on.
		int qtd_di_re = Integer.valueOf(wini.get(tipoArquivoUpperCase.concat("_")
				.concat(String.valueOf(contador_registros)), "qtde_".concat(tipoREouDI)));
	
		Profile.Section sectionRE_DI = wini.get(tipoArquivoUpperCase.concat("_")
			.concat(String.valueOf(contador_registros)).concat("_").concat(tipoREouDI.toUpperCase()));
		
		List<String> list = new ArrayList<String>();

		while(contador_re_di <= qtd_di_re){	
			String numeroRE_DI = sectionRE_DI.get("num_".concat(tipoREouDI).concat("_")
					.concat(String.valueOf(contador_re_di))) != null  ?  
					sectionRE_DI.get("num_".concat(tipoREouDI).concat("_")
					.concat(String.valueOf(contador_re_di))) : "";
	
			// Missing numbers are kept as empty strings, so the list gets exactly one item per
			// position.
			list.add(numeroRE_DI);
			contador_re_di++;
		}
		
		Collections.sort(list);
				
		for(String valor : list){
			// Each number becomes its own element, named RE or DI, under the relation element.
			xml.addValueToElement(re_di, xml.put(tipoREouDI.toUpperCase(), valor ));
		}
	}
}

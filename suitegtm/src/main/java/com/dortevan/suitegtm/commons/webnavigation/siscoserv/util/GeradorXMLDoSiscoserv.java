/*
 * Builds one XML tree, rooted at "Retorno", from web pages already parsed by jsoup. It copies
 * header, NBS, amendment, enquadramento, DI/RE and invoice-operation values out of fixed positions
 * in the pages' tables. The constructor reads the batch INI file to learn which NBS positions
 * matter for the running rectification class, then creates the root. Each public adiciona* call
 * stores its page in the document field and appends one child under the root, and the private
 * helpers fill that child by reading the field. The "complete" variants copy every block in page
 * order, while the "basic" ones copy only the blocks whose 1-based position is listed in the INI;
 * gravaXML writes the result once all pages are added.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.util;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.model.Enquadramento;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.ini4j.Profile;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;

public class GeradorXMLDoSiscoserv {
	/**
	 * Builder that owns the output tree; every element and value is created through it, and
	 * gravaXML asks it to write the tree out.
	 */
	private XmlGeneratorUtils xml;
	/**
	 * Root "Retorno" element; each public method appends its page's element here, so the tree
	 * grows across calls until it is written.
	 */
	private Element raiz;
	/**
	 * Page currently being read. Each public method sets it first, and every private helper reads
	 * it, so a helper run before that assignment would read the previous page or null.
	 */
	private Document document;
	/**
	 * Type code upper-cased once. It names output tags ("Codigo" plus type, e.g. "CodigoTT" for
	 * "tt") and is part of the headings searched for on the page.
	 */
	private String tipoArquivoUpperCase;
	
	/**
	 * Stays null unless the context reports enquadramento; adicionaEnquadramentos hands it to the
	 * lookup helper for each description.
	 */
	private List<Enquadramento> listaEnquadramentos;
	
	/**
	 * Set only in the RetificarAditivo branch of the constructor;
	 * adicionaInformacoesAditivosBasicas reads it and overwrites it with its leading zeros
	 * removed.
	 */
	private String id_adt; //mantem o id do aditivo escolhido para retificar
	
	/**
	 * 1-based positions of the NBS blocks to copy, as strings, in INI order. It stays empty when
	 * the running class matches none of the three branches or the INI fails to load, and then the
	 * basic methods add no NBS or Operacao entries.
	 */
	private List<String> ListaDeIdNbs = new ArrayList<String>();
	
	/**
	 * Método construtor que inicializa os valores comuns independende da forma de gerar o XML.
	 * 
	 * @param navigationContext
	 */
	public GeradorXMLDoSiscoserv(WebContext navigationContext) {
		this.xml = XmlGeneratorUtils.getInstance(true, true);
		this.tipoArquivoUpperCase = navigationContext.getIdentificador_tipo().toUpperCase();
		if (navigationContext.getHaEnquadramento()) {
			this.listaEnquadramentos = navigationContext.getListaEnquadramentos();
		}
		
		//Aqui eu pego os ids_nbs dos registros, para eu poder ir na página certa
		try {
			// The INI name is "arquivo" followed by the batch file name. An
			// EnvironmentConfigurationException from here or below is caught after the branches,
			// leaving ListaDeIdNbs with whatever was read so far.
			Wini wini = IniUtils.loadWiniInstance("arquivo".concat(navigationContext.getNome_arquivo_lote()));
			
			if(navigationContext.getClasseEmExecucao().equalsIgnoreCase("RetificarRegistro")) {
				
				//pegando o NBS_XX e suas respectivas informações
				Profile.Section tipo_TT = wini.get(navigationContext.getIdentificador_tipo().toUpperCase().concat("_".concat(String.valueOf(navigationContext.getNumero_registro()))));
				String qtde_nbs = tipo_TT.get("qtde_nbs");
				
				Profile.Section NBS_XX = wini.get(navigationContext.getIdentificador_tipo().toUpperCase().concat("_".concat(String.valueOf(navigationContext.getNumero_registro()).concat("_NBS"))));
				// Reads exactly qtde_nbs ids; with "0" none are added. The count must be a decimal
				// integer or Integer.valueOf throws NumberFormatException, which is not caught
				// here.
				for(int i=1; i<=Integer.valueOf(qtde_nbs); i++) {
					String id_nbs = NBS_XX.get("id_nbs_".concat(String.valueOf(i)));
					ListaDeIdNbs.add(id_nbs);
				}
					
			}else if(navigationContext.getClasseEmExecucao().equalsIgnoreCase("RetificarAditivo")){
				// Amendment rectification: section "ADT_<n>" holds both the amendment id and the
				// count, and the ids sit in "ADT_<n>_NBS".
				Profile.Section ADT_XX = wini.get("ADT_".concat(String.valueOf(navigationContext.getNumero_registro())));
				id_adt = ADT_XX.get("id_adt");
				String qtde_nbs = ADT_XX.get("qtde_nbs");
				
				Profile.Section ADT_XX_NBS= wini.get("ADT_".concat(String.valueOf(navigationContext.getNumero_registro())).concat("_NBS"));
				for(int i=1; i<=Integer.valueOf(qtde_nbs); i++) {
					String id_nbs = ADT_XX_NBS.get("id_nbs_".concat(String.valueOf(i)));
					ListaDeIdNbs.add(id_nbs);
				}
				
			}else if(navigationContext.getClasseEmExecucao().equalsIgnoreCase("RetificarRP_RF")) {
				
				//pegando o FAT_XX e suas respectivas informações
				Profile.Section FAT_XX = wini.get("FAT_".concat(String.valueOf(navigationContext.getNumero_registro())));
				// Invoice rectification reads one section "FAT_<n>"; its count key is quant_nbs,
				// not qtde_nbs, and its id_nbs_i keys are in that same section.
				String qtde_nbs = FAT_XX.get("quant_nbs");
				
				for(int i=1; i<=Integer.valueOf(qtde_nbs); i++) {
					String id_nbs = FAT_XX.get("id_nbs_".concat(String.valueOf(i)));
					ListaDeIdNbs.add(id_nbs);
				}
			}
		
		}catch(EnvironmentConfigurationException e) {}
		
		// The root is created after the INI step, so it exists even when the INI load failed.
		this.raiz = xml.put("Retorno");
	}
	
	
	/**
	 * Writes everything added so far to the given path; call it after the last page has been
	 * added.
	 */
	public void gravaXML(String path) throws Exception {
		this.xml.store(path);
	}
	
	
	
	
	
	//------------------------------------------- REGISTRO ------------------------------------------------------------
	
	
	public void adicionaPaginaComInfosCompletas(Document document) {
		
		// Must come first, because the helpers below read the page from this field.
		this.document = document;
		
		// A new element named after the type is appended on every call, so two pages give two
		// sibling elements under the root.
		Element registro = xml.put(raiz, tipoArquivoUpperCase);
		
		adicionaInformacoesDeCapaCompletasDeRegistro(registro);
		
		// Children are filled in this order: header values first, then RelacaoNBS with every NBS
		// block, then Aditivos with every amendment block.
		Element nbs = xml.put(registro, "RelacaoNBS");
		
		adicionaInformacoesNbsCompletas(nbs);
		
		Element aditivos = xml.put(registro, "Aditivos");
		
		adicionaInformacoesAditivos(aditivos);
		
	}
	
	
	/**
	 * Basic registration page: normalized header values plus only the NBS blocks whose positions
	 * came from the INI, so it depends on the RetificarRegistro branch having filled ListaDeIdNbs.
	 */
	public void adicionaPaginaComInfosBasicasParaRegistro(Document document) {
		this.document = document;
		
		Element registro = xml.put(raiz, tipoArquivoUpperCase);
		adicionaInformacoesDeCapaBasicasDeRegistro(registro);
		Element nbs = xml.put(registro, "RelacaoNBS");
		adicionaInformacoesNbsBasicas(nbs);
	}
	
	/**
	 * Basic amendment page; adicionaInformacoesAditivosBasicas needs id_adt, which only the
	 * RetificarAditivo branch sets.
	 */
	public void adicionaPaginaComInfosBasicasParaAditivo(Document document) {
		this.document = document;
		
		Element registro = xml.put(raiz, tipoArquivoUpperCase);
		adicionaInformacoesDeCapaBasicasDeAditivo(registro);
		Element aditivos = xml.put(registro, "Aditivos");
		adicionaInformacoesAditivosBasicas(aditivos);
	}

	
	
	//-------------------------------------------- FATURA -----------------------------------------------------------
	
	
	public void adicionaPaginaComInfosCompletasDeRP_RF(Document document) {
		this.document = document;
		
		//é o tipo do arquivo de origem, que não é necessariamente igual ao tipo retornado
		String RPouRF = tipoArquivoUpperCase.equalsIgnoreCase("RAS") ?  "RP" : "RF";//RAS possui RP, porém tipos como TT e EEP possuem RF
		
		// The invoice element is "RP" when the type is RAS and "RF" for any other type, so its
		// name can differ from the type code.
		Element registro = xml.put(raiz, RPouRF);
		adicionaInformacoesDeCapaDeRP_RF(registro);
		Element operacoes = xml.put(registro, "RelacaoOperacoes");
		adicionaInformacoesDeOperacaoDeFatura(operacoes);
	}
	
	/**
	 * Same structure as the complete invoice page but with the basic header and only the
	 * INI-listed operations.
	 */
	public void adicionaPaginaComInfosBasicasDeRP_RF(Document document) {
		this.document = document;
		String RPouRF = tipoArquivoUpperCase.equalsIgnoreCase("RAS") ?  "RP" : "RF";
		Element registro = xml.put(raiz, RPouRF);
		adicionaInformacoesDeCapaBasicasDeRP_RF(registro);
		Element operacoes = xml.put(registro, "RelacaoOperacoes");
		adicionaInformacoesDeOperacaoBasicasDeFatura(operacoes);
	}

	
	//----------------------------------------------------------------------------------------------------
	private void adicionaInformacoesDeCapaCompletasDeRegistro(Element element) {
		// Reads user, acquirer and registration rows from the table with id cabecaRegistro, the
		// creation date and IP from the first "tabela", seller data from the fourth "tabela", and
		// the complementary text, then writes thirteen tags.
		String nomeUsuario, nomeAdquirente, nomeVendedor, CPFUsuario, CPFAdquirente, enderecoVendedor, paisVendedor, numeroRegistro, NIFVendedor, moeda, dataCriacao, ip, textComplemento;
		
		//INFORMAÇÕES PRESENTES EM UMA TABELA COM WAVE
		Elements elements														= document.getElementById("cabecaRegistro").getElementsByTag("tr");
		//info da tabela cadastro de usuario
		Elements lista															= elements.get(0).getAllElements();
		// getAllElements includes the row itself at index 0, so indexes 2 and 4 count the row and
		// its descendants in document order. A different layout makes get throw
		// IndexOutOfBoundsException.
		nomeUsuario 	= lista.get(2).text();
		CPFUsuario 		= lista.get(4).text(); 
		//info da tabela cadastro de adquirente
		lista																	= elements.get(1).getAllElements();
		nomeAdquirente 	= lista.get(2).text();
		CPFAdquirente = lista.get(4).text(); 
		//info da tabela cadastro de registro
		lista																	= elements.get(3).getAllElements();
		// Registration number and currency come from row index 3 of the header table; row 2 is not
		// read.
		numeroRegistro	= lista.get(2).text();
		moeda			= lista.get(4).text();
		
		//INFORMAÇÕES PRESENTES EM UMA TABELA COM CLASS
		//info da tabela Dados do usuario
		elements 																= document.getElementsByClass("tabela").get(0).getElementsByTag("tr").get(1).getAllElements();//pegando a data e o ip
		// Date and IP are elements 3 and 4 of the second row of the first "tabela".
		dataCriacao 	= elements.get(3).text();
		ip 				= elements.get(4).text();
		//info da tabela Dados do Vendedor
		elements																= document.getElementsByClass("tabela").get(3).getElementsByTag("tr");
		// Seller rows 0 to 3 hold name, address, country and NIF, each at element index 3 of the
		// row's getAllElements list.
		nomeVendedor 	= elements.get(0).getAllElements().get(3).text();
		enderecoVendedor= elements.get(1).getAllElements().get(3).text();
		paisVendedor 	= elements.get(2).getAllElements().get(3).text();
		NIFVendedor 	= elements.get(3).getAllElements().get(3).text();
		
		//PEGANDO A INFORMAÇÃO COMPLEMENTAR
		elements 																= document.getElementsContainingOwnText("Informações Complementares").get(1).parent().getAllElements();
		// Taken from the second element whose own text contains the heading: its parent's third
		// element. The three placeholder texts, compared ignoring case, become an empty string.
		textComplemento = elements.get(2).text();
		if(textComplemento.equalsIgnoreCase("Nenhuma informação complementar")) textComplemento="";
		else if(textComplemento.equalsIgnoreCase("NIF Não Preenchido (Motivo: País não exige NIF)")) textComplemento="";
		else if(textComplemento.equalsIgnoreCase("NIF Não Preenchido (Motivo: Dispensado do NIF)")) textComplemento="";
		
		
		
		// Tag name is built from the type, e.g. "CodigoRAS" when the type is "ras".
		xml.addValueToElement(element, xml.put("Codigo".concat(this.tipoArquivoUpperCase), numeroRegistro));
		xml.addValueToElement(element, xml.put("NomeUsuario", nomeUsuario));
		xml.addValueToElement(element, xml.put("CPFUsuario", CPFUsuario));
		xml.addValueToElement(element, xml.put("DataDeCriacao", dataCriacao));
		xml.addValueToElement(element, xml.put("IP", ip));
		xml.addValueToElement(element, xml.put("NomeAdquirente", nomeAdquirente));
		xml.addValueToElement(element, xml.put("CPFAdquirente", CPFAdquirente));
		xml.addValueToElement(element, xml.put("NomeVendedor", nomeVendedor));
		xml.addValueToElement(element, xml.put("EnderecoVendedor", enderecoVendedor));
		xml.addValueToElement(element, xml.put("PaisVendedor", paisVendedor));
		xml.addValueToElement(element, xml.put("Moeda", moeda));
		xml.addValueToElement(element, xml.put("NIF", NIFVendedor));
		xml.addValueToElement(element, xml.put("TextoComplemento", textComplemento));	
	}
	
	/**
	 * Basic header: the same seller and registration data, but CPF, currency, country, NIF and
	 * complementary text are normalized instead of copied as shown.
	 */
	private void adicionaInformacoesDeCapaBasicasDeRegistro(Element element) {
		String nomeVendedor, enderecoVendedor, paisVendedor, NIFVendedor, numeroRegistro, CPFAdquirente, moeda, textComplemento;
		
		//INFORMAÇÕES PRESENTES EM UMA TABELA COM WAVE
		Elements elements														= document.getElementById("cabecaRegistro").getElementsByTag("tr");
		//info da tabela cadastro de adquirente
		Elements lista															= elements.get(1).getAllElements();
		CPFAdquirente = lista.get(4).text(); 
		// Removes dots and the hyphen, so "123.456.789-00" becomes "12345678900". replaceAll takes
		// a regex, which is why the dot is escaped.
		CPFAdquirente = CPFAdquirente.replaceAll("\\.", "");
		CPFAdquirente = CPFAdquirente.replace("-", "");//tira o . e o - do cpf
		//info da tabela cadastro de registro
		lista																	= elements.get(3).getAllElements();
		numeroRegistro	= lista.get(2).text();
		// Keeps the text before the first space, so the cell must contain a space or substring
		// throws. The code is then left-padded to three characters: "5" becomes "005", "42"
		// becomes "042", and three or more characters stay as they are.
		moeda			= lista.get(4).text(); moeda = moeda.substring(0, moeda.indexOf(' '));//pegando apenas o código e descartando o nome da moeda
		if(moeda.length()==1)			moeda="00".concat(moeda);
		else if(moeda.length()==2)		moeda="0".concat(moeda);
		
		////INFORMAÇÕES PRESENTES EM UMA TABELA COM CLASS
		//info da tabela Dados do Vendedor
		elements																= document.getElementsByClass("tabela").get(3).getElementsByTag("tr");
		nomeVendedor 	= elements.get(0).getAllElements().get(3).text();
		enderecoVendedor= elements.get(1).getAllElements().get(3).text();
		// Country keeps only the text before the first space and likewise needs a space in the
		// cell.
		paisVendedor 	= elements.get(2).getAllElements().get(3).text();paisVendedor = paisVendedor.substring(0, paisVendedor.indexOf(' '));//pegando apenas Cod e descartando a descrição do país, que não está no xml
		NIFVendedor 	= elements.get(3).getAllElements().get(3).text();
		// Each placeholder is also checked in the form where accented letters arrived as U+FFFD;
		// both forms blank the NIF.
		if(NIFVendedor.equalsIgnoreCase("NIF Não Preenchido (Motivo: País não exige NIF)") || NIFVendedor.equalsIgnoreCase("NIF N\ufffdo Preenchido (Motivo: Pa\ufffds n\ufffdo exige NIF)")) NIFVendedor="";
		else if(NIFVendedor.equalsIgnoreCase("NIF Não Preenchido (Motivo: Dispensado do NIF)") || NIFVendedor.equalsIgnoreCase("NIF N\ufffdo Preenchido (Motivo: Dispensado do NIF)")) NIFVendedor="";
		
		
		//PEGANDO A INFORMAÇÃO COMPLEMENTAR
		elements 																= document.getElementsByTag("fieldset");
		// The complementary text is the div text inside the element just before the last fieldset,
		// not the heading-based lookup used by the complete header. Its placeholder ends with a
		// period here.
		textComplemento = elements.last().previousElementSibling().getElementsByTag("div").text();
		if(textComplemento.equalsIgnoreCase("Nenhuma informação complementar.")) textComplemento="";
		else if(textComplemento.equalsIgnoreCase("Nenhuma informa\ufffd\ufffdo complementar.")) textComplemento="";
		
		xml.addValueToElement(element, xml.put("Codigo".concat(this.tipoArquivoUpperCase), numeroRegistro));
		xml.addValueToElement(element, xml.put("CPFAdquirente", CPFAdquirente));
		xml.addValueToElement(element, xml.put("NomeVendedor", nomeVendedor));
		xml.addValueToElement(element, xml.put("EnderecoVendedor", enderecoVendedor));
		xml.addValueToElement(element, xml.put("PaisVendedor", paisVendedor));
		xml.addValueToElement(element, xml.put("Moeda", moeda));
		xml.addValueToElement(element, xml.put("NIF", NIFVendedor));
		xml.addValueToElement(element, xml.put("TextoComplemento", textComplemento));	
	}
	
	
	/**
	 * Amendment header: only the registration number and the CPF, stripped of dots and the hyphen
	 * as in the basic registration header.
	 */
	private void adicionaInformacoesDeCapaBasicasDeAditivo(Element element) {
		String numeroRegistro, CPFAdquirente;
		
		//INFORMAÇÕES PRESENTES EM UMA TABELA COM WAVE
		Elements elements														= document.getElementById("cabecaRegistro").getElementsByTag("tr");
		//info da tabela cadastro de adquirente
		Elements lista															= elements.get(1).getAllElements();
		CPFAdquirente = lista.get(4).text(); 
		CPFAdquirente = CPFAdquirente.replaceAll("\\.", "");
		CPFAdquirente = CPFAdquirente.replace("-", "");
		//info da tabela cadastro de registro
		lista																	= elements.get(3).getAllElements();
		numeroRegistro	= lista.get(2).text();
		
		xml.addValueToElement(element, xml.put("Codigo".concat(this.tipoArquivoUpperCase), numeroRegistro));
		xml.addValueToElement(element, xml.put("CPFAdquirente", CPFAdquirente));
	}
	
	//------------------------------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------------------------------------------
	private void adicionaInformacoesNbsCompletas(Element element) {
		String ordem, codigoNbs, dataConclusao, paisDestino, modo, valor, valorAPagar, saldoPago, dataInicio;
		Elements elements;
		int cont = 1;
		// When the "Registro - <type>" heading is missing the method returns, leaving RelacaoNBS
		// empty.
		elements = document.getElementsContainingOwnText("Registro - ".concat(this.tipoArquivoUpperCase));
		if(elements.isEmpty()) return;
		// parents() gathers the parents of all matches; get(0) is the parent of the first match,
		// and its next sibling is the first NBS block.
		org.jsoup.nodes.Element x = elements.parents().get(0).nextElementSibling();	
		
		// Walks sibling blocks until one whose text equals "1- Aditivo ao <type>" or starts with
		// "Informações Complementares" (checked only when the text has at least 27 characters).
		while(!x.text().equalsIgnoreCase("1- Aditivo ao ".concat(this.tipoArquivoUpperCase)) && (x.text().length()>=27 ? !x.text().substring(0, 26).equalsIgnoreCase("Informações Complementares") : true)) {
			Element nbsAtual = xml.put(element, "NBS");
			
			// ordem is the block's 1-based position on the page.
			ordem = String.valueOf(cont);
			
			// Cells of the second row are, in order: NBS code, start date, end date, country and
			// mode.
			elements = x.getElementsByTag("tr").get(1).children();
			codigoNbs = elements.get(0).text();
			dataInicio = elements.get(1).text();
			dataConclusao = elements.get(2).text();
			// Country keeps the text before the first space; mode keeps the text after the first
			// space, or the whole text when there is none.
			paisDestino = elements.get(3).text();paisDestino = paisDestino.substring(0, paisDestino.indexOf(' '));//pegando apenas Cod e descartando a descrição do país, que não está no xml
			modo = elements.get(4).text();modo = modo.substring(modo.indexOf(' ')+1);//pegando apenas Cod e descartando a descrição do Modo, que não está no xml
			
			// The value table is the second "tabela" in the block, or the third when an
			// Enquadramentos table comes before it.
			if(x.getElementsContainingOwnText("Enquadramentos").isEmpty()) {elements = x.getElementsByClass("tabela").get(1).getElementsByTag("td");}//tabela Enquadramentos não existindo, o index deve ser (1)
			else {elements = x.getElementsByClass("tabela").get(2).getElementsByTag("td");}
			// Cells 1, 3 and 5 hold value, amount to pay and paid balance. Each keeps only the
			// text after the first non-breaking space; with none, indexOf gives -1 and
			// substring(0) keeps everything.
			valor = elements.get(1).text();valor = valor.substring(valor.indexOf('\u00a0') + 1);
			valorAPagar = elements.get(3).text();valorAPagar = valorAPagar.substring(valorAPagar.indexOf('\u00a0') + 1);
			saldoPago = elements.get(5).text();saldoPago = saldoPago.substring(saldoPago.indexOf('\u00a0') + 1);
	
			
			xml.addValueToElement(nbsAtual, xml.put("ordem", ordem));
			xml.addValueToElement(nbsAtual, xml.put("CodigoNbs", codigoNbs));
			xml.addValueToElement(nbsAtual, xml.put("DataInicio", dataInicio));
			xml.addValueToElement(nbsAtual, xml.put("DataConclusao", dataConclusao));
			xml.addValueToElement(nbsAtual, xml.put("PaisDestino", paisDestino));
			xml.addValueToElement(nbsAtual, xml.put("Modo", modo));
			xml.addValueToElement(nbsAtual, xml.put("Valor", valor));
			xml.addValueToElement(nbsAtual, xml.put("ValorAPagar", valorAPagar) );
			xml.addValueToElement(nbsAtual, xml.put("SaldoPago", saldoPago));
			
			// true makes adicionaEnquadramentos write descriptions along with codes.
			this.adicionaEnquadramentos(nbsAtual, x, true);
			this.adicionaREeDI(nbsAtual, x);
			
			x = x.nextElementSibling();
			cont++;
		}
		
	}
	
	
	// NBS BASICAMENTE COMPLETAS PARA FATURA E REGISTRO
	private void adicionaInformacoesNbsBasicas(Element element) {
		String codigoNbs, dataConclusao, paisDestino, modo, valor, dataInicio;
		Elements elements;
		// The anchor is the sixth element (index 5) whose own text contains the type code; fewer
		// than six matches makes get throw.
		elements = document.getElementsContainingOwnText(tipoArquivoUpperCase);
		if(elements.isEmpty()) return;
		org.jsoup.nodes.Element comecoDasInformacoes = elements.get(5).parents().get(0).nextElementSibling();
		int idNbsPagina;
		
		// For each INI id the scan restarts at block 1 and counts positions, so output follows INI
		// order. Ids ["3","1"] emit block 3 and then block 1, and an id past the end marker emits
		// nothing.
		for(String idNbs : ListaDeIdNbs) {
			idNbsPagina = 1;
			org.jsoup.nodes.Element infos = comecoDasInformacoes;
			
			while(!infos.text().equalsIgnoreCase("1- Aditivo ao ".concat(this.tipoArquivoUpperCase)) && (infos.text().length()>=27 ? !infos.text().substring(0, 26).equalsIgnoreCase("Informações Complementares") : true)) {
				
				// Each id must be a decimal integer; Integer.valueOf throws NumberFormatException
				// otherwise.
				if(idNbsPagina==Integer.valueOf(idNbs)) {
					Element nbsAtual = xml.put(element, "NBS");
					
					elements = infos.getElementsByTag("tr").get(1).children();
					codigoNbs = elements.get(0).text();
					dataInicio = elements.get(1).text();
					dataConclusao = elements.get(2).text();
					paisDestino = elements.get(3).text();paisDestino = paisDestino.substring(0, paisDestino.indexOf(' '));//pegando apenas Cod e descartando a descrição do país, que não está no xml
					modo = elements.get(4).text();modo = modo.substring(modo.indexOf(' ')+1);//pegando apenas Cod e descartando a descrição do Modo, que não está no xml
					

					if(infos.getElementsContainingOwnText("Enquadramentos").isEmpty()) {elements = infos.getElementsByClass("tabela").get(1).getElementsByTag("td");}
					else {elements = infos.getElementsByClass("tabela").get(2).getElementsByTag("td");}
					// Value is reduced to the INI's number form by formataParaValorIgualDoIni
					// rather than copied with its prefix.
					valor = elements.get(1).text();valor = this.formataParaValorIgualDoIni(valor);
					
					
					xml.addValueToElement(nbsAtual, xml.put("CodigoNbs", codigoNbs));
					xml.addValueToElement(nbsAtual, xml.put("DataInicio", dataInicio));
					xml.addValueToElement(nbsAtual, xml.put("DataConclusao", dataConclusao));
					xml.addValueToElement(nbsAtual, xml.put("PaisDestino", paisDestino));
					xml.addValueToElement(nbsAtual, xml.put("Modo", modo));
					xml.addValueToElement(nbsAtual, xml.put("Valor", valor));
					
					
					this.adicionaEnquadramentos(nbsAtual, infos, false);
					this.adicionaREeDI(nbsAtual, infos);
					
					// Stops at the first block matching this id; the next id starts again from
					// comecoDasInformacoes.
					break;
				}
				
				infos = infos.nextElementSibling();
				idNbsPagina++;
			}
				
		}
		
	}
	
	
	
	
	
	//------------------------------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------------------------------------------
	private void adicionaInformacoesAditivos(Element aditivos) {
		String ordem, codigoNbs, dataConclusao, paisDestino, modo, valor, valorAPagar, saldoPago, dataInicio;
		Elements elements;
		
		// Amendment blocks start right after the "1- Aditivo ao <type>" heading; with no such
		// heading Aditivos stays empty.
		elements = document.getElementsContainingOwnText("1- Aditivo ao ".concat(tipoArquivoUpperCase));
		if(elements.isEmpty()) return;
		org.jsoup.nodes.Element x = elements.parents().get(0).nextElementSibling();
		
		int cont = 1;
		
		// Stops at a null sibling, at text beginning with "Moeda" (at least 6 characters), or at
		// the complementary-information block.
		while (x!=null && (x.text().length()>=6 ? !x.text().substring(0, 5).equalsIgnoreCase("Moeda") : true) && (x.text().length()>=27 ? !x.text().substring(0, 26).equalsIgnoreCase("Informações Complementares") : true)) {
			
			Element nbsAtual = xml.put(aditivos, "NBS");
			
			ordem = String.valueOf(cont);
			
			elements = x.getElementsByTag("tr").get(1).children();
			codigoNbs = elements.get(0).text();
			dataInicio = elements.get(1).text();
			dataConclusao = elements.get(2).text();
			// Country and mode are kept whole here, unlike in the NBS methods.
			paisDestino = elements.get(3).text();
			modo = elements.get(4).text();
			
			// Values come from the last "tabela" of the block, whether or not an Enquadramentos
			// table is present, and keep their prefixes.
			elements = x.getElementsByClass("tabela").last().getElementsByTag("td");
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
			
			this.adicionaEnquadramentos(nbsAtual, x, true);
			this.adicionaREeDI(nbsAtual, x);
			
			// Advances two siblings per block, skipping the element that lies between two
			// amendment blocks.
			x = x.nextElementSibling().nextElementSibling();
			cont++;
		}
		
	}
	
	//AQUI COMEÇA A LOGICA DO BASICAMENTE COMPLETAS
	private void adicionaInformacoesAditivosBasicas(Element aditivos) {
		String codigoNbs, dataConclusao, paisDestino, modo, valor, dataInicio;
		Elements elements;
		
		// Strips leading zeros in place: "003" becomes "3". If every character is '0' the loop
		// never breaks and the value is kept.
		for(int i=0; i < id_adt.length(); i++) {
			if(id_adt.charAt(i)!='0') {
				id_adt = id_adt.substring(i);//descarta o '0' ou 0s extra a esquerda.
				break;
			}
		}
		
		// The next number marks the end of this amendment: id "3" gives a stop heading "4- Aditivo
		// ao <type>".
		String id_adt_de_parada = String.valueOf(Integer.parseInt(id_adt) + 1);
		
		// Found by own-text containment; the first match in document order becomes the start.
		elements = document.getElementsContainingOwnText(id_adt.concat("- Aditivo ao ".concat(tipoArquivoUpperCase)));
		if(elements.isEmpty()) return;
		org.jsoup.nodes.Element comecoDasInformacoes = elements.parents().get(0).nextElementSibling();
		
		int idNbsPagina;
		
		// Same per-id positional scan as adicionaInformacoesNbsBasicas, bounded by the next
		// amendment's heading instead of the first amendment's.
		for(String idNbs : ListaDeIdNbs) {	
			
			idNbsPagina = 1;
			org.jsoup.nodes.Element infos = comecoDasInformacoes;
			
			while (!infos.text().equalsIgnoreCase(new StringBuilder(id_adt_de_parada).append("- Aditivo ao ").append(tipoArquivoUpperCase).toString()) && (infos.text().length()>=27 ? !infos.text().substring(0, 26).equalsIgnoreCase("Informações Complementares") : true)) {
				
				if(idNbsPagina==Integer.valueOf(idNbs)) {
					Element nbsAtual = xml.put(aditivos, "NBS");
					
					elements = infos.getElementsByTag("tr").get(1).children();
					codigoNbs = elements.get(0).text();
					dataInicio = elements.get(1).text();
					dataConclusao = elements.get(2).text();
					paisDestino = elements.get(3).text();paisDestino = paisDestino.substring(0, paisDestino.indexOf(' '));//pegando apenas Cod e descartando a descrição do país, que não está no xml
					modo = elements.get(4).text();modo = modo.substring(modo.indexOf(' ')+1);//pegando apenas Cod e descartando a descrição do Modo, que não está no xml
					
					
					if(infos.getElementsContainingOwnText("Enquadramentos").isEmpty()) {elements = infos.getElementsByClass("tabela").get(1).getElementsByTag("td");}
					else {elements = infos.getElementsByClass("tabela").get(2).getElementsByTag("td");}
					valor = elements.get(1).text();valor = this.formataParaValorIgualDoIni(valor);
					//formatando o valor igual ficou do ini
					
					xml.addValueToElement(nbsAtual, xml.put("CodigoNbs", codigoNbs));
					xml.addValueToElement(nbsAtual, xml.put("DataInicio", dataInicio));
					xml.addValueToElement(nbsAtual, xml.put("DataConclusao", dataConclusao));
					xml.addValueToElement(nbsAtual, xml.put("PaisDestino", paisDestino));
					xml.addValueToElement(nbsAtual, xml.put("Modo", modo));
					xml.addValueToElement(nbsAtual, xml.put("Valor", valor));
			
					this.adicionaEnquadramentos(nbsAtual, infos, false);
					this.adicionaREeDI(nbsAtual, infos);
					
					break;
				}
				
				infos = infos.nextElementSibling();
				idNbsPagina++;
			}
		}
		
	}
	
	
	
	//------------------------------------------------------------------------------------------------
	
	
	
	
	private void adicionaEnquadramentos(Element nbsAtual, org.jsoup.nodes.Element x, boolean ehCompleto) {
		String valorEnq, descricaoEnq;
		// Regex search of own text; with no match the NBS gets no RelacaoEnquadramentos at all.
		Elements elements = x.getElementsMatchingOwnText("Enquadramentos");//pegando o enquadramento
		if(elements.isEmpty()) return;
		//element se torna o "RelacaoEnquadramentos" caso exista enquadramento no objeto atual. para todos os enquadramentos vou colocá-lo como filho
		
		Element enquadramentos = xml.put(nbsAtual, "RelacaoEnquadramentos");
		// The table is the next sibling of the first match; all td cells of its first tbody are
		// read.
		elements = elements.get(0).nextElementSibling().getElementsByTag("tbody").get(0).getElementsByTag("td");
		
		int cont=0;
		Map<String, String> map = new HashMap<>();
		
		// Descriptions sit at even indexes 0, 2, 4 and so on. The loop ends at the first
		// exception, normally the index passing the last cell, but a failing lookup also ends it
		// and keeps what was collected.
		do {//percorre as colunas de descrição até estourar o índice da tabela
			try {
				descricaoEnq = elements.get(cont).text();
				valorEnq = ManipulaEnquadramentosHelper.getValorEnquadramentoPorDescricao(this.listaEnquadramentos, descricaoEnq);
				// Keyed by code, so two rows with the same code keep only the later description.
				map.put(valorEnq, descricaoEnq);
				
				cont+=2;
			}catch(Exception e) {break;}
		}while(true);
		
		// TreeMap orders the codes as strings, so "10" comes before "9".
		Map<String, String> treeMap = new TreeMap<>(map);
		
		for (Map.Entry<String, String> entry : treeMap.entrySet()) {
			// RelacaoEnquadramentos was created before reading, so it stays in the output even if
			// no row was collected.
			Element cadaEnquadramento = xml.put(enquadramentos, "Enquadramento");
		    xml.addValueToElement(cadaEnquadramento, xml.put("Codigo", entry.getKey()));
		    if(ehCompleto) xml.addValueToElement(cadaEnquadramento, xml.put("Descricao", entry.getValue()));
		}
	}

	
	//para esses atributos do xml, estou colocando apenas o que vem de dentro, sem contar o que verdadeiramente constitui o atributo.
	//exemplo, <numeroRE>XXXX-XX</numeroRE>, estou guardando apenas o XXXX-XX
	private void adicionaREeDI(Element nbsAtual, org.jsoup.nodes.Element x) {
		
		// The second search covers the heading with accented letters turned into U+FFFD; if
		// neither matches, no RelacaoREeDI is added.
		Elements elements = x.getElementsMatchingOwnText("Vinculação à Movimentação Temporária de Bens");
		if(elements.isEmpty()) elements = x.getElementsMatchingOwnText("Vincula\ufffd\ufffdo \ufffd Movimenta\ufffd\ufffdo Tempor\ufffdria de Bens");
		if(elements.isEmpty()) return;//indica que não existe REDI
		Element REeDI = xml.put(nbsAtual, "RelacaoREeDI");

		elements = elements.first().nextElementSibling().getElementsByTag("tr");

		// Cells of the first row of the table that follows the heading, read left to right.
		elements = elements.get(0).getElementsByTag("td");//agora em elements eu peguei a tabela. Quer dizer que tenho em elements as colunas da tabela XXXX-XX, XXXX-XX, XXXX-XXXXXXXXXX...
		// DIs are read from cell 2 up to the "Número RE" label. For cells [a, b, D1, D2, label, c,
		// R1], D1 and D2 are DIs, cont stops at 4, jumps to 6, and R1 is the only RE.
		int cont = 2;
		List<String> list = new ArrayList<String>(); 
		
		//entra neste while enquanto tiver as DIs.
		do {
			String numero = elements.get(cont).text();
			// Every cell scanned here needs at least 9 characters or substring throws, and the
			// label must exist or get throws; neither exception is caught in this loop.
			if(numero.substring(0,9).equalsIgnoreCase("Número RE") || numero.substring(0,9).equalsIgnoreCase("N\ufffdmero RE")) break;
			list.add(numero);
			cont++;
		}while(true);
		
		// Sorted as strings, not by the numbers they contain.
		Collections.sort(list);
		
		// RelacaoDI is added whenever the label is found, even with no DI numbers.
		Element DI = xml.put(REeDI, "RelacaoDI");
		for(String valor : list) {
			xml.addValueToElement(DI, xml.put("NumeroDI", valor));
		}
		
//--------------------------------------------------------------------------------------------------------------		
		
		cont += 2;//passa para a coluna onde possivelmente estará os REs
		list = new ArrayList<String>(); 
		
		try {
			// This loop ends only through an exception; the catch sorts the REs and adds
			// RelacaoRE, possibly empty.
			do {
				String numero = elements.get(cont).text();
				list.add(numero);
				cont++;
			}while(true);//pega a excpetion aqui, quando o index sobrar da tabela
			
		}catch(Exception e) {
			Collections.sort(list);
			Element RE = xml.put(REeDI, "RelacaoRE");
			for(String valor : list) {
				xml.addValueToElement(RE, xml.put("NumeroRE", valor));
			}
		}
	}
	
	
	//------------------------------------------------------------------------------------------------------------------
	
	
	
	private void adicionaInformacoesDeCapaDeRP_RF(Element element) {
		// Full invoice header: user and acquirer from cabecaRegistro, then invoice number,
		// registration, status, seller, document number and total from the "tabela" tables.
		String nomeUsuario, nomeAdquirente, nomeVendedor, CPFUsuario, CPFAdquirente, enderecoVendedor, 
		paisVendedor, moeda, numeroRegistro, status, numeroDocumento, valorTotalRP_RF, numeroRP_RF;
		
		
		//INFORMAÇÕES PRESENTES EM UMA TABELA COM WAVE
		Elements elements														= document.getElementById("cabecaRegistro").getElementsByTag("tr");
		//info da tabela cadastro de usuario
		Elements lista															= elements.get(0).getAllElements();
		nomeUsuario 	= lista.get(2).text();
		CPFUsuario 		= lista.get(4).text(); 
		//info da tabela cadastro de adquirente
		lista																	= elements.get(1).getAllElements();
		nomeAdquirente 	= lista.get(2).text();
		CPFAdquirente = lista.get(4).text(); 
		
		//INFORMAÇÕES PRESENTES EM UMA TABELA COM CLASS
		//pegando o número da fatura, o número do registro e o status
		elements 																= document.getElementsByClass("tabela").get(0).getElementsByTag("tr").get(1).getAllElements();
		// Second row of the first "tabela": element 1 is the invoice number, 2 the registration
		// number, 3 the status (element 0 is the row).
		numeroRP_RF = elements.get(1).text();
		numeroRegistro 	= elements.get(2).text();
		status 	= elements.get(3).text();
		//info da tabela Dados do Vendedor
		elements																= document.getElementsByClass("tabela").get(1).getElementsByTag("tr");
		// child(1) is each row's second cell; seller rows 0 to 3 give name, address, country and
		// currency.
		nomeVendedor 	= elements.get(0).child(1).text();
		enderecoVendedor= elements.get(1).child(1).text();
		paisVendedor 	= elements.get(2).child(1).text();
		moeda 	= elements.get(3).child(1).text();
		
		elements																= document.getElementsByClass("tabela").get(2).getElementsByTag("tr");
		// Document number from the first row of the third "tabela"; total from the first row of
		// the last one.
		numeroDocumento 	= elements.get(0).child(1).text();
		
		elements																= document.getElementsByClass("tabela").last().getElementsByTag("tr");
		valorTotalRP_RF 	= elements.get(0).child(1).text();
		
		String tipoDeFatura = this.tipoArquivoUpperCase.equalsIgnoreCase("RAS") ? "RP" : "RF";
		
		xml.addValueToElement(element, xml.put("Codigo".concat(this.tipoArquivoUpperCase), numeroRegistro));
		xml.addValueToElement(element, xml.put("NomeUsuario", nomeUsuario));
		xml.addValueToElement(element, xml.put("CPFUsuario", CPFUsuario));
		
		xml.addValueToElement(element, xml.put("NomeAdquirente", nomeAdquirente));
		xml.addValueToElement(element, xml.put("CPFAdquirente", CPFAdquirente));

		// Tag names follow the invoice kind: "NumeroRP" and "valorTotalRP" for RAS, "NumeroRF" and
		// "valorTotalRF" otherwise.
		xml.addValueToElement(element, xml.put("Numero".concat(tipoDeFatura), numeroRP_RF));
		xml.addValueToElement(element, xml.put("Status", status));
		xml.addValueToElement(element, xml.put("NomeVendedor", nomeVendedor));
		xml.addValueToElement(element, xml.put("EnderecoVendedor", enderecoVendedor));
		xml.addValueToElement(element, xml.put("PaisVendedor", paisVendedor));
		xml.addValueToElement(element, xml.put("Moeda", moeda));
		xml.addValueToElement(element, xml.put("NumeroDocumento", numeroDocumento));
		xml.addValueToElement(element, xml.put("valorTotal".concat(tipoDeFatura), valorTotalRP_RF));
		
	}
	
	
	/**
	 * Basic invoice header: only the invoice number, registration number and document number, read
	 * from the same positions as the full header.
	 */
	private void adicionaInformacoesDeCapaBasicasDeRP_RF(Element element) {
		String numeroDocumento, numeroRP_RF, numeroRegistro;
		
		//INFORMAÇÕES PRESENTES EM UMA TABELA COM CLASS
		//pegando o número da fatura e o número do registro
		Elements elements														= document.getElementsByClass("tabela").get(0).getElementsByTag("tr").get(1).getAllElements();
		numeroRP_RF = elements.get(1).text();
		numeroRegistro 	= elements.get(2).text();
		//info da tabela Informações das faturas emitidas diretamente à empresa adquirente
		elements																= document.getElementsByClass("tabela").get(2).getElementsByTag("tr");
		numeroDocumento 	= elements.get(0).child(1).text();
		
		
		String tipoDeFatura = this.tipoArquivoUpperCase.equalsIgnoreCase("RAS") ? "RP" : "RF";
		
		xml.addValueToElement(element, xml.put("Codigo".concat(this.tipoArquivoUpperCase), numeroRegistro));
		xml.addValueToElement(element, xml.put("Numero".concat(tipoDeFatura), numeroRP_RF));
		xml.addValueToElement(element, xml.put("NumeroDocumento", numeroDocumento));
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	
	
	//-------------------------------------------------------------------------------------------------------------
	private void adicionaInformacoesDeOperacaoDeFatura(Element element) {
		String Nbs, dataCriacao, paisDestino, valorOperacao, valorPago, valorPagoComRecursosNoExeterior, ordem;
		Elements elements;
		int cont = 1;
		
		String tipoDeFatura = this.tipoArquivoUpperCase.equalsIgnoreCase("RAS") ? "RP" : "RF";
		// The heading is "Dados do RP" or "Dados do RF", matched as a regex; without it
		// RelacaoOperacoes stays empty.
		elements = document.getElementsMatchingOwnText("Dados do ".concat(tipoDeFatura));
		
		if(elements.isEmpty()) return;
		org.jsoup.nodes.Element x = elements.first().nextElementSibling();//entrando no document dos dados da fatura
		
		// Each sibling after the heading is one operation, until null or text beginning with
		// "Valor Total".
		while (x != null && (x.text().length()>=12 ? !x.text().substring(0, 11).equalsIgnoreCase("Valor Total") : true)) {
			Element nbsAtual = xml.put(element, "Operacao");
			ordem = String.valueOf(cont);

	
			elements = x.getElementsByTag("tr");
			// Rows 0 to 5, second cell each: NBS, country, creation date, operation value, amount
			// paid and amount paid with resources abroad.
			Nbs = elements.get(0).child(1).text();
			paisDestino = elements.get(1).child(1).text();
			dataCriacao = elements.get(2).child(1).text();
			valorOperacao = elements.get(3).child(1).text();
			valorPago = elements.get(4).child(1).text();
			valorPagoComRecursosNoExeterior = elements.get(5).child(1).text();
			
			
			// Ordem is the operation's 1-based position.
			xml.addValueToElement(nbsAtual, xml.put("Ordem", ordem));
			xml.addValueToElement(nbsAtual, xml.put("Nbs", Nbs));
			xml.addValueToElement(nbsAtual, xml.put("PaisDestino", paisDestino));
			xml.addValueToElement(nbsAtual, xml.put("DataCriacao", dataCriacao));
			xml.addValueToElement(nbsAtual, xml.put("ValorOperacao", valorOperacao));
			xml.addValueToElement(nbsAtual, xml.put("ValorPago", valorPago));
			xml.addValueToElement(nbsAtual, xml.put("ValorPagoComRecursosNoExterior", valorPagoComRecursosNoExeterior));
			
			x = x.nextElementSibling();
			cont++;
		
		}
		
	}
	
	// NBS BASICAMENTE COMPLETAS PARA FATURA E REGISTRO
	private void adicionaInformacoesDeOperacaoBasicasDeFatura(Element element) {
		// Basic operations: the same positional id scan, reading rows 0, 2, 4 and 5 only, and also
		// writing the INI id itself as IdNbs.
		String Nbs, dataCriacao, valorPago, valorPagoComRecursosNoExeterior;
		Elements elements;
		
		String tipoDeFatura = this.tipoArquivoUpperCase.equalsIgnoreCase("RAS") ? "RP" : "RF";
		elements = document.getElementsMatchingOwnText("Dados do ".concat(tipoDeFatura));
		if(elements.isEmpty()) return;
		org.jsoup.nodes.Element comecoDasInformacoes = elements.first().nextElementSibling();
		int idNbsPagina;
		
		for(String idNbs : ListaDeIdNbs) {
			idNbsPagina = 1;
			org.jsoup.nodes.Element infos = comecoDasInformacoes;
			
			while (infos != null && (infos.text().length()>=12 ? !infos.text().substring(0, 11).equalsIgnoreCase("Valor Total") : true)) {
				
				if(idNbsPagina==Integer.valueOf(idNbs)) {
					Element nbsAtual = xml.put(element, "Operacao");
					
					elements = infos.getElementsByTag("tr");
					Nbs = elements.get(0).child(1).text();
					dataCriacao = elements.get(2).child(1).text();
					// Both paid amounts are reduced to the INI's number form.
					valorPago = elements.get(4).child(1).text();valorPago = this.formataParaValorIgualDoIni(valorPago);
					valorPagoComRecursosNoExeterior = elements.get(5).child(1).text();valorPagoComRecursosNoExeterior = this.formataParaValorIgualDoIni(valorPagoComRecursosNoExeterior);
					
					xml.addValueToElement(nbsAtual, xml.put("Nbs", Nbs));
					xml.addValueToElement(nbsAtual, xml.put("IdNbs", idNbs));
					xml.addValueToElement(nbsAtual, xml.put("DataCriacao", dataCriacao));
					xml.addValueToElement(nbsAtual, xml.put("ValorPago", valorPago));
					xml.addValueToElement(nbsAtual, xml.put("ValorPagoComRecursosNoExterior", valorPagoComRecursosNoExeterior));
					
					break;
				}
				infos = infos.nextElementSibling();
				idNbsPagina++;
			}
				
		}
		
		
	}

	//--------------------------------------------------------------------------------------------------------------------------
	
	
	private String formataParaValorIgualDoIni(String valor) {
		// Drops everything up to the first non-breaking space; with none, the whole text is kept.
		valor = valor.substring(valor.indexOf('\u00a0') + 1);//descarta o que vem antes do espaço não separável
		int indexPonto = valor.indexOf(".");
		int indexVirgula = valor.indexOf(",");
		// If the dot follows the comma, "1,234.56" loses commas and turns its dot into a comma,
		// giving "1234,56". Otherwise "1.234,56" just loses its dots, giving "1234,56". With
		// neither sign both indexes are -1 and the text is returned unchanged.
		if(indexPonto>indexVirgula) {
			//formatando o valor para tirar esse . e a , para ele seja representado da mesma forma que no ini
			valor = valor.replace(",", "");
			valor = valor.replace(".", ",");
		}else {
			valor = valor.replace(".", "");
		}
		return valor;
	}
	
}

package com.dortevan.suitegtm.importit.siscomexweb.action.li;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.context.Li;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebXml;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwPeriodo;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.util.TrSwSiscomexImpUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DownloadLiXmlAction extends AbstractWebAction<SiscomexWebContext> {

	public static final String EMPTY = "";
	
	private Logger logger = null;

	private TrSwSiscomexImpUtil trSwSiscomexImpUtil = TrSwSiscomexImpUtil.getInstance(true);
	
	SiscomexWebElement element = SiscomexWebElement.getInstance();
	
	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		
		/** Logger by Thread Name **/
		logger = LogManager.getLogger(Thread.currentThread().getName());
		
		/** Siscomex Web Util Sigleton **/
		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, true);

		/** Accept all http status **/
		setAcceptAllHttpStatus(true);
		
		/** Instancia do arquivo ini do contexto **/
		Wini wini = navigationContext.getChildWini();
		
		if(wini == null) {
			util.addError("N&atilde;o foi poss&iacute;vel recuperar o arquivo.ini");
			logger.error("[LI-CONSULTA] Não foi possível recuperar o arquivo.ini");
			return -1;
		}
			
		logger.info("[LI-CONSULTA] Path do zip: " + navigationContext.getChildWini());
			
		/** Parâmetros obtidos do arquivo ini para consulta de li **/
		String numberLi = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.NUM_LI_INI_KEY.getValue());
			   numberLi = numberLi != null ? numberLi : EMPTY;
		String dateStart = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.DATA_INICIO_KEY.getValue());
			   dateStart = dateStart != null ? dateStart : EMPTY;
		String dateEnd = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.DATA_FIM_KEY.getValue());
			   dateEnd = dateEnd != null ? dateEnd : EMPTY;
		String doc = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), "NUM_CNPJ");
			   doc = doc != null ? doc : EMPTY;
		String ncm = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), "NUM_NCM");
			   ncm = ncm != null ? ncm : EMPTY;
		String codeSituation = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), "COD_SITUACAO");
			   codeSituation = codeSituation != null ? codeSituation : "00";
			   	   
			   	   
		   /** Tipo de consulta */
		   String typeSearch = wini.get(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue(), "TIPO_BUSCA");
		   
		   /** Params post **/
		   List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
			
		   /** Lista de lis a serem recuperadas **/
		   List<Li> lis = new ArrayList<Li>();
		   
		   /** incremento xml recuperado **/
		   int xmlId = -1;
		   
		   /** 
		    * Busca número da li unico
		   **/
		   if(StringUtils.isEmpty(typeSearch)) {
			   String nrTratImpMicro = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), "NR_TRAT_IMP_MICRO");
			   if(StringUtils.isNotEmpty(nrTratImpMicro)) {
				   xmlId = Integer.valueOf(nrTratImpMicro);
			   }
			   logger.info("[LI-CONSULTA] Acessando busca de LI por número da LI...");
			   try { get(WebSolution.MAIN_URL + "li_web-7/li/liweb_menu_consultar_filtro_li.do"); } catch (Exception e) {}
			
			   logger.info("[LI-CONSULTA] Realizando busca...");
			   try { Thread.sleep(2000); } catch (InterruptedException e1) { e1.printStackTrace();}
			   try { get(WebSolution.MAIN_URL + "li_web-7/liweb_consultar_li_exibir.do?numeroLI=" + URLEncoder.encode(util.format("##/#######-#", numberLi), "UTF-8") + "&paginaDestino=liweb_menu_consultar_filtro_li.do"); } catch (Exception e) {}
			   Document document = null;
			   try{
				document = getResponseDocument();
			   } catch(Exception e){}
			   
			   /** Verifica se a busca foi concluida e seu retorno aconteceu com sucesso**/
			   String li = element.getValueByAttribute(document, "value", "numeroLI");
			   if(StringUtils.isEmpty(li)) {
				   String message = "N&atilde;o foi poss&iacute;vel realizar a busca da LI. N&uacute;mero da LI: " + util.format("##/#######-#", numberLi);
				   util.addError(message);
				   return -1;
			   }
			   logger.info("[LI-CONSULTA] Busca OK...");
			   
				/** Salva lis a ser recuperada **/
				lis.add(new Li(1, li));
		   }				   
		   
		   /** 
		    * Busca lis por período
		   **/
		   if("PERIODO".equalsIgnoreCase(typeSearch)) {
			   /** Períodos mensais até a data final **/
			   List<TrSwPeriodo> periods = null;
			   try {
				   periods = util.getPeriodsByMonth(dateStart, dateEnd);
				   if(periods.isEmpty()) {
					   periods.add(new TrSwPeriodo(dateStart, dateEnd));
				   }
			   } catch(Exception e) {
				   String message = "Erro ao tentar converter data de in&iacute;cio e fim para per&iacute;odos em meses. Per&iacute;odo Informado: " + dateStart + " At&eacute; " + dateEnd;
				   util.addError(message);
				   return -1;
			   }
			   
			   /**
			    * Chave para diferenciar arquivos 
			    * **/
			   int key = 1;
			   for(TrSwPeriodo period : periods) {
					   
				   /** Filtro por período **/
				   logger.info("[LI-CONSULTA] Acessando busca de LI por período...");
				   try { get(WebSolution.MAIN_URL + "li_web-7/li/liweb_menu_consultar_filtro_li.do"); } catch (Exception e) {}

				   /** Parâmetros por filtro **/
				   formParameters = new ArrayList<NameValuePair>();
					   formParameters.add(new BasicNameValuePair("cpfImportador", EMPTY));
					   formParameters.add(new BasicNameValuePair("codTratamentoAdm", EMPTY));
					   formParameters.add(new BasicNameValuePair("option", "4")); // filtro por período
					   formParameters.add(new BasicNameValuePair("dataInicial", period.getStart()));
					   formParameters.add(new BasicNameValuePair("dataFinal", period.getEnd()));
					   formParameters.add(new BasicNameValuePair("cnpjImportador", util.format("##.###.###/####-##", doc)));
					   formParameters.add(new BasicNameValuePair("situacao", codeSituation));
					   formParameters.add(new BasicNameValuePair("cdSubItemNCM", EMPTY));
					   formParameters.add(new BasicNameValuePair("numeroLI", EMPTY));
				   
				   logger.info("[LI-CONSULTA] Realizando busca...");
				   try {post(WebSolution.MAIN_URL + "li_web-7/liweb_consultar_filtro_li.do", util.getBuilder(formParameters));} catch (Exception e) {}
				   Document document = null;
				   try{
					document = getResponseDocument();
				   } catch(Exception e){}
				   
				   logger.info("[LI-CONSULTA] Checando se a busca realizada está ok..");
				   
				   /** Verifica se a busca foi concluida e seu retorno aconteceu com sucesso**/
				   Elements elements = element.getElementsByAttribute(document, "input[type=button][id=abrir]");
				   
				   /** Caso não haja mais de uma li referente á busca realizada **/
				   if(elements.isEmpty()) {
					   elements = element.getElementsByAttribute(document, "input[type=hidden][id=numeroLI]");
				   }
				   
				   /** Caso não exista nenhum elemento incapável de encontrar a li encontrada **/
				   if(elements.isEmpty()) {
					   logger.error("[LI-CONSULTA] Não foi possível realizar a busca por período. Período Informado: " + period.getStart() + " à " + period.getEnd());
					   String message = "N&atilde;o foi poss&iacute;vel realizar a busca por per&iacute;odo. Per&iacute;odo Informado: " + period.getStart() + " At&eacute; " + period.getEnd();
					   util.addError(message);
					   continue;
				   }
				   logger.info("[LI-CONSULTA] Busca OK...");
				   
				   /** Salva lis a ser recuperada **/
				   for(Element es : elements) {
					   String regex = "\\d{2}/\\d{7}-\\d{1}";
					   int length = 12;
					   
					   String li = util.getValueInString(es.attr("onclick"), regex, length).replaceAll("/", "").replaceAll("-", "");
					   
						   /** O atributo onclick é nulo caso a li esteja sendo localizada por numero da li **/
						   if(StringUtils.isEmpty(li)) {
							   li = element.getValueByAttribute(document, "value", "numeroLI").replaceAll("/", "").replaceAll("-", "");
						   }
						   
						   /** Valida li recuperada **/
						   if(StringUtils.isEmpty(li)) {
							   continue;
						   }
						   
						   logger.info("[LI-CONSULTA] Li a ser recuparada: " + li);
						   lis.add(new Li(key, li));
				   }
				   key++;
			   }
		   }
		   
		   /** 
		    * Busca lis por ncm
		    * 
		   **/
		   if("NCM".equalsIgnoreCase(typeSearch)) {
			   /** Períodos mensais até a data final **/
			   List<TrSwPeriodo> periods = null;
			   try {
				   periods = util.getPeriodsByMonth(dateStart, dateEnd);
				   if(periods.isEmpty()) {
					   periods.add(new TrSwPeriodo(dateStart, dateEnd));
				   }
			   } catch(Exception e) {
				   String message = "Erro ao tentar converter data de in&iacute;cio e fim para per&iacute;odos em meses. Per&iacute;odo Informado: " + dateStart + " At&eacute; " + dateEnd;
				   util.addError(message);
				   return -1;
			   }
			   /**
			    * Chave para diferenciar arquivos 
			    * **/
			   int key = 1;
			   for(TrSwPeriodo period : periods) {
				   logger.info("[LI-CONSULTA] Acessando busca de LI por NCM...");
				   try { get(WebSolution.MAIN_URL + "li_web-7/li/liweb_menu_consultar_filtro_li.do"); } catch (Exception e) {}
				   
				   formParameters = new ArrayList<NameValuePair>();
					   formParameters.add(new BasicNameValuePair("cpfImportador", EMPTY));
					   formParameters.add(new BasicNameValuePair("codTratamentoAdm", EMPTY));
					   formParameters.add(new BasicNameValuePair("option", "2"));
					   formParameters.add(new BasicNameValuePair("dataInicial", period.getStart()));
					   formParameters.add(new BasicNameValuePair("dataFinal", period.getEnd()));
					   formParameters.add(new BasicNameValuePair("cnpjImportador", util.format("##.###.###/####-##", doc))); // pegar no .ini
					   formParameters.add(new BasicNameValuePair("cdSubItemNCM", util.format("####.##.##", ncm))); // pegar no .ini
					   formParameters.add(new BasicNameValuePair("situacao", codeSituation));
					   formParameters.add(new BasicNameValuePair("numeroLI", EMPTY));
				   
				   logger.info("[LI-CONSULTA] Realizando busca...");
				   try {post(WebSolution.MAIN_URL + "li_web-7/liweb_consultar_filtro_li.do", util.getBuilder(formParameters));} catch (Exception e) {}
				   Document document = null;
				   try{
					document = getResponseDocument();
				   } catch(Exception e){}
				   
				   logger.info("[LI-CONSULTA] Checando se a busca realizada está ok..");
				   
				   /** Verifica se a busca foi concluida e seu retorno aconteceu com sucesso**/
				   Elements elements = element.getElementsByAttribute(document, "input[type=button][id=abrir]");
				   
				   /** Caso não haja mais de uma li referente á busca realizada **/
				   if(elements.isEmpty()) {
					   elements = element.getElementsByAttribute(document, "input[type=hidden][id=numeroLI]");
				   }
				   
				   /** Caso não exista nenhum elemento incapável de encontrar a li encontrada **/
				   if(elements.isEmpty()) {
					   logger.error("[LI-CONSULTA] Não foi possível realizar a busca por período. Período Informado: " + period.getStart() + " à " + period.getEnd());
					   String message = "N&atilde;o foi poss&iacute;vel realizar a busca por per&iacute;odo. Per&iacute;odo Informado: " + period.getStart() + " At&eacute; " + period.getEnd();
					   util.addError(message);
					   continue;
				   }
				   logger.info("[LI-CONSULTA] Busca OK...");
				   
				   /** Salva lis a ser recuperada **/
				   for(Element es : elements) {
					   String regex = "\\d{2}/\\d{7}-\\d{1}";
					   int length = 12;
					   
					   String li = util.getValueInString(es.attr("onclick"), regex, length).replaceAll("/", "").replaceAll("-", "");
					   
						   /** O atributo onclick é nulo caso a li esteja sendo localizada por numero da li **/
						   if(StringUtils.isEmpty(li)) {
							   li = element.getValueByAttribute(document, "value", "numeroLI").replaceAll("/", "").replaceAll("-", "");
						   }
						   
						   /** Valida li recuperada **/
						   if(StringUtils.isEmpty(li)) {
							   continue;
						   }
						   
						   logger.info("[LI-CONSULTA] Li a ser recuparada: " + li);
						   lis.add(new Li(key, li));
					}
					
					key++;	 
			   }
		   }
		   
		   
		   /** Instancia um novo SiscomexWebXml **/
		   SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder(), true);
		   org.w3c.dom.Element listaLicencasTransmissao = xml.put("listaLicencasTransmissao");
		   
		   /** INC : respectiva variável diferencia arquivos **/
		   int whenStop = 0;
		   
		   /** INC : indexa file diferenciando arquivo xml na nomeação **/
		   int indexNameArchive = 1;
		   
		   /** Recupera lis **/
		   if(xmlId == -1)
			   xmlId = 1;
		   
		   while(!lis.isEmpty()) {
			   Li l = lis.get(0);
			   int id = l.getId();
			   
			   if(whenStop == 0) {
				   whenStop = l.getId();
			   }
					   
			   String li = l.getLi();
			   
			   logger.info("[LI-CONSULTA] Acessando busca de LI...");
			   try { get(WebSolution.MAIN_URL + "li_web-7/li/liweb_menu_consultar_filtro_li.do"); } catch (Exception e) {}
				   
			   logger.info("[LI-CONSULTA] Realizando busca...");
			   try { Thread.sleep(2000); } catch (InterruptedException e1) { e1.printStackTrace();}
			   try { get(WebSolution.MAIN_URL + "li_web-7/liweb_consultar_li_exibir.do?numeroLI=" + util.format("##/#######-#", li) + "&paginaDestino=liweb_menu_consultar_filtro_li.do"); } catch (Exception e) {}
			   
			   Document document = null;
			   try{
				document = getResponseDocument();
			   } catch(Exception e){}
			   
			   /** Verifica se a busca foi concluida e seu retorno aconteceu com sucesso**/
			   String hiddenLi = element.getValueByAttribute(document, "value", "numeroLI");
			   if(StringUtils.isEmpty(hiddenLi)) {
				   
				   if(l.getTryToSearch() == 1) {
					   logger.error("[LI-CONSULTA] Não foi possível realizar a busca da LI. N&uacute;mero da LI: " + util.format("##/#######-#", li));
					   String message = "N&atilde;o foi poss&iacute;vel realizar a busca da LI. N&uacute;mero da LI: " + util.format("##/#######-#", li);
					   util.addError(message);
					   lis.remove(0);
					   /** Não foi possível recuperar esta li; tentativas esgotadas **/
					   continue;
				   }
				   
				   /** Deixa a LI para uma nova tentativa de recuperação **/
				   l.setTryToSearch(l.getTryToSearch() - 1);
				   lis.add(l);
				   lis.remove(0);
				   continue;
			   }
			   logger.info("[LI-CONSULTA] Busca OK...");
			   
			   /** Recupera dados para montagem do XML **/
			   logger.info("[LI-CONSULTA] Recuperando dados para montagem do arquivo XML. Número da LI: " + li);
			   
			   /** INC : ao mudar de chave, salva o XML atual e inicia um novo **/
			   if(id != whenStop) {
				   try {
					   String path = navigationContext.getChildWorkspaceFolder().toString();
					   String fileName = "consulta_li_" + util.getStandardDate() + "-" + indexNameArchive + ".xml";
					   indexNameArchive++;
					   xml.store(path + File.separator + fileName);
					   
					   /** Recria novas instancias **/
					   xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder(), true);
					   listaLicencasTransmissao = xml.put("listaLicencasTransmissao");
				   } catch (Exception e) {
					   String message = "Erro ao tentar salvar XML de consulta de LI. N&uacute;mero da LI: " + util.format("##/#######-#", li);
					   util.addError(message);
				   }
				   
				   whenStop = l.getId();
			   }
			   
			   addXml(listaLicencasTransmissao, xml, document, xmlId);
			   
			   /** INC : se for a ultima li **/
			   if(lis.size() == 1) {
				   try {
					   String path = navigationContext.getChildWorkspaceFolder().toString();
					   String fileName = "consulta_li_" + util.getStandardDate() + "-" + indexNameArchive + ".xml";
					   indexNameArchive++;
					   xml.store(path + File.separator + fileName);
					   
					   /** Recria novas instancias **/
					   xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder(), true);
					   listaLicencasTransmissao = xml.put("listaLicencasTransmissao");
				   } catch (Exception e) {
					   String message = "Erro ao tentar salvar XML de consulta de LI. N&uacute;mero da LI: " + util.format("##/#######-#", li);
					   util.addError(message);
				   }
			   }
			   
			   xmlId++;
			   
			   lis.remove(0);
		   }
		   
		   
		return 0;
	}

	
	
	public SiscomexWebXml addXml(org.w3c.dom.Element element, SiscomexWebXml xml, Document document, int id) {
		SiscomexWebUtil util = SiscomexWebUtil.getInstance(getNavigationContext(), true);
		
		org.w3c.dom.Element licencaImportacao = xml.put(element, "LicencaImportacao");
		/** Número de identificação do tratamento importação microcomputadores **/
		String strId = String.valueOf(id);
		while(strId.length() != 5) {
			strId = "0" + strId;
		}
		
		/** Year **/
		@SuppressWarnings("deprecation")
		Date d = new Date();
		int year = d.getYear();
		year = year - 100; // anos desde 2000
		String nrTratImpMicro = strId + "/" + year;
		xml.addValueToElement(licencaImportacao, xml.put("NrTratImpMicro", nrTratImpMicro));
		
		/** Número previo da licença **/
		xml.addValueToElement(licencaImportacao, xml.put("NrOperTratPrev", this.element.getValueByAttribute(document, "value", "numeroLI").replaceAll("/", "").replaceAll("-", "")));
		
		/** Informações complementares **/
		String txInfoCompl = EMPTY;
		try {
			txInfoCompl = StringEscapeUtils.unescapeHtml4(this.element.getElementsByAttribute(document, "div[id=divBasicas] fieldset").get(2).select("label[class=ItemForm]").html());
		} catch(Exception e) {
			
		}
		xml.addValueToElement(licencaImportacao, xml.put("TxInfoCompl", txInfoCompl));
		
		/** Número de identificação do adquirente da mercadoria **/
		String nrImportador = util.removeFormatting(this.element.getValueByAttribute(document, "html", "numeroIdentImportador"));
		xml.addValueToElement(licencaImportacao, xml.put("NrImportador", nrImportador));
		/** Código do país do importador da mercadoria **/
		xml.addValueToElement(licencaImportacao, xml.put("CdPaisImportador", this.element.getValueByAttribute(document, "html", "cdPaisImportador")));
		/** Denominação do país **/
		xml.addValueToElement(licencaImportacao, xml.put("DmPaisImportador", this.element.getValueByAttribute(document, "html", "dmPaisImportador")));
		/** Nome do adquirente da mercadoria **/
		xml.addValueToElement(licencaImportacao, xml.put("NmImportador", this.element.getValueByAttribute(document, "html", "nomeImportador")));
		/** Número do telefone **/
		xml.addValueToElement(licencaImportacao, xml.put("NrTelImportador", this.element.getValueByAttribute(document, "html", "numeroTelImportador")));

		/** Endereço **/
			
			/** Logradouro **/
			xml.addValueToElement(licencaImportacao, xml.put("EdLogrImportador", this.element.getValueByAttribute(document, "html", "edLogrImportador")));
			/** Número **/
			xml.addValueToElement(licencaImportacao, xml.put("EdNrImportador", this.element.getValueByAttribute(document, "html", "edNumeroImportador")));
			/** Complemento **/
			xml.addValueToElement(licencaImportacao, xml.put("EdComplImpo", this.element.getValueByAttribute(document, "html", "edComplImportador")));
			/** Bairro **/
			xml.addValueToElement(licencaImportacao, xml.put("EdBaImportador", this.element.getValueByAttribute(document, "html", "edBaImportador")));
			/** Município **/
			xml.addValueToElement(licencaImportacao, xml.put("EdMunImportador", this.element.getValueByAttribute(document, "html", "edMunImportador")));
			/** UF **/
			xml.addValueToElement(licencaImportacao, xml.put("EdUfImportador", this.element.getValueByAttribute(document, "html", "cdUfImportador")));
			/** CEP **/
			xml.addValueToElement(licencaImportacao, xml.put("EdCepImportador", this.element.getValueByAttribute(document, "html", "edCepImportador")));
	
		/** Código CNAE da atividade preponderante do importador **/
		xml.addValueToElement(licencaImportacao, xml.put("CdAtivEconImpo", this.element.getValueByAttribute(document, "html", "cdAtivEconImpo")));
		/** Denominação da atividade econômica do importador **/
		xml.addValueToElement(licencaImportacao, xml.put("DmAtivEconImpo", this.element.getValueByAttribute(document, "html", "dmAtivEconImportador")));
		/** Número da declaração de importação vinculada **/
		xml.addValueToElement(licencaImportacao, xml.put("NrDeclImpVinc", this.element.getValueByAttribute(document, "html", "numeroDeclImpVinculada")));
		/** Número do adicional da declaração de importação vinculada **/
		xml.addValueToElement(licencaImportacao, xml.put("NrAdiImpVinc", this.element.getValueByAttribute(document, "html", "numeroAdiImpVinculada")));
		/** Número do seqüêncial do retificador da declaração de importação vinculada **/
		xml.addValueToElement(licencaImportacao, xml.put("NrSeqRetiVinc", this.element.getValueByAttribute(document, "html", "numeroSeqRetiVinculada")));
		
		/** País de procedência das mercadorias **/
			
			/** Código do país de procedência da mercadoria. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdPaisProcMerc", this.element.getValueByAttribute(document, "html", "cdPaisProcMerc")));
			
			/** Denominação curta do país. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmPaisProcMerc", this.element.getValueByAttribute(document, "html", "dmPaisProcMerc")));
		
		/** Unidade da RF despacho **/
		
			/** Código da URF de despacho **/
			xml.addValueToElement(licencaImportacao, xml.put("CdUrfDespacho", this.element.getValueByAttribute(document, "html", "cdUrfDespacho")));
			
			/** Nome da URF de despacho **/
			xml.addValueToElement(licencaImportacao, xml.put("DmUrfDespacho", this.element.getValueByAttribute(document, "html", "dmUrfDespacho")));
		
		/** Unidade da RF prevista para entrada da mercadoria no País **/
			
			/** Código da URF prevista para entrada da mercadoria no País **/
			xml.addValueToElement(licencaImportacao, xml.put("CdUrfEntrMerc", this.element.getValueByAttribute(document, "html", "cdUrfEntrMerc")));
			
			/** Nome da URF prevista para entrada da mercadoria no País **/
			xml.addValueToElement(licencaImportacao, xml.put("DmUrfEntrMerc", this.element.getValueByAttribute(document, "html", "dmUrfEntrMercadoria")));
		
		/** Quantidade máxima de dias do limite para pagamento. **/
		xml.addValueToElement(licencaImportacao, xml.put("QtDiaLimitePgto", this.element.getValueByAttribute(document, "html", "quantidadeDiaLimitePgto")));
		
		/** Sem cobertura cambial **/
		
			/** Código que indica o motivo da não-cobertura cambial. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdMotivoSemCob", this.element.getValueByAttribute(document, "html", "cdMotivoSemCob")));
			
			/** Descrição do motivo de não-cobetura cambial. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmMotivoSemCob", this.element.getValueByAttribute(document, "html", "dmMotivoSemCobertura")));
		
		/** Código da modalidade de pagamento. **/
		xml.addValueToElement(licencaImportacao, xml.put("CdModalidadePgto", this.element.getValueByAttribute(document, "html", "cdModalidadePgto")));
		
		/** Descrição do código da modalidade de pagamento. **/
		xml.addValueToElement(licencaImportacao, xml.put("DmModalidadePgto", this.element.getValueByAttribute(document, "html", "dmModalidadePgto")));
		
		/** Cobertura cambial **/
			
			/** Código da cobertura cambial. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdCobertCambial", this.element.getValueByAttribute(document, "html", "cdCobertCambial")));
			
			/** Descrição do código da cobertura cambial. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmCobertCambial", this.element.getValueByAttribute(document, "html", "dmCobertCambial")));
		
		/** Regime tributação **/
			
			/** Código do regime de tributação. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdRegimeTributar", this.element.getValueByAttribute(document, "html", "cdRegimeTributar")));
			
			/** Descrição do código regime de tributação. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmRegimeTributar", this.element.getValueByAttribute(document, "html", "dmRegimeTributar")));
		
		/** Acordo ALADI **/
			
			/** Código do indicador do acordo ALADI. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdAcordoAladi", this.element.getValueByAttribute(document, "html", "cdAcordoAladi")));
			
			/** Denominação do código do indicador do acordo ALADI. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmAcordoAladi", this.element.getValueByAttribute(document, "html", "dmAcordoAladi")));
		
		/** Acordo Tarifário **/
			
			/** Código do Acordo Tarifário **/
			xml.addValueToElement(licencaImportacao, xml.put("CdTipoAcordoTar", this.element.getValueByAttribute(document, "html", "cdTipoAcordoTar")));
			
			/** Denominação do Acordo Tarifário **/
			xml.addValueToElement(licencaImportacao, xml.put("DmTipoAcordoTar", this.element.getValueByAttribute(document, "html", "dmTipoAcordoTar")));
		
		/** Fundamento Legal do Regime **/
			
			/** Código do Fundamento Legal do Regime. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdFundLegRegime", this.element.getValueByAttribute(document, "html", "cdFundLegRegime")));
			
			/** Descrição do código do fundamento legal do regime. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmFundLegRegime", this.element.getValueByAttribute(document, "html", "dmFundLegal")));
		
		/** Órgão financiador internacional **/
			
			/** Código do órgão financiador internacional. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdOrgaoFinInter", this.element.getValueByAttribute(document, "html", "cdOrgaoFinInter")));
			
			/** Denominação do código do órgão financiador internacional. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmOrgaoFinInter", this.element.getValueByAttribute(document, "html", "dmOrgaoFinInter")));
		
		/** Regime de drawback - Registro **/
			
			/** Código do regime de drawback. **/
			xml.addValueToElement(licencaImportacao, xml.put("InRegDrawback", this.element.getValueByAttribute(document, "html", "inRegDrawback")));
			
			/** Denominação da modalidade do regime de drawback - Registro. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmRegDrawback", StringEscapeUtils.unescapeHtml4(this.element.getValueByAttribute(document, "html", "dmModalidadeDrawback"))));
			
			/** Número do registro do regime de drawback. **/
			xml.addValueToElement(licencaImportacao, xml.put("NrRegDrawback", this.element.getValueByAttribute(document, "html", "numeroRegDrawback")));
			
			/** Número do ato concessório do regime de drawback. **/
			xml.addValueToElement(licencaImportacao, xml.put("NrAtoDrawback", this.element.getValueByAttribute(document, "html", "numeroAtoDrawback")));


		/** Fornecedor **/
			
			/** Nome do fornecedor. **/
			xml.addValueToElement(licencaImportacao, xml.put("NmFornEstr", StringEscapeUtils.unescapeHtml4(this.element.getValueByAttribute(document, "html", "nomeFornecEstr"))));

			/** Logradouro **/
			xml.addValueToElement(licencaImportacao, xml.put("EdLogrFornEstr", this.element.getValueByAttribute(document, "html", "edLogrFornecEstr")));
			
			/** Número **/
			xml.addValueToElement(licencaImportacao, xml.put("EdNrFornEstr", this.element.getValueByAttribute(document, "html", "edNumeroFornecEstr")));
			
			/** Complemento **/
			xml.addValueToElement(licencaImportacao, xml.put("EdComplFornEstr", this.element.getValueByAttribute(document, "html", "edComplFornecEstr")));
			
			/** Cidade **/
			xml.addValueToElement(licencaImportacao, xml.put("EdCidadFornEstr", this.element.getValueByAttribute(document, "html", "edCidadeFornecEstr")));
			
			/** Estado **/
			xml.addValueToElement(licencaImportacao, xml.put("EdEstadFornEstr", this.element.getValueByAttribute(document, "html", "edEstFornecEstr")));
		
		/** País de aquisição das mercadorias **/
			
			/** Código do país de aquisição da mercadoria. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdPaisAquisMerc", this.element.getValueByAttribute(document, "html", "cdPaisAquisMerc")));
			
			/** Denominação curta do país. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmPaisAquisMerc", this.element.getValueByAttribute(document, "html", "dmPaisAquisMerc")));
		
		/** Fabricante **/
						
			/** Nome do fabricante. **/
			xml.addValueToElement(licencaImportacao, xml.put("NmFabricanteMerc", this.element.getValueByAttribute(document, "html", "nomeFabricMerc")));
			
			/** Logradouro **/
			xml.addValueToElement(licencaImportacao, xml.put("EdLogrFabric", this.element.getValueByAttribute(document, "html", "edLogrFabric")));
			
			/** Número do Logradouro **/
			xml.addValueToElement(licencaImportacao, xml.put("EdNrFabric", this.element.getValueByAttribute(document, "html", "edNumeroFabric")));
			
			/** Complemento **/
			xml.addValueToElement(licencaImportacao, xml.put("EdComplFabric", this.element.getValueByAttribute(document, "html", "edComplFabric")));
			
			/** Cidade **/
			xml.addValueToElement(licencaImportacao, xml.put("EdCidadFabric", this.element.getValueByAttribute(document, "html", "edCidadeFabric")));
			
			/** Estado **/
			xml.addValueToElement(licencaImportacao, xml.put("EdEstadoFabric", this.element.getValueByAttribute(document, "html", "edEstadoFabric")));
		
		/** País de origem das mercadorias **/
			
			/** Código do país de origem da mercadoria. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdPaisOrigMerc", this.element.getValueByAttribute(document, "html", "cdPaisOrigemMerc")));
			
			/** Denominação curta do país. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmPaisOrigMerc", this.element.getValueByAttribute(document, "html", "dmPaisOrigemMerc")));
		
		/** Código da mercadoria **/
			
			/** Código, na NCM, da mercadoria. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdMercadoriaNcm", this.element.getValueByAttribute(document, "html", "cdSubItemNCM").replaceAll("\\.", "")));
		
		/** Condição de venda **/
			
			/** Código dos incoterms de venda. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdIncotermsVenda", this.element.getValueByAttribute(document, "html", "dmIncotermsVenda").split("-")[0]));
			
			/** Denominação dos incoterms de venda. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmIncotermsVenda", this.element.getValueByAttribute(document, "html", "dmIncotermsVenda").split("-")[1]));
		
		/** Moeda de negociação **/
			
			/** Código da moeda de negociação. **/
			xml.addValueToElement(licencaImportacao, xml.put("CdMoedaNegociada", this.element.getValueByAttribute(document, "html", "cdMoedaNegociada")));
			
			/** Denominação da moeda de negociação. **/
			xml.addValueToElement(licencaImportacao, xml.put("DmMoedaNegociada", this.element.getValueByAttribute(document, "html", "dmMoedaNegociada")));
		
		/** Número de identificação da comunicação de compra **/
		xml.addValueToElement(licencaImportacao, xml.put("NrComunicCompra", this.element.getValueByAttribute(document, "html", "numeroComunicCompra")));
		
		/** Quantidade da unidade estatística **/
		xml.addValueToElement(licencaImportacao, xml.put("QtUnEstatistica", util.formatValueToMdb(14, 5, this.element.getValueByAttribute(document, "html", "quantidadeUnidEstatistica"))));
		
		/** Código NALADI/SH da mercadoria **/
		xml.addValueToElement(licencaImportacao, xml.put("CdMercNaladiSh", this.element.getValueByAttribute(document, "html", "cdNaladiSh")));
		
		/** Valor total em moeda do local de embarque **/
		Elements elements = this.element.getElementsByAttribute(document, "label[id*=valorTotalLocalEmbarque]");
		/** Usa o último elemento, sem os 5 caracteres finais **/
		String VlMercMnegEMB = this.element.getValueByIndex(document, elements, (elements.size() - 1)).trim();
		xml.addValueToElement(licencaImportacao, xml.put("VlMercMnegEmb", util.formatValueToMdb(15, 2, VlMercMnegEMB.substring(0, VlMercMnegEMB.length() - 5)) ));
		
		/** Valor total em dolar do local de embarque **/
		xml.addValueToElement(licencaImportacao, xml.put("VlTotDolarEmb", EMPTY));
		
		/** Data de registro da operação de tratamento **/
		xml.addValueToElement(licencaImportacao, xml.put("DtRegOperTrat", this.element.getValueByAttribute(document, "html", "dtRegistro")));
		
		/** Código da situação da operação **/
		xml.addValueToElement(licencaImportacao, xml.put("CdSituacOpTrat", trSwSiscomexImpUtil.getCodeStatusLi(this.element.getValueByAttribute(document, "html", "dmSituacOpTrat")) ));
		
		/** Denominação da situação da operação **/
		xml.addValueToElement(licencaImportacao, xml.put("DmSituacOpTrat", this.element.getValueByAttribute(document, "html", "dmSituacOpTrat")));
		
		/** Data da situação da operação **/
		xml.addValueToElement(licencaImportacao, xml.put("DtSituacOpTrat", this.element.getValueByAttribute(document, "html", "dtSituacaoOpTrat")));
		
		/** Data de validade da operação **/
		xml.addValueToElement(licencaImportacao, xml.put("DtValidOpTrat", this.element.getValueByAttribute(document, "html", "dtValidOpTrat")));
		
		/** Número da LI substituída **/
		elements = this.element.getElementsByAttribute(document, "label[id*=numeroLISubstitutivo]");
		xml.addValueToElement(licencaImportacao, xml.put("NrLiSubstituido", this.element.getValueByIndex(document, elements, 0).replaceAll("/", "").replaceAll("-", "")));
		
		/** Número da LI substitutiva **/
		xml.addValueToElement(licencaImportacao, xml.put("NrLiSubstitutivo", this.element.getValueByIndex(document, elements, 1).replaceAll("/", "").replaceAll("-", "")));
		
		/** Código da responsabilidade pelo cancelamento da licença **/
		xml.addValueToElement(licencaImportacao, xml.put("CdCancelOpTrat", this.element.getValueByAttribute(document, "html", "cdCancelOpTrat")));
		
		/** Denominação da responsabilidade pelo cancelamento da licença **/
		xml.addValueToElement(licencaImportacao, xml.put("DmCancelOpTrat", this.element.getValueByAttribute(document, "html", "dmMotivoCancelOpTrat")));
		
		/** Data do cancelamento da licença **/
		xml.addValueToElement(licencaImportacao, xml.put("DtCancelOpTrat", this.element.getValueByAttribute(document, "html", "dtCancelOpTrat")));
		
		/** Número do CPF do responsável da anuência cancelada **/
		xml.addValueToElement(licencaImportacao, xml.put("NrCpfCancAnuenc", this.element.getValueByAttribute(document, "html", "numeroCPFCancelAnuenc")));
		
		/** Agência SECEX **/
		xml.addValueToElement(licencaImportacao, xml.put("CdAgenciaSecex", this.element.getValueByAttribute(document, "html", "cdAgenciaSecex")));
		
		/** Número de identificação do usuário **/
		xml.addValueToElement(licencaImportacao, xml.put("NrIdentUsuario", EMPTY));
		
		/** Código de autorização para transmissão (autorização transferida) S/N **/
		xml.addValueToElement(licencaImportacao, xml.put("CdAutorizTransm", EMPTY));
		
		/** Número da LI prevista **/
		xml.addValueToElement(licencaImportacao, xml.put("NrOperTratProt", EMPTY));
		
		/** Campos sem correspondência na página, enviados em branco **/
		xml.addValueToElement(licencaImportacao, xml.put("CdOrigemLI", EMPTY));
		
		xml.addValueToElement(licencaImportacao, xml.put("CdTipoImportador", EMPTY));
		
		xml.addValueToElement(licencaImportacao, xml.put("CdAusenciaFabric", EMPTY));
		
		xml.addValueToElement(licencaImportacao, xml.put("CdMercNaladiNcc", EMPTY));
		
		xml.addValueToElement(licencaImportacao, xml.put("InRestDataEmbLi", EMPTY));
		
		xml.addValueToElement(licencaImportacao, xml.put("InMaterialUsado", EMPTY));
		
		xml.addValueToElement(licencaImportacao, xml.put("InBemEncomenda", EMPTY));
		
		xml.addValueToElement(licencaImportacao, xml.put("DtAtuOperMicro", EMPTY));
		
		xml.addValueToElement(licencaImportacao, xml.put("InSalvoDiag", EMPTY));
		
		xml.addValueToElement(licencaImportacao, xml.put("InSelecaoDiag", EMPTY));
		
		xml.addValueToElement(licencaImportacao, xml.put("DtRestEmb", EMPTY));
		
		/** Número do CPF do responsável legal pelas informações da LI. **/
		xml.addValueToElement(licencaImportacao, xml.put("NrCpfReprLegal", EMPTY));
		
		/** Detalhe mercado com tratamento (atenção tags também são 15 mas 4 tags referem ao cabeçalho **/
			
				/** Contabiliza os produtos encontrados **/
				elements = this.element.getElementsByAttribute(document, "label[id*=valorUnidCondVenda]");
				if(!elements.isEmpty()) {
					int index = 0;
					for(Element e : elements) {
						Elements elementsTemp = null;
						
						org.w3c.dom.Element detalheMercComTratamento = xml.put(licencaImportacao, "DetalheMercComTratamento");
							
							/** Nome da unidade de medida comercializada. **/
							String nmUnMedidComer = this.element.getValueByIndex(document, this.element.getElementsByAttribute(document, "label[id*=nmUnMedidComer]"), index);
							
							/** Quantidade da unidade de medida comercializada. **/
							String qtMercUnComerc = util.formatValueToMdb(14, 5, this.element.getValueByIndex(document, this.element.getElementsByAttribute(document, "label[id*=quantidadeMercUnComerc]"), index));
							
							/** Valor unitário, em moeda, na condição de venda. ***/
							String vlUnidCondVenda = util.formatValueToMdb(20, 7, this.element.getValueByIndex(document, this.element.getElementsByAttribute(document, "label[id*=valorUnidCondVenda]"), index) );
							
							/** Descrição do produto. **/
							String txDescDetMerc = StringEscapeUtils.unescapeHtml4(this.element.getValueByIndex(document, this.element.getElementsByAttribute(document, "label[id*=txDescDetalhadoMerc]"), index));
							
							/** Quantidade do produto no regime drawback. **/
							String qtProdDrawback = util.formatValueToMdb(14, 5, this.element.getValueByIndex(document, this.element.getElementsByAttribute(document, "label[id*=quantidadeMedidaEstatistica]"), index));
							
							/** Valor total do produto no regime drawback. **/
							String vlProdDrawback = this.element.getValueByIndex(document, this.element.getElementsByAttribute(document, "label[id*=valorTotalLocalEmbarque]"), index).trim();
							vlProdDrawback = util.formatValueToMdb(15, 2, vlProdDrawback.substring(0, vlProdDrawback.length() - 5));
							
							
							/** 
							 * Número do item do ato concessório do regime drawback.
							*/
							String nrItemDrawback = this.element.getValueByIndex(document, this.element.getElementsByAttribute(document, "label[id*=itemACDrawbackSuspensao]"), index);
							
							
							/** Número previo da licença **/
							String nrOperTratPrev = this.element.getValueByAttribute(document, "value", "numeroLI").replaceAll("/", "").replaceAll("-", "");
							
							/** Código do produto **/
							String cdProduto = EMPTY;
							
							/** Peso líquido unitário. **/
							String qtPesoLiqMerc = util.formatValueToMdb(15, 5, this.element.getValueByIndex(document, this.element.getElementsByAttribute(document, "label[id*=pesoLiquidoUnitario]"), index));
							
							/** Quantidade da unidade estatística. **/
							String qtMedEstat = util.formatValueToMdb(14, 5, this.element.getValueByIndex(document, this.element.getElementsByAttribute(document, "label[id*=quantidadeMedidaEstatistica]"), index));
							
							/** Valor total em moeda do local de embarque. **/
							String vlTotLocEmb = this.element.getValueByIndex(document, this.element.getElementsByAttribute(document, "label[id*=valorTotalLocalEmbarque]"), index).trim();
							vlTotLocEmb = util.formatValueToMdb(20, 7, vlTotLocEmb.substring(0, vlTotLocEmb.length() - 5));
							
							/** Número seqüêncial do produto. ex( 01, .. , 10, 11, .. ) **/
							int addZero = (index + 1) < 10 ? 0 : 1;
							String nrSeqProduto = EMPTY;
							if(addZero == 0) {
								nrSeqProduto = "0" + (index + 1);
							} else {
								nrSeqProduto = String.valueOf((index + 1)); 
							}
							
							xml.addValueToElement(detalheMercComTratamento, xml.put("NrTratImpMicro", nrTratImpMicro));
							xml.addValueToElement(detalheMercComTratamento, xml.put("NrSeqProduto", nrSeqProduto));
							xml.addValueToElement(detalheMercComTratamento, xml.put("CdProduto", cdProduto));
							xml.addValueToElement(detalheMercComTratamento, xml.put("QtMercUnComerc", qtMercUnComerc));
							xml.addValueToElement(detalheMercComTratamento, xml.put("NmUnMedidComer", nmUnMedidComer));
							xml.addValueToElement(detalheMercComTratamento, xml.put("VlUnidCondVenda", vlUnidCondVenda));
							xml.addValueToElement(detalheMercComTratamento, xml.put("TxDescDetMerc", txDescDetMerc));
							xml.addValueToElement(detalheMercComTratamento, xml.put("QtProdDrawback", qtProdDrawback));
							xml.addValueToElement(detalheMercComTratamento, xml.put("VlProdDrawback", vlProdDrawback));
							xml.addValueToElement(detalheMercComTratamento, xml.put("NrItemDrawback", nrItemDrawback));
							xml.addValueToElement(detalheMercComTratamento, xml.put("NrOperTratPrev", nrOperTratPrev));
							xml.addValueToElement(detalheMercComTratamento, xml.put("NrImportador", nrImportador));
							xml.addValueToElement(detalheMercComTratamento, xml.put("QtPesoLiqMerc", qtPesoLiqMerc));
							xml.addValueToElement(detalheMercComTratamento, xml.put("QtMedEstat", qtMedEstat));
							xml.addValueToElement(detalheMercComTratamento, xml.put("VlTotLocEmb", vlTotLocEmb));
							
						index++;
					}
				}
		
			
		
		return xml;
	}

}

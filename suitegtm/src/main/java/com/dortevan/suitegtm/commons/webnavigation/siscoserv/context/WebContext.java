/*
 * Mutable state holder shared by the actions of one navigation run: each field is a plain private
 * value with a getter and a setter, and no method validates, copies or derives anything. The
 * constructor hands the application parameters to AbstractWebNavigationContext. Every other field
 * starts at its Java default (null, false or 0) until some caller sets it, so readers must
 * tolerate those defaults.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.context;

import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.model.Enquadramento;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.AbstractAction;

import java.io.BufferedWriter;
import java.util.List;
import java.util.Map;

import org.ini4j.Profile;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

public class WebContext extends AbstractWebNavigationContext {

	/**
	 * Three separate HTML folder paths are kept; this class never combines them or checks that
	 * they exist.
	 */
	private String localHtmlFolderPath;
	private String globalHtmlFolderPath;
	private String universalHtmlFolderPath;
	
	private boolean usaHtmlLog;
	private String ambiente;
	private String urlSiscoserv;
	private String versaoDaAplicacao;
	/**
	 * The context only stores the writer reference; opening, flushing and closing are left to
	 * whoever sets or uses it.
	 */
	private BufferedWriter bwArquivoRetorno;
	private String versaoSiscoserv;
	private String numeroPagina;
	/**
	 * Collections and INI objects are stored and returned by reference, so changes made through a
	 * getter are seen by every holder of this context.
	 */
	private Map<String,String> mapaDeIdDeFatura;
	private String numeroTermoAditivo;
	private String rcEnquadramentoAExcluir;
	private String idSiteSiscoserv;
	private List<Enquadramento> listaEnquadramentos;
	private boolean haEnquadramento;
	private boolean haREouDI;
	/**
	 * A single ini4j section, set and read independently of iniConfig and iniUrls; nothing here
	 * ties it to either.
	 */
	private Profile.Section sectionALer;
	/**
	 * These counters start at 0 and change only through their setters; no method here increments
	 * or bounds them.
	 */
	private int numero_di_re;
	private int numero_registro;
	private int numero_enq;
	private int numero_nbs;
	private Wini iniConfig;
	private Wini iniUrls;
	/**
	 * A list of Wini objects held next to the single wini_cs_web below; the class does not keep
	 * the two in step.
	 */
	private List<Wini> listaWiniCsWeb;
	private String classeEmExecucao;
	
	/**
	 * Plain ints, 0 until set; no range is enforced.
	 */
	private int tam_fatura;
	private int tam_processo;
	private String operacao;
	private String registro;

	
	private String identificador_tipo;
	private Wini wini_cs_web;
	
	private String nome_arquivo_lote;
	/**
	 * Defaults to false; only setLoginDone changes it, and nothing in this class resets it.
	 */
	private boolean isLoginDone;
	private String method;
	/**
	 * The jsoup Document last set; it is null before the first set, and each set replaces the
	 * previous reference.
	 */
	private Document document;
	
	/**
	 * The list of AbstractAction objects is held as given and stays null until setActions is
	 * called.
	 */
	private List<AbstractAction> actions;
	
	/**
	 * Parameters go straight to the superclass; this class adds no checks on them.
	 */
	public WebContext(final String... applicationParameters) {
		super(applicationParameters);
	}
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public boolean isLoginDone() {
		return isLoginDone;
	}

	public void setLoginDone(boolean isLoginDone) {
		this.isLoginDone = isLoginDone;
	}

	public List<AbstractAction> getActions() {
		return actions;
	}

	public void setActions(List<AbstractAction> actions) {
		this.actions = actions;
	}

	public Document getDocument() {
		return document;
	}


	public void setDocument(Document document) {
		this.document = document;
	}

	public String getIdentificador_tipo() {
		return identificador_tipo;
	}

	public void setIdentificador_tipo(String identificador_tipo) {
		this.identificador_tipo = identificador_tipo;
	}

	public String getNome_arquivo_lote() {
		return nome_arquivo_lote;
	}

	/**
	 * The parameter is named nome_sufixo_acao but is stored into nome_arquivo_lote, which
	 * getNome_arquivo_lote returns.
	 */
	public void setNome_arquivo_lote(String nome_sufixo_acao) {
		this.nome_arquivo_lote = nome_sufixo_acao;
	}

	public int getNumero_nbs() {
		return numero_nbs;
	}

	public void setNumero_nbs(int numero_nbs) {
		this.numero_nbs = numero_nbs;
	}

	public int getNumero_enq() {
		return numero_enq;
	}

	public void setNumero_enq(int numero_enq) {
		this.numero_enq = numero_enq;
	}

	public int getNumero_registro() {
		return numero_registro;
	}

	public void setNumero_registro(int numero_registro) {
		this.numero_registro = numero_registro;
	}

	public int getNumero_di_re() {
		return numero_di_re;
	}

	public void setNumero_di_re(int numero_di_re) {
		this.numero_di_re = numero_di_re;
	}

	public Profile.Section getSectionALer() {
		return sectionALer;
	}

	public void setSectionALer(Profile.Section sectionALer) {
		this.sectionALer = sectionALer;
	}

	public String getIdSiteSiscoserv() {
		return idSiteSiscoserv;
	}

	public void setIdSiteSiscoserv(String idSiteSiscoserv) {
		this.idSiteSiscoserv = idSiteSiscoserv;
	}

	public String getRcEnquadramentoAExcluir() {
		return rcEnquadramentoAExcluir;
	}

	public void setRcEnquadramentoAExcluir(String rcEnquadramentoAExcluir) {
		this.rcEnquadramentoAExcluir = rcEnquadramentoAExcluir;
	}

	public String getNumeroTermoAditivo() {
		return numeroTermoAditivo;
	}

	public void setNumeroTermoAditivo(String numeroTermoAditivo) {
		this.numeroTermoAditivo = numeroTermoAditivo;
	}

	public Map<String, String> getMapaDeIdDeFatura() {
		return mapaDeIdDeFatura;
	}

	public void setMapaDeIdDeFatura(Map<String, String> mapaDeIdDeFatura) {
		this.mapaDeIdDeFatura = mapaDeIdDeFatura;
	}

	public List<Enquadramento> getListaEnquadramentos() {
		return listaEnquadramentos;
	}

	public void setListaEnquadramentos(List<Enquadramento> listaEnquadramentos) {
		this.listaEnquadramentos = listaEnquadramentos;
	}

	public String getVersaoSiscoserv() {
		return versaoSiscoserv;
	}

	public void setVersaoSiscoserv(String versaoSiscoserv) {
		this.versaoSiscoserv = versaoSiscoserv;
	}

	public String getNumeroPagina() {
		return numeroPagina;
	}

	public void setNumeroPagina(String numeroPagina) {
		this.numeroPagina = numeroPagina;
	}

	public String getClasseEmExecucao() {
		return classeEmExecucao;
	}

	public void setClasseEmExecucao(String classeEmExecucao) {
		this.classeEmExecucao = classeEmExecucao;
	}

	public Wini getIniConfig() {
		return iniConfig;
	}

	public void setIniConfig(Wini iniConfig) {
		this.iniConfig = iniConfig;
	}

	public Wini getIniUrls() {
		return iniUrls;
	}

	public void setIniUrls(Wini iniUrls) {
		this.iniUrls = iniUrls;
	}

	/**
	 * Boolean read with a get prefix, as getHaREouDI is; both return false until set.
	 */
	public boolean getHaEnquadramento() {
		return haEnquadramento;
	}

	public void setHaEnquadramento(boolean haEnquadramento) {
		this.haEnquadramento = haEnquadramento;
	}

	public String getOperacao() {
		return operacao;
	}

	public void setOperacao(String operacao) {
		this.operacao = operacao;
	}

	public String getRegistro() {
		return registro;
	}

	public void setRegistro(String registro) {
		this.registro = registro;
	}

	public int getTam_fatura() {
		return tam_fatura;
	}

	public void setTam_fatura(int tam_fatura) {
		this.tam_fatura = tam_fatura;
	}

	public int getTam_processo() {
		return tam_processo;
	}

	public void setTam_processo(int tam_processo) {
		this.tam_processo = tam_processo;
	}

	public Wini getWini_cs_web() {
		return wini_cs_web;
	}

	public void setWini_cs_web(Wini wini_cs_web) {
		this.wini_cs_web = wini_cs_web;
	}

	public List<Wini> getListaWiniCsWeb() {
		return listaWiniCsWeb;
	}

	public void setListaWiniCsWeb(List<Wini> listaWiniCsWeb) {
		this.listaWiniCsWeb = listaWiniCsWeb;
	}

	public boolean getHaREouDI() {
		return haREouDI;
	}

	public void setHaREouDI(boolean haREouDI) {
		this.haREouDI = haREouDI;
	}

	public BufferedWriter getBwArquivoRetorno() {
		return bwArquivoRetorno;
	}

	public void setBwArquivoRetorno(BufferedWriter bwArquivoRetorno) {
		this.bwArquivoRetorno = bwArquivoRetorno;
	}

	public String getVersaoDaAplicacao() {
		return versaoDaAplicacao;
	}

	public void setVersaoDaAplicacao(String versaoDaAplicacao) {
		this.versaoDaAplicacao = versaoDaAplicacao;
	}

	public String getAmbiente() {
		return ambiente;
	}

	public void setAmbiente(String ambiente) {
		this.ambiente = ambiente;
	}

	public String getUrlSiscoserv() {
		return urlSiscoserv;
	}

	public void setUrlSiscoserv(String urlSiscoserv) {
		this.urlSiscoserv = urlSiscoserv;
	}

	/**
	 * Only a stored flag; this class does not consult it before handing out any HTML folder path.
	 */
	public boolean isUsaHtmlLog() {
		return usaHtmlLog;
	}

	public void setUsaHtmlLog(boolean usaHtmlLog) {
		this.usaHtmlLog = usaHtmlLog;
	}

	public String getLocalHtmlFolderPath() {
		return localHtmlFolderPath;
	}

	public void setLocalHtmlFolderPath(String localHtmlFolderPath) {
		this.localHtmlFolderPath = localHtmlFolderPath;
	}

	public String getGlobalHtmlFolderPath() {
		return globalHtmlFolderPath;
	}

	public void setGlobalHtmlFolderPath(String globalHtmlFolderPath) {
		this.globalHtmlFolderPath = globalHtmlFolderPath;
	}

	public String getUniversalHtmlFolderPath() {
		return universalHtmlFolderPath;
	}

	public void setUniversalHtmlFolderPath(String universalHtmlFolderPath) {
		this.universalHtmlFolderPath = universalHtmlFolderPath;
	}

}

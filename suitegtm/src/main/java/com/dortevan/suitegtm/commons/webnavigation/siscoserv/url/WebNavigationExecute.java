/*
 * Gathers string constants for execution settings: three INI file names, uppercase names such as
 * CONEXAO, MODULO and ARQUIVO, lowercase entry keys, and a few fixed values. The class has no
 * methods; callers combine these strings themselves.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.url;

public class WebNavigationExecute {
	
	public static final String WEB_NAVIGATION_EXECUTE_INI = "WebNavigationExecute.ini";
	public static final String RAS_CS_WEB_INI = "ras_cs_web.ini";
	public static final String RVS_CS_WEB_INI = "rvs_cs_web.ini";
	public static final String CONEXAO = "CONEXAO";
	public static final String PAG_LOGIN = "pag_login";
	public static final String PAG_REC_INC = "pag_rec_inc";
	public static final String MODULO = "MODULO";
	/**
	 * Both module names hold identical text, so the RAS and RVS values compare equal.
	 */
	public static final String NOME_MOD_RAS = "Easy Siscoserv";
	public static final String NOME_MOD_RVS = "Easy Siscoserv";
	/**
	 * A one-letter value rather than a key name, unlike most constants here.
	 */
	public static final String CONF_AUTOM = "S";
	public static final String ARQUIVO = "ARQUIVO";
	/**
	 * These ras_cs_ keys share their prefix with the ras_cs_web.ini file name above.
	 */
	public static final String RAS_CS_CAD = "ras_cs_cad";
	public static final String RAS_CS_RET = "ras_cs_ret";
	public static final String RAS_CS_ADT_CAD = "ras_cs_adt_cad";
	public static final String RAS_CS_ADT_RET = "ras_cs_adt_ret";
	public static final String RAS_CS_FAT_CAD = "ras_cs_fat_cad";
	public static final String RAS_CS_FAT_CAN = "ras_cs_fat_can";
	public static final String RAS_RETORNO = "ras_retorno";
	
}

/*
 * Checks the HTTP status of a Siscomex response. The constructor stores the code, context and
 * error flag in static fields, and valida reads them. A constructor call must therefore come
 * before valida, and each new instance replaces these values for every caller.
 */
package com.dortevan.suitegtm.importit.siscomexweb.util;

import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiscomexWebGetPost {
	
	private static Logger logger = null;
	static SiscomexWebContext Context;
	static int v_n_codigoPagina;
	
	static String flagIni;

	public SiscomexWebGetPost(int CodigoDaPagina, SiscomexWebContext navigationContext,String FlagIni){
		v_n_codigoPagina = CodigoDaPagina;
		Context = navigationContext;
		flagIni = FlagIni;
	}
	
	// Flags the run as failed when the site answered 401 (too many accesses)
	public static int valida() {
		// The logger is named after the current thread.
		logger = LogManager.getLogger(Thread.currentThread().getName());		

	    logger.info("[TR2021] - Tag INI onde colocar\ufffd o erro: " + flagIni);
	    
	    SiscomexWebUtil util = null;
	    
	    if (!StringUtils.isEmpty(flagIni))
	    	util = SiscomexWebUtil.getInstance(Context, false, flagIni);
		
		System.out.println(v_n_codigoPagina);
		
		logger.info("[TR2021] - CODIGO DA RESPOSTA DO SITE: " + v_n_codigoPagina);
		
		// Only status 401 counts as a failure: it sets WebSolution.b_erro and returns -1, while
		// any other code returns 0.
		if (v_n_codigoPagina == 401){
			
    		// The error message is only added when a flag was given, since util stays null
    		// otherwise.
    		if (!StringUtils.isEmpty(flagIni))
    			util.addError("Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
    		logger.error("[TR2021] - Ocorreu um ERRO - too many access");
    		logger.error("[TR2021] - Vai interromper este procedimento");
    		logger.error("==========================================================");
    	        
    	    WebSolution.b_erro = true;

			return -1;
		}
		return 0;
	}

}

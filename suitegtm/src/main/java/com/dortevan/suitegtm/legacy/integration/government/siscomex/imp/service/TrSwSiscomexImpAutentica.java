package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.service;

import com.dortevan.suitegtm.legacy.crawler.TrSwCrawler;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.core.TrSwSiscomexImpContentError;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseAutentica;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds whether the last certificate authentication on this instance succeeded; starts false.
 */
public class TrSwSiscomexImpAutentica {

	private boolean autenticado = false;
	private static Logger logger = LogManager.getLogger(TrSwSiscomexImpAutentica.class);
	
	/**
	 * Método para efetuar a autenticação via certificado digital no sistema SISCOMEX
	 * 
	 * @param crawler Crawler utilizado na autenticação
	 * @return Resposta da requisição web de autenticação
	 * @throws TrSwSiscomexImpContentError Exceção gerada em caso de falha na autenticação
	 */
	public TrSwCommonsWebResponse autenticarCertificado(TrSwCrawler crawler) throws TrSwSiscomexImpContentError {
		logger.debug("Iniciando autenticação via certificado digital");
		
		TrSwCommonsWebResponse trSwCommonsWebResponse = null;
		
		// The flag turns true only if the crawler run returns without throwing. Any failure resets
		// it to false, so a failed retry clears an earlier success before the error is wrapped and
		// rethrown.
		try {
			trSwCommonsWebResponse = crawler.run("autenticar-certificado", new TrSwSiscomexImpResponseAutentica());
			setAutenticado(true);
			return trSwCommonsWebResponse;
		} catch (Exception e) {
			setAutenticado(false);
			throw new TrSwSiscomexImpContentError(e);
		}		
	}

	public boolean isAutenticado() {
		return autenticado;
	}

	public void setAutenticado(boolean autenticado) {
		this.autenticado = autenticado;
	}
	
}

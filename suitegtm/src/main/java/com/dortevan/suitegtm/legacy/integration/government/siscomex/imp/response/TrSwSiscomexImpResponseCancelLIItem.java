/*
 * Holds one licence's cancellation outcome as three strings (a status, a number and a message),
 * and is stored in either list of TrSwSiscomexImpResponseCancelLI.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.NONE)
public class TrSwSiscomexImpResponseCancelLIItem extends TrSwCommonsWebResponseStructured{

	private String statusLi;
	private String numberLi;
	/**
	 * Free text set by the caller; it is not part of toString.
	 */
	private String mensagem;

	/**
	 * Prints only the licence number, giving null if it was never set.
	 */
	public String toString(){
		return this.numberLi;
	}

	public String getStatusLi() {
		return statusLi;
	}

	public void setStatusLi(String statusLi) {
		this.statusLi= statusLi;
	}

	public String getNumberLi() {
		return numberLi;
	}

	public void setNumberLi(String numberLi) {
		this.numberLi = numberLi;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}
	
}

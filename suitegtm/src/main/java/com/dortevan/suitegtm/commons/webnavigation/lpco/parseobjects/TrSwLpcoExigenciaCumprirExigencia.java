/*
 * One list entry of TrSwLpcoExigenciaCumprir: the idExigencia it answers and the justificativa
 * text, both taken as strings without checks.
 */
package com.dortevan.suitegtm.commons.webnavigation.lpco.parseobjects;

public class TrSwLpcoExigenciaCumprirExigencia {

	private String idExigencia;
	private String justificativa;

	public String getIdExigencia() {
		return idExigencia;
	}

	public void setIdExigencia(String idExigencia) {
		this.idExigencia = idExigencia;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}

}

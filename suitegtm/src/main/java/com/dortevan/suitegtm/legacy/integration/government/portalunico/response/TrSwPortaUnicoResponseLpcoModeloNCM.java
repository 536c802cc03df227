/*
 * JSON response linking a modelo string to an ncm string, with the same campo pair list used by
 * the model response. toString returns the ncm alone, and the list stays null until setCampos is
 * called.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import java.util.List;

@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.JSON)
public class TrSwPortaUnicoResponseLpcoModeloNCM extends TrSwCommonsWebResponseStructured {

	private String modelo;
	private String ncm;
	private List<TrSwPortaUnicoResponseLpcoCampo> campos;

	@Override
	public String toString() {
		return ncm;
	}

	public String getModelo() {
		return modelo;
	}

	public void setModelo(String modelo) {
		this.modelo = modelo;
	}

	public String getNcm() {
		return ncm;
	}

	public void setNcm(String ncm) {
		this.ncm = ncm;
	}

	public List<TrSwPortaUnicoResponseLpcoCampo> getCampos() {
		return campos;
	}

	public void setCampos(List<TrSwPortaUnicoResponseLpcoCampo> campos) {
		this.campos = campos;
	}

}

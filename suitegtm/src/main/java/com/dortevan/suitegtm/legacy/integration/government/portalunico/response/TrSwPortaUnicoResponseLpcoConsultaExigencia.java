/*
 * JSON response bound to the root element "consultaExigenciaLpco", collecting exigencia items.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "consultaExigenciaLpco")
@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.JSON)
public class TrSwPortaUnicoResponseLpcoConsultaExigencia extends TrSwCommonsWebResponseStructured {

	/**
	 * Starts as an empty list so that addLista works without a prior setLista. Passing null to
	 * setLista makes later addLista calls throw NullPointerException.
	 */
	private List<TrSwPortaUnicoResponseCumprirExigencia> lista = new ArrayList<TrSwPortaUnicoResponseCumprirExigencia>();

	/**
	 * Always null; read the items through getLista instead.
	 */
	@Override
	public String toString() {
		return null;
	}

	public void addLista(TrSwPortaUnicoResponseCumprirExigencia exigencia) {
		lista.add(exigencia);
	}

	public List<TrSwPortaUnicoResponseCumprirExigencia> getLista() {
		return lista;
	}

	public void setLista(List<TrSwPortaUnicoResponseCumprirExigencia> lista) {
		this.lista = lista;
	}

}

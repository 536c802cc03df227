/*
 * JSON response holding a list of LPCO models. Unlike the exigencia response, the list starts null
 * and has no add method, so only setLista fills it. toString always returns null.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import java.util.List;

@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.JSON)
public class TrSwPortaUnicoResponseLpcoConsultaModeloLista extends TrSwCommonsWebResponseStructured {

	private List<TrSwPortaUnicoResponseLpcoModelo> lista;

	@Override
	public String toString() {
		return null;
	}

	public List<TrSwPortaUnicoResponseLpcoModelo> getLista() {
		return lista;
	}

	public void setLista(List<TrSwPortaUnicoResponseLpcoModelo> lista) {
		this.lista = lista;
	}

}

/*
 * JSON response bound to the root element "consultaPedidoLpco". Its list of request entries stays
 * null until setLista is called, and toString always returns null, so the entries are reachable
 * only through getLista.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "consultaPedidoLpco")
@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.JSON)
public class TrSwPortaUnicoResponseLpcoConsultaPedido extends TrSwCommonsWebResponseStructured {

	private List<TrSwPortaUnicoResponseLpcoConsultaPedidoLista> lista;

	@Override
	public String toString() {
		return null;
	}

	public List<TrSwPortaUnicoResponseLpcoConsultaPedidoLista> getLista() {
		return lista;
	}

	public void setLista(List<TrSwPortaUnicoResponseLpcoConsultaPedidoLista> lista) {
		this.lista = lista;
	}

}

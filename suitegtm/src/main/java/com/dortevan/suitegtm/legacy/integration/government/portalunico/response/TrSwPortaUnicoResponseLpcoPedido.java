/*
 * JSON response bound to the root element "pedidoLpco", with numero and situacao strings. toString
 * returns numero only, so situacao is left out and an unset number prints as null.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pedidoLpco")
@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.JSON)
public class TrSwPortaUnicoResponseLpcoPedido extends TrSwCommonsWebResponseStructured {

	private String numero;
	private String situacao;

	@Override
	public String toString() {
		return numero;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

}

/*
 * Entry of four plain strings. It has no structure annotation and does not extend the structured
 * response base, so it appears only as an element of the pedido query list. dataRegistro is kept
 * as text and never parsed here.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

public class TrSwPortaUnicoResponseLpcoConsultaPedidoLista {

	private String numero;
	private String codigoModelo;
	private String situacao;
	private String dataRegistro;

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getCodigoModelo() {
		return codigoModelo;
	}

	public void setCodigoModelo(String codigoModelo) {
		this.codigoModelo = codigoModelo;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public String getDataRegistro() {
		return dataRegistro;
	}

	public void setDataRegistro(String dataRegistro) {
		this.dataRegistro = dataRegistro;
	}

}

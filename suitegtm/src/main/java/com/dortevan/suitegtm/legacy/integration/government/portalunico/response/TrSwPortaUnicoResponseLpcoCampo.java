/*
 * Plain pair of codigo and nome strings. It is the element type of the campos lists in the model
 * and NCM-model responses.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

public class TrSwPortaUnicoResponseLpcoCampo {

	private String codigo;
	private String nome;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

}

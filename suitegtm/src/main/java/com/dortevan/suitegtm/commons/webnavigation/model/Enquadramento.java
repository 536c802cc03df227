package com.dortevan.suitegtm.commons.webnavigation.model;

/**
 * Enquadramento de um serviço no Siscoserv: valor da opção, indicador de RC (S/N) e descrição.
 */
public class Enquadramento {

	private String valor;
	private String inRc;
	private String descricao;

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public String getInRc() {
		return inRc;
	}

	public void setInRc(String inRc) {
		this.inRc = inRc;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

}

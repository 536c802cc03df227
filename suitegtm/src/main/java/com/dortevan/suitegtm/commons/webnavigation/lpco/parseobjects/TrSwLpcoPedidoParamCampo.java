/*
 * One form field of an LPCO pedido, a codigo with its valor, held in TrSwLpcoPedidoParam's
 * camposFormulario list.
 */
package com.dortevan.suitegtm.commons.webnavigation.lpco.parseobjects;

public class TrSwLpcoPedidoParamCampo {

	private String codigo;
	private String valor;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

}

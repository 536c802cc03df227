package com.dortevan.suitegtm.commons.webnavigation.lpco.parseobjects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML do pedido de LPCO gerado pelo ERP; os nomes das propriedades sao as chaves do JSON enviado ao portal unico.
 */
@XmlRootElement(name = "pedidoLpco")
public class TrSwLpcoPedidoParam {

	private String codigoModelo;
	private List<TrSwLpcoPedidoParamCampo> camposFormulario;
	private List<String> listaNcm;

	public String getCodigoModelo() {
		return codigoModelo;
	}

	public void setCodigoModelo(String codigoModelo) {
		this.codigoModelo = codigoModelo;
	}

	public List<TrSwLpcoPedidoParamCampo> getCamposFormulario() {
		return camposFormulario;
	}

	public void setCamposFormulario(List<TrSwLpcoPedidoParamCampo> camposFormulario) {
		this.camposFormulario = camposFormulario;
	}

	public List<String> getListaNcm() {
		return listaNcm;
	}

	public void setListaNcm(List<String> listaNcm) {
		this.listaNcm = listaNcm;
	}

}

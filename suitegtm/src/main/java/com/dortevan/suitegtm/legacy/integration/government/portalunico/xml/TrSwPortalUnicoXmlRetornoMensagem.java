/*
 * Plain codigo and descricao pair with no behaviour. Both start null and change only through the
 * setters.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.xml;

public class TrSwPortalUnicoXmlRetornoMensagem {

	private String codigo;
	private String descricao;
	
	public String getCodigo() {
		return codigo;
	}
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
}

/*
 * JSON-structured LPCO model with codigo, descricao, orgao and a list of campo pairs that stays
 * null until set. It extends the structured response base and is also the element type of the
 * model list response, so the same shape serves a single model and a listed one.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import java.util.List;

@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.JSON)
public class TrSwPortaUnicoResponseLpcoModelo extends TrSwCommonsWebResponseStructured {

	private String codigo;
	private String descricao;
	private String orgao;
	private List<TrSwPortaUnicoResponseLpcoCampo> campos;

	/**
	 * Only codigo is returned, so an unset code prints as null.
	 */
	@Override
	public String toString() {
		return codigo;
	}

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

	public String getOrgao() {
		return orgao;
	}

	public void setOrgao(String orgao) {
		this.orgao = orgao;
	}

	public List<TrSwPortaUnicoResponseLpcoCampo> getCampos() {
		return campos;
	}

	public void setCampos(List<TrSwPortaUnicoResponseLpcoCampo> campos) {
		this.campos = campos;
	}

}

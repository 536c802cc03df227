/*
 * Holds a clearance situation as four strings set and read through plain accessors; toString shows
 * three of them and leaves out urf.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.NONE)
public class TrSwSiscomexImpResponseDesembaraco extends TrSwCommonsWebResponseStructured{

	private String descricaoSituacao;
	private String statusSituacao;
	private String situacaoData;
	private String urf;

	/**
	 * Joins the parts with no separator between pairs, so status "A", description "B" and date "C"
	 * give "statusSituacao = AdescricaoSituacao =BsituacaoData = C"; unset fields appear as the
	 * text null.
	 */
	public String toString(){
		return "statusSituacao = " +statusSituacao+"descricaoSituacao ="+descricaoSituacao+"situacaoData = "+ situacaoData;
	}

	public String getDescricaoSituacao() {
		return descricaoSituacao;
	}

	public void setDescricaoSituacao(String descricaoSituacao) {
		this.descricaoSituacao = descricaoSituacao;
	}

	public String getStatusSituacao() {
		return statusSituacao;
	}

	public void setStatusSituacao(String statusSituacao) {
		this.statusSituacao = statusSituacao;
	}

	public String getSituacaoData() {
		return situacaoData;
	}

	public void setSituacaoData(String situacaoData) {
		this.situacaoData = situacaoData;
	}

	public String getUrf() {
		return urf;
	}

	/**
	 * Only read back through getUrf; no other method here uses it.
	 */
	public void setUrf(String urf) {
		this.urf = urf;
	}
	
}

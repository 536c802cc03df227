/*
 * JSON response holding id, descricao and justificativa strings plus a nested
 * TrSwPortaUnicoResponseLpcoSituacao. The same class is the element type of the list in
 * TrSwPortaUnicoResponseLpcoConsultaExigencia, so one exigencia has the same shape whether it
 * comes alone or in that list.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.JSON)
public class TrSwPortaUnicoResponseCumprirExigencia extends TrSwCommonsWebResponseStructured {

	private String id;
	private String descricao;
	private String justificativa;
	private TrSwPortaUnicoResponseLpcoSituacao situacao;

	/**
	 * The string form is only descricao; id and justificativa are left out.
	 */
	@Override
	public String toString() {
		return descricao;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}

	public TrSwPortaUnicoResponseLpcoSituacao getSituacao() {
		return situacao;
	}

	public void setSituacao(TrSwPortaUnicoResponseLpcoSituacao situacao) {
		this.situacao = situacao;
	}

}

/*
 * XML response bound to the root element "retorno". It carries an operacao and a mensagens object,
 * and either stays null when the parsed XML has no matching element.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.xml.TrSwPortalUnicoXmlRetornoMensagens;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.xml.TrSwPortalUnicoXmlRetornoOperacao;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Retorno dos envios de XML ao CCT: mensagens da operacao (sucesso) ou mensagens de erro.
 */
@XmlRootElement(name = "retorno")
@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.XML)
public class TrSwPortaUnicoResponseEnvio extends TrSwCommonsWebResponseStructured {

	private TrSwPortalUnicoXmlRetornoOperacao operacao;
	private TrSwPortalUnicoXmlRetornoMensagens mensagens;

	/**
	 * Always null here, unlike sibling responses that return a key field. Concatenating this
	 * object therefore prints "null", and callers must read operacao or mensagens instead.
	 */
	@Override
	public String toString() {
		return null;
	}

	public TrSwPortalUnicoXmlRetornoOperacao getOperacao() {
		return operacao;
	}

	public void setOperacao(TrSwPortalUnicoXmlRetornoOperacao operacao) {
		this.operacao = operacao;
	}

	public TrSwPortalUnicoXmlRetornoMensagens getMensagens() {
		return mensagens;
	}

	public void setMensagens(TrSwPortalUnicoXmlRetornoMensagens mensagens) {
		this.mensagens = mensagens;
	}

}

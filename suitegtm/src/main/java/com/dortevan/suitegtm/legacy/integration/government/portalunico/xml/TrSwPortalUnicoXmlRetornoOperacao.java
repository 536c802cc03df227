package com.dortevan.suitegtm.legacy.integration.government.portalunico.xml;

/**
 * Pairs an operation identifier with its nested messages container, forming one level of the XML
 * return structure. Both fields stay null until set.
 */
public class TrSwPortalUnicoXmlRetornoOperacao {
	
	private String id;
	private TrSwPortalUnicoXmlRetornoMensagens mensagens;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public TrSwPortalUnicoXmlRetornoMensagens getMensagens() {
		return mensagens;
	}
	public void setMensagens(TrSwPortalUnicoXmlRetornoMensagens mensagens) {
		this.mensagens = mensagens;
	}
}

/*
 * Keys under which DUE.processSuccess records reply fields through getTag; CHAVE_ACESSO's tag is
 * camel-case, unlike the others.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.enumeration;

public enum EnumResponse {

	ID_DUE("id_due"),
	DUE("due"),
	RUC("ruc"),
	DOCUMENT("document"),
	DATE("date"),
	CHAVE_ACESSO("chaveDeAcesso");

	private final String tag;

	private EnumResponse(final String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

}

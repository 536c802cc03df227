/*
 * Each constant holds a string tag equal to its own name in lowercase, for example ID_DUE gives
 * "id_due", returned by getTag.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.enumeration;

public enum EnumParams {

	ID_DUE("id_due"),
	DUE("due"), 
	MOTIVO("motivo"),
	COMPROT("comprot"),
	XML_NAME("xml_name"),
	JSON_NAME("json_name"),
	RUC("ruc"),
	ID_LPCO("id_lpco"),
	LPCO("lpco");

	private final String tag;

	private EnumParams(final String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}

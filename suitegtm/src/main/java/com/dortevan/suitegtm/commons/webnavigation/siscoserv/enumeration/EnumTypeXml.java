/*
 * Gives three XML kinds uppercase labels through getTag; XML_PART maps to LOTE and XML_DISPATCH to
 * DESPACHO.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.enumeration;

public enum EnumTypeXml {

	XML_DE("DE"),
	XML_PART("LOTE"),
	XML_DISPATCH("DESPACHO");

	private final String tag;

	EnumTypeXml(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
	
}

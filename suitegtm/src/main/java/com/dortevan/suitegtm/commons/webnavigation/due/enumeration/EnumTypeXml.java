/*
 * Each XML type constant carries a short uppercase tag, returned by getTag, that differs from its
 * name.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.enumeration;

/**
 * TIPOS DE XML
 */
public enum EnumTypeXml {

	XML_DE("DE"), 
	XML_PART("LOTE"),
	XML_DISPATCH("DESPACHO");

	private final String tag;

	private EnumTypeXml(final String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}

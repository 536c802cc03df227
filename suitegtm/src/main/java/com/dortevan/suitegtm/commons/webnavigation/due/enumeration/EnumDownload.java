/*
 * Each download format constant holds an uppercase tag, equal to its own name, returned by getTag.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.enumeration;

/**
 * TIPO DE DOWNLOAD DE ARQUIVOS
*/
public enum EnumDownload {

	PDF("PDF"),
	XML("XML");

	private final String tag;

	private EnumDownload(final String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}

/*
 * Lists two download formats, PDF and XML; getTag returns each label unchanged.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.enumeration;

public enum EnumDownload {

	PDF("PDF"),
	XML("XML");

	private final String tag;

	EnumDownload(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
	
}

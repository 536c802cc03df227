/*
 * Names five response fields by lowercase keys; NUM_DE and NUM_LOTE carry the same strings as the
 * matching EnumParams constants.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.enumeration;

public enum EnumResponse {

	NUM_DE("num_de"),
	NUM_LOTE("num_lote"),
	XML_TYPE("xml_type"),
	IS_DISPATCH_OK("is_dispatch_ok"),
	DOWNLOAD("download");

	private final String tag;

	EnumResponse(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
	
}

/*
 * Names four section keys, Config, Params, Errors and Response, each returned unchanged by getTag.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.enumeration;

public enum EnumConfig {

	CONFIG("Config"), 
	PARAMS("Params"),
	ERRORS("Errors"),
	RESPONSE("Response");

	private final String tag;

	EnumConfig(String path) {
		this.tag = path;
	}

	public String getTag() {
		return tag;
	}
	
}

/*
 * Holds three lowercase keys, environment, method and param, each read back as text through
 * getTag.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.enumeration;

public enum EnumParamsConfig {

	ENVIRONMENT("environment"),
	METHOD("method"),
	PARAM("param");

	private final String tag;

	EnumParamsConfig(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
	
}

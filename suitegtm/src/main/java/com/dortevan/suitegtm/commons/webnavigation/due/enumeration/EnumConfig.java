/*
 * Each constant carries a fixed string tag; DUE uses CONFIG's tag as the INI section holding
 * method and URL.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.enumeration;

public enum EnumConfig {

	CONFIG("config"), 
	PARAMS("params"), 
	ERRORS("errors"), 
	RESPONSE("response");

	private final String tag;

	private EnumConfig(final String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}

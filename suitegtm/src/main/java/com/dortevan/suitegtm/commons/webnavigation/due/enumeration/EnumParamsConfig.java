/*
 * Option keys inside the config section; DUE reads the METHOD and URL tags through getMethod and
 * getUrlWs.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.enumeration;

public enum EnumParamsConfig {

	ENVIRONMENT("environment"), 
	METHOD("method"),
	PARAM("param"),
	URL("url");

	private final String tag;

	private EnumParamsConfig(final String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}

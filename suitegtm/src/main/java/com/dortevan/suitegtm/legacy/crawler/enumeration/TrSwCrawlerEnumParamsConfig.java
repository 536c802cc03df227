/*
 * Names of parameter configuration entries, each mapped to the lowercase string tag that getTag
 * returns.
 */
package com.dortevan.suitegtm.legacy.crawler.enumeration;

public enum TrSwCrawlerEnumParamsConfig {
	
	ENVIRONMENT("environment"),
	METHOD("method"),
	PARAM("param"),
	URL("url");
	
	private final String tag;
	
	TrSwCrawlerEnumParamsConfig(String tag) {
		this.tag = tag;
	}
	
	public String getTag() {
		return tag;
	}

}

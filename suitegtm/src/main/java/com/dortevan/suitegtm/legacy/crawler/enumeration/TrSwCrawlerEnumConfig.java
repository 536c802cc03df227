/*
 * Fixed set of configuration section names, each mapped to the lowercase string tag that getTag
 * returns.
 */
package com.dortevan.suitegtm.legacy.crawler.enumeration;

public enum TrSwCrawlerEnumConfig {
	
	CONFIG("config"),
	CERTIFICADO("certificado"),
	DOCUMENTO("documento"),
	ENVIRONMENT("environment"),
	LOG("log"),
	PARAMS("params"),
	SEQUENCIA("sequencia"),
	RESPONSE("response");
	
	private final String tag;
	
	TrSwCrawlerEnumConfig(String tag) {
		this.tag = tag;
	}
	
	public String getTag() {
		return tag;
	}
	
}

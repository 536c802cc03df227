/*
 * Crawler parameter whose value is given directly to the constructor and needs no later lookup.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

public class TrSwCrawlerParamFixed extends TrSwCrawlerAbstractParam{
	
	public final static String FIXED 	= "fixed";
	
	public TrSwCrawlerParamFixed(String type, String contentType, String key, String value, String sendType) {
		this.setType(type);
		this.setContentType(contentType);
		this.setKey(key);
		this.setValue(value);
		this.setSendType(sendType);
	}
	
	
	
}

/*
 * Abstract carrier of five string settings for a crawler parameter, with no behaviour beyond
 * getters and setters. Every value starts null and nothing here checks or combines them, so their
 * meaning comes from subclasses and readers.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

public abstract class TrSwCrawlerAbstractParam {

	private String type;
	private String contentType;
	private String key;
	private String value;
	private String sendType;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getSendType() {
		return sendType;
	}
	public void setSendType(String sendType) {
		this.sendType = sendType;
	}
	
}

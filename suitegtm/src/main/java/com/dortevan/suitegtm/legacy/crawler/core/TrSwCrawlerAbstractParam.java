package com.dortevan.suitegtm.legacy.crawler.core;

public abstract class TrSwCrawlerAbstractParam {

	public static final String TYPE = "type";
	public static final String CONTENT_TYPE = "contentType";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String SEND_TYPE = "sendType";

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

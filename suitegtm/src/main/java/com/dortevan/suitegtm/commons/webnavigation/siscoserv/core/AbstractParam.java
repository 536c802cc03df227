package com.dortevan.suitegtm.commons.webnavigation.siscoserv.core;

public abstract class AbstractParam {

	private String type;
	private String contentType;
	private String key;
	private String value;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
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

}

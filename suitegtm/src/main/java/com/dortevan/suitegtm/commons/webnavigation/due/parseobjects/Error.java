/*
 * One entry of a detail error list, keeping code, message, severity and tag as unparsed strings.
 * Inside this package the simple name Error resolves to this class rather than java.lang.Error.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.parseobjects;

public class Error {

	private String code;
	private String message;
	private String severity;
	private String tag;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}

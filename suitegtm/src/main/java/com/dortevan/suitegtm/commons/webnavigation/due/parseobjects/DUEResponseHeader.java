/*
 * Concrete response whose detail is plain text; DUEResponseList maps the same detail key to an
 * error list instead.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.parseobjects;

/**
 * Resposta com detail simples (texto).
 */
public class DUEResponseHeader extends DUEResponse {

	private String detail;

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}

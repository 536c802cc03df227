package com.dortevan.suitegtm.commons.webnavigation.due.parseobjects;

/**
 * Resposta com a lista de erros em detail.
 */
public class DUEResponseList extends DUEResponse {

	private Detail detail;

	public Detail getDetail() {
		return detail;
	}

	public void setDetail(Detail detail) {
		this.detail = detail;
	}

}

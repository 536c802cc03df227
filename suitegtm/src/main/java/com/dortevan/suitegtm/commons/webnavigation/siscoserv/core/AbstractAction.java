/*
 * Base type holding three mutable string properties, action, method and log, with plain getters
 * and setters; it declares no abstract methods, so subclasses add all behaviour.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.core;

public abstract class AbstractAction {

	private String action;
	private String method;
	private String log;

	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getLog() {
		return log;
	}
	public void setLog(String log) {
		this.log = log;
	}

}

/*
 * Action whose parameter list WebExecuteRequestAction turns into a URL-encoded form body through
 * Request.getParams.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.core;

import java.util.List;

public class Post extends AbstractAction 
{
	/**
	 * May be null: the logging loop and getParams both skip a null list, and the form body is then
	 * empty.
	 */
	private List<AbstractParam> params;
	
	public Post(String action, String method, String log, List<AbstractParam> params)
	{
		setAction(action);
		setMethod(method);
		setLog(log);
		
		this.params = params;
	}

	public List<AbstractParam> getParams() {
		return params;
	}

	public void setParams(List<AbstractParam> params) {
		this.params = params;
	}
	
}

/*
 * Action holding a target URL, a method name and log text, with no parameters.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.core;

public class Get extends AbstractAction
{
	public Get(String action, String method, String log)
	{
		setAction(action);
		setMethod(method);
		setLog(log);
	}

}

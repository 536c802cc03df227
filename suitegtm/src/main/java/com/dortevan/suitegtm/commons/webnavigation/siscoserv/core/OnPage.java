/*
 * Parameter recognised by Request.getParams when its type equals ON_PAGE; if its value is empty,
 * getParams fills it in from the current page.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.core;

public class OnPage extends AbstractParam 
{
	public static final String ON_PAGE = "onPage";
	
	public OnPage(String type, String key, String value, String contentType)
	{
		setType         (type);
		setKey          (key);
		setValue        (value);
		setContentType  (contentType);
	}
	
}

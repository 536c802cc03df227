/*
 * Parameter recognised by Request.getParams when its type equals FIXED, and sent with its stored
 * key and value, the same way as a Dynamic one.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.core;

public class Fixed extends AbstractParam 
{
	public static final String FIXED = "fixed";
	
	public Fixed(String type, String key, String value, String contentType)
	{
		setType        (type);
		setKey         (key);
		setValue       (value);
		setContentType (contentType);
		
	}
	
}

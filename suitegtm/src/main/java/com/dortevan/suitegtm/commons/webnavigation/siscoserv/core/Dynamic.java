/*
 * Parameter that Request.getParams recognises when its type string equals DYNAMIC, and sends with
 * its stored key and value unchanged.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.core;

public class Dynamic extends AbstractParam
{
	public static final String DYNAMIC = "dynamic";
	
	public Dynamic(String type, String key, String value, String contentType)
	{
		setType        (type);
		setKey         (key);
		setValue       (value);
		setContentType (contentType);
		
	}
	
}

/*
 * Shared constants: an INI file name plus the two environment names, production and training.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.url;

public class WebNavigationExecute {

	public static final String WEB_NAVIGATION_EXECUTE_INI = "WebNavigationExecute.ini";
	
	public static final String PRODUCTION = "production";
	
	public static final String TRAINING = "training";

}

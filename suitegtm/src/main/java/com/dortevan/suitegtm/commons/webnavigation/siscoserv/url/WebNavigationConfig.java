/*
 * Holds a single constant: the file name of the navigation config INI.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.url;

public class WebNavigationConfig {
	
	public static final String WEB_NAVIGATION_CONFIG_INI = "WebNavigationConfig.ini";	
}

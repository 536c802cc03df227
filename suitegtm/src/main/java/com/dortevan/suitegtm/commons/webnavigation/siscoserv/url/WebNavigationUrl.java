/*
 * Supplies the URL INI file name, keys for production and training URLs, and a plain url tag.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.url;

public class WebNavigationUrl {
	
	public static final String URL_PRODUCTION = "url-production";
	public static final String URL_TRAINING = "url-training";
	public static final String TAG_URL = "url";
	public static final String WEB_NAVIGATION_URL_INI = "WebNavigationUrl.ini";

}

/*
 * Crawler system exception raised when a response cannot be converted from JSON; it only forwards
 * its constructor arguments to the parent.
 */
package com.dortevan.suitegtm.legacy.crawler.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

public class TrSwCrawlerJsonConverterException extends TrSwCrawlerSystemException {
	
	private static final long serialVersionUID = 8479449364607164586L;
	
	public TrSwCrawlerJsonConverterException(Exception e) {
		super(e);
	}
	
	public TrSwCrawlerJsonConverterException(String message) {
		super(message);
	}
	
	public TrSwCrawlerJsonConverterException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
	/**
	 * The message is resolved once, at construction, from the key and parameters through
	 * I18nUtils.
	 */
	public TrSwCrawlerJsonConverterException(MessageKey key, Object... parameters) {
		super(I18nUtils.getMessage(key, parameters));
	}
	
	public TrSwCrawlerJsonConverterException(MessageKey key, Throwable cause,  Object... parameters) {
		super(I18nUtils.getMessage(key, parameters), cause);
	}
	
}

/*
 * Crawler system exception raised when a response cannot be unmarshalled from XML; like the JSON
 * variant, it only forwards constructor arguments to the parent.
 */
package com.dortevan.suitegtm.legacy.crawler.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

public class TrSwCrawlerXmlConverterException extends TrSwCrawlerSystemException {
	
	private static final long serialVersionUID = 8479449364607164586L;
	
	public TrSwCrawlerXmlConverterException(Exception e) {
		super(e);
	}
	
	public TrSwCrawlerXmlConverterException(String message) {
		super(message);
	}
	
	public TrSwCrawlerXmlConverterException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
	/**
	 * Builds the message from the key and parameters through I18nUtils at construction time; the
	 * overload below does the same and also keeps the cause.
	 */
	public TrSwCrawlerXmlConverterException(MessageKey key, Object... parameters) {
		super(I18nUtils.getMessage(key, parameters));
	}
	
	public TrSwCrawlerXmlConverterException(MessageKey key, Throwable cause,  Object... parameters) {
		super(I18nUtils.getMessage(key, parameters), cause);
	}
	
}

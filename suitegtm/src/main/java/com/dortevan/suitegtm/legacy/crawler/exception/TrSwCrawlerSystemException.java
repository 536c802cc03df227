/*
 * Base crawler exception extending TrSwException, which the JSON and XML converter exceptions
 * extend without adding state.
 */
package com.dortevan.suitegtm.legacy.crawler.exception;

import com.dortevan.suitegtm.legacy.exception.TrSwException;

public class TrSwCrawlerSystemException extends TrSwException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Uses the wrapped exception's message as its own and keeps that exception as the cause.
	 */
	public TrSwCrawlerSystemException(Exception e) {
		super(e.getMessage(), e);
	}
	
	public TrSwCrawlerSystemException(String message) {
		super(message);
	}
	
	public TrSwCrawlerSystemException(String message, Throwable cause) {
		super(message, cause);
	}
	
}

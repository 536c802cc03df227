/*
 * Crawler parameter whose value is scraped from a parsed HTML page using the stored CSS selector.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;

public class TrSwCrawlerParamOnPage extends TrSwCrawlerAbstractParam{
	
	public final static String ON_PAGE 	= "onPage";
	public final static String SEARCH 	= "search";
	
	private String search;
	
	public TrSwCrawlerParamOnPage(String type, String contentType, String key, String search, String sendType) {
		
		this.setType(type);
		this.setContentType(contentType);
		this.setKey(key);
		this.setSearch(search);
		this.setSendType(sendType);
		
	}
	
	public void setSearch(String search) {
		this.search = search;
	}
	
	public void setValueFromDocument(Document document) {
		
		String tempValue = "";
		
		if (StringUtils.isEmpty(tempValue)) {
			// Tries the value attribute of the first matched element that has one; a null document
			// or no match gives an empty string.
			tempValue = (document != null) ? document.select(search).attr("value") : "";
		}
		
		// Falls back to the combined, trimmed text of all matched elements, so a selector that
		// matches nothing leaves the value empty.
		if (StringUtils.isEmpty(tempValue)) {
			tempValue = (document != null) ? document.select(search).text().trim() : "";
		}
		
		this.setValue(tempValue);
		
	}
	
	
	
}

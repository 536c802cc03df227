/*
 * Treats an element whose content equals an expected string as an error, throwing
 * TrSwCrawlerSystemException on the first exact, case-sensitive match and returning normally
 * otherwise. Id lookups compare the value attribute, and class lookups compare each match's text
 * in document order; other methods and a null document check nothing.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TrSwCrawlerCheckErrorValue extends TrSwCrawlerAbstractCheckError {
	
	public static final String VALUE = "value";

	public TrSwCrawlerCheckErrorValue(String type, String method, String key, String value) {
		
		setType(type);
		setSearchMethod(method);
		setSearchKey(key);
		setSearchValue(value);
		
	}
	
	@Override
	public void checkError(Document document) throws TrSwCrawlerSystemException {
		
		if("id".equals(getSearchMethod())) {
			
			Element element = document != null ? document.getElementById(getSearchKey()) : null;
			
			if(element != null) {
				
				String value = element.attr("value");
				
				if(getSearchValue().equals(value)) {
					
					throw new TrSwCrawlerSystemException("Localizado pelo ID o elemento "+getSearchKey()+" com o valor "+getSearchValue());
					
				}
				
			}
			
		} else if("class".equals(getSearchMethod())) {
			
			Elements elements = document != null ? document.getElementsByClass(getSearchKey()) : null;
			
			if(elements != null && elements.size() > 0) {
				
				for(Element element : elements) {
					
					// jsoup's text() trims and collapses whitespace, so an expected value must be
					// written with single spaces to match.
					String value = element.text();
					
					if(getSearchValue().equals(value)) {
						
						throw new TrSwCrawlerSystemException("Localizado pelo CLASS o elemento "+getSearchKey()+" com o valor "+getSearchValue());
						
					}
					
				}
				
			}
			
		}
		
	}

}

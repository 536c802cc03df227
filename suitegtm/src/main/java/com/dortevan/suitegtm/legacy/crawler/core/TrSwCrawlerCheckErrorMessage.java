/*
 * Reports a page's own error text: checkError throws TrSwCrawlerSystemException with a message
 * taken from the page, or from the key itself for the fixed method, and returns normally when
 * nothing is found. Id lookups report the element's value attribute, while class and tag lookups
 * report the text of one chosen match. The xmlJavaResponse method reparses an element's text as
 * markup and reports from inside it, in the same way as TrSwCrawlerCheckErrorExists.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TrSwCrawlerCheckErrorMessage extends TrSwCrawlerAbstractCheckError {
	
	public static final String MESSAGE = "message";

	public TrSwCrawlerCheckErrorMessage(String type, String method, String key, String innerSearch) {
		
		setType(type);
		setSearchMethod(method);
		setSearchKey(key);
		setInnerXmlSearch(innerSearch);
		
	}
	
	@Override
	public void checkError(Document document) throws TrSwCrawlerSystemException {
		
		// The fixed method always throws, using the key as the message, without looking at the
		// document.
		if("fixed".equals(getSearchMethod())) {
			
			throw new TrSwCrawlerSystemException(getSearchKey());
			
		} else if("id".equals(getSearchMethod())) {
			
			Element element = document != null ? document.getElementById(getSearchKey()) : null;
			
			if(element != null) {
				
				// An id match with no value attribute throws with an empty message, since jsoup's
				// attr returns an empty string for a missing attribute.
				throw new TrSwCrawlerSystemException(element.attr("value"));
				
			}
			
		} else if("class".equals(getSearchMethod())) {
			
			// The key may carry a zero-based index after a pipe. For example, "msg|2" with three
			// msg elements reports the third one's text, with only two it reports nothing, and
			// plain "msg" uses the first.
			String searchKey = getSearchKey();
			int index = 0;
			
			if(searchKey.contains("|")) {
				
				String[] key = getSearchKey().split("\\|");
				
				if(key.length != 2) { throw new TrSwCrawlerSystemException("Metodo class está parametrizado incorretamente no campo key: "+getSearchKey()+". Esperado: <class>|<indice do elemento>"); }
				
				searchKey = key[0];
				// A non-numeric index makes Integer.valueOf throw NumberFormatException rather
				// than the crawler exception.
				index = Integer.valueOf(key[1]);
				
			}
			
			Elements elements = document != null ? document.getElementsByClass(searchKey) : null;
			
			if(elements != null && elements.size() > index) {
				
				Element element = elements.get(index);
				throw new TrSwCrawlerSystemException(element.text());
				
			}
			
		} else if("tag".equals(getSearchMethod())) {
			
			// Same index rule as the class branch, applied to tag names.
			String searchKey = getSearchKey();
			int index = 0;
			
			if(searchKey.contains("|")) {
				
				String[] key = getSearchKey().split("\\|");
				
				if(key.length != 2) { throw new TrSwCrawlerSystemException("Metodo tag está parametrizado incorretamente no campo key: "+getSearchKey()+". Esperado: <tag>|<indice do elemento>"); }
				
				searchKey = key[0];
				index = Integer.valueOf(key[1]);
				
			}
			
			Elements elements = document != null ? document.getElementsByTag(searchKey) : null;
			
			if(elements != null && elements.size() > index) {
				
				Element element = elements.get(index);
				throw new TrSwCrawlerSystemException(element.text());
				
			}
			
		} else if("xmlJavaResponse".equals(getSearchMethod())) {
			
			String[] key = getSearchKey().split("\\|");
			
			if(key.length != 2) { throw new TrSwCrawlerSystemException("Metodo xmlJavaResponse está parametrizado incorretamente no campo key: "+getSearchKey()+". Esperado: <id ou class ou fixed>|<valor>"); }
			
			String xmlSearchMethod = key[0];
			String xmlSearchKey = key[1];
			
			// The inner search is validated before any lookup, so a malformed value fails even
			// when the outer element is absent; only an outer id lookup is then acted on.
			String[] innerXmlKey = getInnerXmlSearch().split("\\|");
			
			if(innerXmlKey.length != 2) { throw new TrSwCrawlerSystemException("Metodo xmlJavaResponse está parametrizado incorretamente no campo innerXmlKey: "+getSearchKey()+". Esperado: <id ou class ou fixed>|<valor>"); }
			
			String innerXmlSearchMethod = innerXmlKey[0];
			String innerXmlSearchKey = innerXmlKey[1];
			
			if("id".equals(xmlSearchMethod)) {
				
				Element element = document != null ? document.getElementById(xmlSearchKey) : null;
				
				if(element != null) {
					
					Document innerXmlDocument = Jsoup.parse(element.text());
					
					// Inside the reparsed response, an id match reports its value attribute, while
					// class and tag matches report the first match's text, with no index support.
					if("id".equals(innerXmlSearchMethod)) {
						
						Element innerElement = innerXmlDocument != null ? innerXmlDocument.getElementById(innerXmlSearchKey) : null;
						
						if(innerElement != null) {
							
							throw new TrSwCrawlerSystemException(innerElement.attr("value"));
							
						}
						
					} else if("class".equals(innerXmlSearchMethod)) {
						
						Elements innerElements = innerXmlDocument != null ? innerXmlDocument.getElementsByClass(innerXmlSearchKey) : null;
						
						if(innerElements.size() > 0) {
							
							Element innerElement = innerElements.first();
							throw new TrSwCrawlerSystemException(innerElement.text());
							
						}
						
					} else if("tag".equals(innerXmlSearchMethod)) {
						
						Elements innerElements = innerXmlDocument != null ? innerXmlDocument.getElementsByTag(innerXmlSearchKey) : null;
						
						if(innerElements.size() > 0) {
							
							Element innerElement = innerElements.first();
							throw new TrSwCrawlerSystemException(innerElement.text());
							
						}
						
					}
					
				}
				
			}
			
		}
		
	}
	
}

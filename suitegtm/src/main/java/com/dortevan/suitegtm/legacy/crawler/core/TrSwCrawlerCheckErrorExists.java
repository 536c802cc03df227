/*
 * Treats the presence of a configured element in a parsed page as an error: checkError throws
 * TrSwCrawlerSystemException when a match is found and returns normally otherwise. The search
 * method selects a lookup by id, class or tag, or an xmlJavaResponse lookup that reads an
 * element's text as markup and searches inside it. A null document counts as no match, and an
 * unknown search method checks nothing.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TrSwCrawlerCheckErrorExists extends TrSwCrawlerAbstractCheckError {
	
	public static final String EXISTS = "exists";

	public TrSwCrawlerCheckErrorExists(String type, String method, String key, String innerSearch) {
		
		setType(type);
		setSearchMethod(method);
		setSearchKey(key);
		setInnerXmlSearch(innerSearch);
		
	}
	
	@Override
	public void checkError(Document document) throws TrSwCrawlerSystemException {
		// An id lookup throws on any match, since getElementById yields at most one element.
		if("id".equals(getSearchMethod())) {
			
			Element element = document != null ? document.getElementById(getSearchKey()) : null;
			
			if(element != null) {
				
				throw new TrSwCrawlerSystemException("Localizado elemento "+getSearchKey()+" pelo ID");
				
			}
			
		} else if("class".equals(getSearchMethod())) {
			
			// For class and tag lookups, the message differs only by count: one match says one
			// element, more matches give the number found, and zero matches pass.
			Elements elements = document != null ? document.getElementsByClass(getSearchKey()) : new Elements(); 
			
			if(elements.size() == 1) {
				
				throw new TrSwCrawlerSystemException("Localizado 1 elemento "+getSearchKey()+" pelo CLASS");
				
			} else if(elements.size() > 1) {
				
				throw new TrSwCrawlerSystemException("Localizados "+elements.size()+" elementos "+getSearchKey()+" pelo CLASS");
				
			}
			
		} else if("tag".equals(getSearchMethod())) {
			
			Elements elements = document != null ? document.getElementsByTag(getSearchKey()) : new Elements(); 
			
			if(elements.size() == 1) {
				
				throw new TrSwCrawlerSystemException("Localizado 1 elemento "+getSearchKey()+" pela TAG");
				
			} else if(elements.size() > 1) {
				
				throw new TrSwCrawlerSystemException("Localizados "+elements.size()+" elementos "+getSearchKey()+" pela TAG");
				
			}
			
		} else if("xmlJavaResponse".equals(getSearchMethod())) {
			
			// The key must be "<method>|<value>"; split drops trailing empty parts, so "id|"
			// yields one part and is rejected just like "id|a|b".
			String[] key = getSearchKey().split("\\|");
			
			if(key.length != 2) { throw new TrSwCrawlerSystemException("Metodo xmlJavaResponse está parametrizado incorretamente no campo key: "+getSearchKey()+". Esperado: <id ou class ou fixed>|<valor>"); }
			
			String xmlSearchMethod = key[0];
			String xmlSearchKey = key[1];
			
			// innerXmlSearch follows the same two-part format and is checked before any lookup, so
			// a bad value fails even when the outer element is absent.
			String[] innerXmlKey = getInnerXmlSearch().split("\\|");
			
			if(innerXmlKey.length != 2) { throw new TrSwCrawlerSystemException("Metodo xmlJavaResponse está parametrizado incorretamente no campo innerXmlKey: "+getSearchKey()+". Esperado: <id ou class ou fixed>|<valor>"); }
			
			String innerXmlSearchMethod = innerXmlKey[0];
			String innerXmlSearchKey = innerXmlKey[1];
			
			// Only an outer id lookup is acted on; any other outer method passes without
			// searching.
			if("id".equals(xmlSearchMethod)) {
				
				Element element = document != null ? document.getElementById(xmlSearchKey) : null;
				
				if(element != null) {
					
					// The element's text is reparsed as a separate document. For example, key
					// "id|resp" and innerXmlSearch "tag|erro", where the text of resp reads
					// "<erro>x</erro>", find one erro tag and throw the one-element message.
					Document innerXmlDocument = Jsoup.parse(element.text());
					
					if("id".equals(innerXmlSearchMethod)) {
						
						Element innerElement = innerXmlDocument != null ? innerXmlDocument.getElementById(innerXmlSearchKey) : null;
						
						if(innerElement != null) {
							
							throw new TrSwCrawlerSystemException("Localizado elemento "+innerXmlSearchKey+" pelo ID dentro da resposta XML");
				
						}
						
					} else if("class".equals(innerXmlSearchMethod)) {
						
						Elements innerElements = innerXmlDocument != null ? innerXmlDocument.getElementsByClass(innerXmlSearchKey) : null; 
						
						if(innerElements.size() == 1) {
							
							throw new TrSwCrawlerSystemException("Localizado 1 elemento "+innerXmlSearchKey+" pelo CLASS dentro da resposta XML");
							
						} else if(innerElements.size() > 1) {
							
							throw new TrSwCrawlerSystemException("Localizados "+innerElements.size()+" elementos "+innerXmlSearchKey+" pelo CLASS dentro da resposta XML");
							
						}
						
					} else if("tag".equals(innerXmlSearchMethod)) {
						
						Elements innerElements = innerXmlDocument != null ? innerXmlDocument.getElementsByTag(innerXmlSearchKey) : null; 
						
						if(innerElements.size() == 1) {
							
							throw new TrSwCrawlerSystemException("Localizado 1 elemento "+innerXmlSearchKey+" pela TAG dentro da resposta XML");
							
						} else if(innerElements.size() > 1) {
							
							throw new TrSwCrawlerSystemException("Localizados "+innerElements.size()+" elementos "+innerXmlSearchKey+" pela TAG dentro da resposta XML");
							
						}
						
					}
					
				}
				
			}
			
		}
	}
	
	

}

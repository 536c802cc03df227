package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.util;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Lookup helpers that never throw: any failure gives an empty string, an empty list or null.
 */
public class TrSwSiscomexImpWebElement {
	
	private static Logger logger = LogManager.getLogger(TrSwSiscomexImpWebElement.class);
	private static TrSwSiscomexImpWebElement instance = null;
	
	public static TrSwSiscomexImpWebElement getInstance() {
		if(instance == null) {
			instance = new TrSwSiscomexImpWebElement();
		}
		return instance;
	}
	
	/**
	 * metodo que recebe os parametros e devolve o valor desse parametro
	 * @param httpResponseDocument - objeto com informações sobre o document
	 * @param attribute - atributo que será usado para buscar o elemento
	 * @param value - valor que esse atributo deve ter para poder localizar o elemento corretamente
	 * @return - devolve o valor do elemento como string
	 */
	public String getValueByAttribute(Document httpResponseDocument, String attribute, String value) {
		String response = "";
		
		// A null document gives an empty string instead of an exception.
		if(httpResponseDocument == null) return response;
		
		try {
			// The attribute picks the lookup mode. An unknown attribute returns an empty string,
			// and an id that is not found in the html, select or id modes ends in the outer catch,
			// also leaving an empty string.
			if("html".equalsIgnoreCase(attribute)) {
				response = httpResponseDocument.getElementById(value).html().trim();
			}
	
			if("value".equalsIgnoreCase(attribute)) {
				// A missing id is swallowed here so the CSS selector fallback below still runs.
				try{
					response = httpResponseDocument.getElementById(value).attr(attribute);
				}catch(Exception e){
					
				}
				if(StringUtils.isEmpty(response)) {
					response = httpResponseDocument.select(value).attr(attribute);
				}
			}
			
			if("select".equalsIgnoreCase(attribute)) {
				response = httpResponseDocument.select(value).html().trim();
			}
			
			// When the element is found, this returns its id, which equals the given value.
			if("id".equalsIgnoreCase(attribute)) {
				response = httpResponseDocument.getElementById(value).attr(attribute);
			}		
			
			if("onclick".equalsIgnoreCase(attribute)) {
				try{
					response = httpResponseDocument.getElementById(value).attr(attribute);
				}catch(Exception e){
					
				}
				if(StringUtils.isEmpty(response)) {
					response = httpResponseDocument.select(value).attr(attribute);
				}
			}
		}catch(Exception e) {
			
		}
		
		return response;
	}
	
	/**
	 * metodo que recebe os parametros e devolve o valor desse parametro
	 * @param httpResponseDocument - objeto com informações sobre o document
	 * @param attribute - atributo que será usado para buscar o elemento
	 * @param value - valor que esse atributo deve ter para poder localizar o elemento corretamente
	 * @return - devolve o valor do elemento como string
	 */
	public String getValueByAttribute(Element httpResponseDocument, String attribute, String value) {
		// Same rules as the Document overload, but the search covers only this element and its
		// descendants.
		String response = "";
		
		if(httpResponseDocument == null) return response;
		
		try {
			if("html".equalsIgnoreCase(attribute)) {
				response = httpResponseDocument.getElementById(value).html().trim();
			}
	
			if("value".equalsIgnoreCase(attribute)) {
				try{
					response = httpResponseDocument.getElementById(value).attr(attribute);
				}catch(Exception e){
					
				}
				if(StringUtils.isEmpty(response)) {
					response = httpResponseDocument.select(value).attr(attribute);
				}
			}
			
			if("select".equalsIgnoreCase(attribute)) {
				response = httpResponseDocument.select(value).html().trim();
			}
			
			if("id".equalsIgnoreCase(attribute)) {
				response = httpResponseDocument.getElementById(value).attr(attribute);
			}		
			
			if("onclick".equalsIgnoreCase(attribute)) {
				try{
					response = httpResponseDocument.getElementById(value).attr(attribute);
				}catch(Exception e){
					
				}
				if(StringUtils.isEmpty(response)) {
					response = httpResponseDocument.select(value).attr(attribute);
				}
			}
		}catch(Exception e) {
			
		}
		
		return response;
	}
	

	
	
	/**
	 * metodo que recebe um seletor e devolve a lista de elementos encontrados por ele
	 * @param httpResponseDocument - objeto com informações sobre o document
	 * @param value - seletor usado para localizar os elementos
	 * @return - a lista de elementos encontrados, ou uma lista vazia
	 */
	public Elements getElementsByAttribute(Document httpResponseDocument, String value) {
		Elements response = new Elements();
		
		if(httpResponseDocument == null) return response;
		
		try {
			response = httpResponseDocument.select(value);
			if(response == null) {
				response = new Elements();
			}
		}catch(Exception e) {
			
		}
		
		return response;
	}

	public String getValueByIndex(Document httpResponseDocument, Elements elements, int index) {
		String response = "";
		
		// Only the document is null-checked; a null list or an out-of-range index also gives an
		// empty string.
		if(httpResponseDocument == null) return response;
		
		try {
			response = elements.get(index).html().trim();
		}catch(Exception e) {
			
		}
		
		return response;
	}
	
	public Element getElementByAttribute(Document httpResponseDocument, String value) {
		Element  response = null;
		
		// Returns null when the document is null or no element has that id.
		if(httpResponseDocument == null) return response;
	
		try {
			response = httpResponseDocument.getElementById(value);
		}catch(Exception e) {
			
		}
		return response;
	}

	public String getValueByCssPath(Document httpResponseDocument, String cssPath) {
		
		if(httpResponseDocument == null) return "";
		
		Elements elements = null;
		Element element = null;
		
		String value = "";
		
		try {
			elements = httpResponseDocument.select(cssPath);
			element = elements.get(0);
			// Overwrites the first match's id in the parsed document so the lookup finds that
			// element itself. No match gives an empty string.
			element.attr("id", "id");
			value = element.getElementById("id").html().trim();
			
			return value;
		}catch(Exception e) {
			return value;
		}		
	}
	
	/**
	 * Keys are prefix plus a 1-based position in document order. For example, prefix "erro" with
	 * two matches gives "erro.1" and "erro.2". Each match's id is overwritten in the document.
	 */
	public HashMap<String, String> getValueByCssPath(Document httpResponseDocument, String cssPath, String prefix) {
		
		HashMap<String, String> errors = new HashMap<String, String>();
		
		if(httpResponseDocument == null) return errors;
		
		Elements elements = null;
		
		String value = "";
		
		try {
			elements = httpResponseDocument.select(cssPath);
			if(elements == null) throw new Exception();
			String id = "";
			
			int index = 1;
			for(Element element : elements) {
				id = prefix+"."+index;
				element.attr("id", id);
				value = element.getElementById(id).html().trim();
				errors.put(id, value);
				index++;
			}
			
			return errors;
		}catch(Exception e) {
			return errors;
		}
		
	}
}

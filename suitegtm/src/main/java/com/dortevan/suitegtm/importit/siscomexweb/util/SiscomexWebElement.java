/*
 * Reads text and elements out of jsoup documents, turning lookup failures into "", an empty
 * Elements or null instead of exceptions. A single shared instance comes from getInstance, and
 * doAction does nothing and returns 0. Lookups take an element id or a CSS query; the attribute
 * argument of getValueByAttribute picks which one is used and what is read.
 */
package com.dortevan.suitegtm.importit.siscomexweb.util;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SiscomexWebElement extends AbstractWebAction<SiscomexWebContext> {
	
	private static SiscomexWebElement instance = null;
	
	/**
	 * The instance is created on the first call and the same one is returned afterwards.
	 */
	public static SiscomexWebElement getInstance() {
		
		if(instance == null) {
			instance = new SiscomexWebElement();
		}
		
		return instance;
	}

	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {		
		return 0;
	}
	
	/**
	 * attribute is a mode, compared ignoring case. html reads the inner HTML of the element with
	 * id value, and select reads the combined inner HTML of all CSS matches. id reads the id
	 * attribute of the element found by id. value and onclick read that attribute by id, falling
	 * back to a CSS query when the id lookup yields empty or fails. Other modes, missing elements
	 * or exceptions give "".
	 */
	public String getValueByAttribute(Document document, String attribute, String value){
		String response = "";
		if(document == null)
			return response;
		try{
			if("html".equalsIgnoreCase(attribute)){
				response = document.getElementById(value).html().trim();
			}
			if("value".equalsIgnoreCase(attribute)){
				try {
					response = document.getElementById(value).attr(attribute);
				} catch (Exception e) {
				}
				if(StringUtils.isEmpty(response)) {
					response = document.select(value).attr(attribute);
				}
			}
			if("select".equalsIgnoreCase(attribute)){
				response = document.select(value).html().trim();
			}
			if("id".equalsIgnoreCase(attribute)){
				response = document.getElementById(value).attr(attribute);
			}
			if("onclick".equalsIgnoreCase(attribute)) {
				try {
					response = document.getElementById(value).attr(attribute);
				} catch (Exception e) {
				}
				
				if(StringUtils.isEmpty(response)) {
					response = document.select(value).attr(attribute);
				}
			}
		} catch (Exception e){
		}
		return response;
	}
	
	/**
	 * Same modes as the Document version, with id lookups and CSS queries run on the given
	 * element's subtree only.
	 */
	public String getValueByAttribute(Element document, String attribute, String value){
		String response = "";
		if(document == null)
			return response;
		try{
			if("html".equalsIgnoreCase(attribute)){
				response = document.getElementById(value).html().trim();
			}
			if("value".equalsIgnoreCase(attribute)){
				try {
					response = document.getElementById(value).attr(attribute);
				} catch (Exception e) {
				}
				if(StringUtils.isEmpty(response)) {
					response = document.select(value).attr(attribute);
				}
			}
			if("select".equalsIgnoreCase(attribute)){
				response = document.select(value).html().trim();
			}
			if("id".equalsIgnoreCase(attribute)){
				response = document.getElementById(value).attr(attribute);
			}
			if("onclick".equalsIgnoreCase(attribute)) {
				try {
					response = document.getElementById(value).attr(attribute);
				} catch (Exception e) {
				}
				
				if(StringUtils.isEmpty(response)) {
					response = document.select(value).attr(attribute);
				}
			}
		} catch (Exception e){
		}
		return response;
	}
	
	public Elements getElementsByAttribute(Document document, String value){
		Elements response = new Elements();
		if(document == null)
			return response;
		try{
			// An invalid CSS query throws, which is caught, so the empty Elements is returned.
			response = document.select(value);
			if(response == null) {
				response = new Elements();
			}
		} catch (Exception e){
		}
		return response;
	}
	
	
	/**
	 * document is only checked for null; the text comes from elements, and an out-of-range index
	 * gives "".
	 */
	public String getValueByIndex(Document document, Elements elements, int index){
		String response = "";
		if(document == null)
			return response;
		try{
			response = elements.get(index).html().trim();
		} catch (Exception e){
		}
		return response;
	}
	
	public Element getElementByAttribute(Document document, String value){
		Element response = null;
		if(document == null)
			return response;
		try{
			response = document.getElementById(value);
		} catch (Exception e){
		}
		return response;
	}
	
	/**
	 * Returns the trimmed inner HTML of the first match; with no match, get(0) throws and "" is
	 * returned.
	 */
	public String getValueByCssPath(Document document, String cssPath){
		
		if(document == null)
			return "";
		
		Elements elements = null;
		Element element = null;
		String value = "";
		
		try {
			elements = document.select(cssPath);
			element = elements.get(0);
			value = element.html().trim();
		} catch (Exception e) {
			//Do nothing
		}
		
		return value;
	}
	
	// Tags each match with a sequential id (prefix.N) and maps that id to the match's inner HTML
	public HashMap<String, String> getValueByCssPath(Document document, String cssPath, String prefix){
		
		HashMap<String, String> errors = new HashMap<>();
		
		if(document == null)
			return errors;
		
		Elements elements = null;
		String value = "";
		
		try {
			elements = document.select(cssPath);
			if(elements == null) {
				throw new Exception();
			}
			int index = 1;
			String id;
			for(Element element : elements) {
				id = prefix + "." + String.valueOf(index);
				// Overwrites each match's id in the document itself, so later id lookups see
				// prefix.N; with prefix err and two matches the map holds err.1 and err.2.
				element.attr("id", id);
				value = element.getElementById(id).html().trim();
				errors.put(id, value);
				index++;
			}
			
		} catch (Exception e) {
			//Do nothing
		}
		
		return errors;
	}
	
}

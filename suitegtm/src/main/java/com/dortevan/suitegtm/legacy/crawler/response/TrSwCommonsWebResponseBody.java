/*
 * Holds one web response as raw text plus an optional parsed jsoup document, and on request turns
 * the text into a typed structured object. The type annotation on the structured class chooses
 * JSON or XML deserialization, or keeps the given instance as it is. The list overload tries
 * several candidate classes in turn. Conversion failures surface as the crawler's JSON, XML or
 * system exceptions, and after any failed conversion the structured response is null.
 */
package com.dortevan.suitegtm.legacy.crawler.response;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerJsonConverterException;
import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;
import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerXmlConverterException;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation.Type;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerClassPropertyUtils;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerSerializaJsonUtils;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerSerializaXmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class TrSwCommonsWebResponseBody {

	private String responseString;
	private Document responseDocument;
	private TrSwCommonsWebResponseStructured strucuteredResponse;
	
	private static Logger logger = LogManager.getLogger(TrSwCommonsWebResponseBody.class);
	
	public TrSwCommonsWebResponseBody(String responseString, Document responseDocument){
		this.setResponseString(responseString);
		this.responseDocument = responseDocument;
	}

	public void setResponseString(String response){
		this.responseString = response;
	}

	public String getResponseString() {
		return this.responseString;
	}
	
	public Document getResponseDocument() {
		return this.responseDocument;
	}
	
	/**
	 * Parses the raw text again on every call; org.json throws JSONException when the text is not
	 * a JSON object.
	 */
	public JSONObject getResponseJSONObject() {
		return new JSONObject(this.responseString);
	}
	

	public TrSwCommonsWebResponseStructured getStrucuteredResponse() {
		return strucuteredResponse;
	}

	public void setStrucuteredResponse(ArrayList<TrSwCommonsWebResponseStructured> arrayStructuredObject) throws TrSwCrawlerSystemException {
	
		TrSwCrawlerSystemException lastException = null;
		
		// Candidates are tried in list order and the first that converts wins; an empty list
		// throws nothing and leaves the earlier structured response untouched.
		for (TrSwCommonsWebResponseStructured structuredObject : arrayStructuredObject) {
			try {
				setStrucuteredResponse(structuredObject);
				lastException = null;
				break;
			} catch (TrSwCrawlerSystemException ex) {
				lastException = ex;
			}
		}
		
		// Non-null here only when every candidate failed, so the caller receives the error from
		// the last candidate.
		if (lastException != null) {
			throw lastException;
		}
		
	}
	
	public void setStrucuteredResponse(TrSwCommonsWebResponseStructured structuredObject) throws TrSwCrawlerSystemException {
		
		setStrucuteredResponse(structuredObject, false);
		
	}
	
	public void setStrucuteredResponse(TrSwCommonsWebResponseStructured structuredObject, boolean force) throws TrSwCrawlerSystemException {
		
		logger.debug("## SET STRUCTURED RESPONSE");
		
		// Cleared first so that a failed conversion, or a class without the type annotation,
		// leaves null instead of a stale result.
		this.strucuteredResponse = null;
		
		try {
			
			// With force set, the given instance is stored without reading the response text.
			if (force) {
				this.strucuteredResponse = structuredObject;
				return;
			}
			
			logger.debug("## TEM ANNOTATION");
			
			if(TrSwCrawlerClassPropertyUtils.hasAnnotation(structuredObject, TrSwCommonsWebResponseStructureTypeAnnotation.class)) {
			
				Type type = structuredObject.getClass().getAnnotation(TrSwCommonsWebResponseStructureTypeAnnotation.class).type();
				
				logger.debug("## TIPO ANNOTATION "+type.toString());
				
				if (type.equals(Type.JSON)) {
					
					// Builds a new instance of the candidate's own class from the raw text, so the
					// candidate serves only as a class token.
					this.strucuteredResponse = (TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaJsonUtils.jsonToObjeto(structuredObject.getClass(), responseString);
					
				} else if (type.equals(Type.XML)) {
					
					// Strips one fixed default namespace declaration before unmarshalling and
					// writes the result back to responseString, so later reads see the altered
					// text.
					responseString = responseString.replace("xmlns=\"http://www.pucomex.serpro.gov.br/cct\"", "");
					this.strucuteredResponse = (TrSwCommonsWebResponseStructured) TrSwCrawlerSerializaXmlUtils.xmlToObjeto(structuredObject.getClass(), responseString);
					
				} else {
					// For NONE, HTML or TEXT the given instance is kept unchanged.
					this.strucuteredResponse = structuredObject;
				}
			}
			
		} catch (JsonProcessingException e) {
			logger.debug("## Resposta site: "+this.responseString);
			throw new TrSwCrawlerJsonConverterException("Houve uma mudança no layout da resposta do site do governo. Entre em contato com o suporte da Exemplo Sistemas. "+e.getMessage(), e);
		} catch (JAXBException e) {
			logger.debug("## Resposta site: "+this.responseString);
			throw new TrSwCrawlerXmlConverterException("Houve uma mudança no layout da resposta do site do governo. Entre em contato com o suporte da Exemplo Sistemas. "+e.getMessage(), e);
		} catch (IllegalArgumentException | IOException e) {
			throw new TrSwCrawlerSystemException(e);
		}
		
	}

}

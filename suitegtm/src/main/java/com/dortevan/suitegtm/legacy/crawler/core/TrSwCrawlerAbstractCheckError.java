/*
 * Abstract base for a rule that inspects a response page parsed by jsoup and throws
 * TrSwCrawlerSystemException when it detects an error. Subclasses supply checkError. The five
 * string properties start null and are only stored here, for subclasses to read through the
 * getters. Nothing in this class checks or combines them, so what each one means in a search is
 * decided by the subclass.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;

import org.jsoup.nodes.Document;

public abstract class TrSwCrawlerAbstractCheckError {

	private String type;
	private String searchMethod;
	private String searchKey;
	private String searchValue;
	private String innerXmlSearch;
	
	/**
	 * Verifica a página de resposta; lança exceção quando a regra identifica um erro.
	 * 
	 * @param document - página de resposta
	 * @throws TrSwCrawlerSystemException - erro identificado na página
	 */
	public abstract void checkError(Document document) throws TrSwCrawlerSystemException;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSearchMethod() {
		return searchMethod;
	}
	public void setSearchMethod(String searchMethod) {
		this.searchMethod = searchMethod;
	}
	public String getSearchKey() {
		return searchKey;
	}
	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}
	public String getSearchValue() {
		return searchValue;
	}
	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}
	public String getInnerXmlSearch() {
		return innerXmlSearch;
	}
	public void setInnerXmlSearch(String innerXmlSearch) {
		this.innerXmlSearch = innerXmlSearch;
	}
	
}

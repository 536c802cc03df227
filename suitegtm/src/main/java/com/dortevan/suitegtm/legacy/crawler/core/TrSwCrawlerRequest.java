/*
 * Pairs a URL with an ordered list of actions and tracks which actions have run through each
 * action's executed flag. The per-action methods take one-based indexes.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import java.util.List;

public class TrSwCrawlerRequest {
	
	public static final String GET 		 = "GET";
	public static final String PUT 		 = "PUT";
	public static final String POST 	 = "POST";
	public static final String DELETE 	 = "DELETE";
	public static final String FILE 	 = "FILE";
	public static final String DOWNLOAD	 = "DOWNLOAD";
	
	private String url;
	private List<TrSwCrawlerAbstractAction> actions;
	
	public TrSwCrawlerRequest(String url, List<TrSwCrawlerAbstractAction> actions) {
		this.url = url;
		this.actions = actions;
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public List<TrSwCrawlerAbstractAction> getActions() {
		return actions;
	}
	public void setActions(List<TrSwCrawlerAbstractAction> actions) {
		this.actions = actions;
	}
	
	public void setLastActionExecuted() {
		
		// Marks only the first action that has not yet run, in list order; if every action already
		// ran, nothing changes.
		for(TrSwCrawlerAbstractAction a : getActions()) {
			if(a.getExecuted()==false) {
				a.setExecuted(true);
				break;
			}
		}
		
	}
	
	public void setActionExecuted(int index) {
		// One-based: index 1 touches the first action, and 0 or a value above the list size throws
		// IndexOutOfBoundsException.
		TrSwCrawlerAbstractAction a = actions.get(index-1);
		a.setExecuted(true);
	}
	
	public void resetActionExecution(int index) {
		TrSwCrawlerAbstractAction a = actions.get(index-1);
		a.setExecuted(false);
	}
	
	public void resetAllAction() {
		
		for(TrSwCrawlerAbstractAction a : getActions()) {
			a.setExecuted(false);
		}
		
	}
	
}

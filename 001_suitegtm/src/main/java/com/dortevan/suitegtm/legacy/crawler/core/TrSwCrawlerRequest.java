/*
 * A request is a URL plus an ordered list of actions, each with an executed flag that these
 * methods set and clear; the index-based methods count actions from 1.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import java.util.Iterator;
import java.util.List;

public class TrSwCrawlerRequest {

	public static final String GET = "GET";

	public static final String PUT = "PUT";

	public static final String POST = "POST";

	public static final String FILE = "FILE";
	
	public static final String DOWNLOAD = "DOWNLOAD";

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

	/**
	 * Marks the first action not yet executed, so flags [true, false, false] become [true, true,
	 * false]; if every action is already executed nothing changes.
	 */
	public void setLastActionExecuted() {
		TrSwCrawlerAbstractAction action;
		for (Iterator<TrSwCrawlerAbstractAction> iterator = this.getActions().iterator(); iterator.hasNext();) {
			action = iterator.next();
			if (!action.getExecuted()) {
				action.setExecuted(true);
				break;
			}
		}
	}

	public void setActionExecuted(int index) {
		// Index 1 maps to actions.get(0); 0 or a value above the list size throws
		// IndexOutOfBoundsException.
		TrSwCrawlerAbstractAction action = actions.get(index - 1);
		action.setExecuted(true);
	}

	public void resetActionExecution(int index) {
		TrSwCrawlerAbstractAction action = actions.get(index - 1);
		action.setExecuted(false);
	}

	public void resetAllAction() {
		TrSwCrawlerAbstractAction action;
		for (Iterator<TrSwCrawlerAbstractAction> iterator = this.getActions().iterator(); iterator.hasNext();) {
			action = iterator.next();
			action.setExecuted(false);
		}
	}

}

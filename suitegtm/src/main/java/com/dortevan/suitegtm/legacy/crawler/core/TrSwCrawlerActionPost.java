/*
 * A step that adds a prefix and a suffix string to the common settings.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import java.util.List;

public class TrSwCrawlerActionPost extends TrSwCrawlerAbstractAction {

	public static final String PREFIX = "prefix";
	public static final String SUFIX = "sufix";

	private String prefix;
	private String sufix;

	/**
	 * Takes no parameter style, so parameterType keeps its default null for this step, unlike
	 * TrSwCrawlerActionGet and TrSwCrawlerActionPut, which fill in a default when given null.
	 */
	public TrSwCrawlerActionPost(String action, String method, String log, int beforeSleep, int afterSleep, String interrupt, List<TrSwCrawlerAbstractParam> params, List<TrSwCrawlerAbstractCheckError> checkError, String prefix, String sufix) {

		setAction(action);
		setMethod(method);
		setLog(log);
		setBeforeSleep(beforeSleep);
		setAfterSleep(afterSleep);
		setInterrupt(interrupt);
		setParams(params);
		setCheckError(checkError);
		setPrefix(prefix);
		setSufix(sufix);
		setExecuted(false);

	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setSufix(String sufix) {
		this.sufix = sufix;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSufix() {
		return sufix;
	}

}

/*
 * A step that carries a referer besides the common settings; when no parameter style is given, it
 * uses the name-value style.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import java.util.List;

public class TrSwCrawlerActionGet extends TrSwCrawlerAbstractAction {

	public static final String REFERER = "referer";
	private String referer;

	public TrSwCrawlerActionGet(String action, String method, String referer, String log, String parameterType, int beforeSleep, int afterSleep, String interrupt, List<TrSwCrawlerAbstractParam> params, List<TrSwCrawlerAbstractCheckError> checkError) {

		setAction(action);
		setMethod(method);
		setReferer(referer);
		setLog(log);
		// A null parameterType becomes PARAMETERS_TYPE_NAME_VALUE, while any other string, even an
		// empty one, is kept as given.
		setParameterType(parameterType == null ? PARAMETERS_TYPE_NAME_VALUE : parameterType);
		setBeforeSleep(beforeSleep);
		setAfterSleep(afterSleep);
		setInterrupt(interrupt);
		setParams(params);
		setCheckError(checkError);
		setExecuted(false);

	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

}

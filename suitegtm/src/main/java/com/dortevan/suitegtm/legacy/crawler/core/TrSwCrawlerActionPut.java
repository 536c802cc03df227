/*
 * A step with only the common settings, defaulting to the value-only parameter style.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import java.util.List;

public class TrSwCrawlerActionPut extends TrSwCrawlerAbstractAction {

	public static final String REFERER = "referer";

	public TrSwCrawlerActionPut(String action, String method, String log, String parameterType, int beforeSleep, int afterSleep, String interrupt, List<TrSwCrawlerAbstractParam> params, List<TrSwCrawlerAbstractCheckError> checkError) {

		setAction(action);
		setMethod(method);
		setLog(log);
		// A null parameterType becomes PARAMETERS_TYPE_ONLY_VALUE, the opposite default to
		// TrSwCrawlerActionGet.
		setParameterType(parameterType == null ? PARAMETERS_TYPE_ONLY_VALUE : parameterType);
		setBeforeSleep(beforeSleep);
		setAfterSleep(afterSleep);
		setInterrupt(interrupt);
		setParams(params);
		setCheckError(checkError);
		setExecuted(false);

	}

}

/*
 * Base for one configured crawler step, holding its target, method, log text, parameter style,
 * interrupt mode, sleeps before and after, an execution flag, its parameters and its error checks.
 * Subclass constructors fill the fields through the setters and start with executed set to false.
 * The string constants give the literal names that match these fields and the allowed values for
 * two of them, such as "true" and "loop" for interrupt; nothing in this class reads them.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import java.util.List;

public abstract class TrSwCrawlerAbstractAction {

	public static final String ACTION = "action";
	public static final String METHOD = "method";
	public static final String LOG = "log";
	public static final String PARAMETERS_TYPE = "parameterType";
	public static final String INTERRUPT = "interrupt";
	public static final String INTERRUPT_TRUE = "true";
	public static final String INTERRUPT_LOOP = "loop";
	public static final String PARAMS = "params";
	public static final String CHECK_ERROR = "checkError";
	public static final String BEFORE_SLEEP = "beforeSleep";
	public static final String AFTER_SLEEP = "afterSleep";
	public static final String PARAMETERS_TYPE_NAME_VALUE = "nameValue";
	public static final String PARAMETERS_TYPE_ONLY_VALUE = "onlyValue";

	private String action;
	private String method;
	private String parameterType;
	private String log;
	private String interrupt;
	/**
	 * Both sleep values stay zero when never set.
	 */
	private int beforeSleep;
	private int afterSleep;
	/**
	 * Stays false until setExecuted(true) is called; this class never changes it itself.
	 */
	private boolean executed;
	private List<TrSwCrawlerAbstractParam> params;
	private List<TrSwCrawlerAbstractCheckError> checkError;
	
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getLog() {
		return log;
	}
	public void setLog(String log) {
		this.log = log;
	}
	/**
	 * Declares a checked Exception although it only returns the stored list, so every caller must
	 * handle or rethrow it.
	 */
	public List<TrSwCrawlerAbstractParam> getParams() throws Exception {
		return params;
	}
	public void setParams(List<TrSwCrawlerAbstractParam> params) {
		this.params = params;
	}
	public List<TrSwCrawlerAbstractCheckError> getCheckError() {
		return checkError;
	}
	public void setCheckError(List<TrSwCrawlerAbstractCheckError> checkError) {
		this.checkError = checkError;
	}
	public String getInterrupt() {
		return interrupt;
	}
	public void setInterrupt(String interrupt) {
		this.interrupt = interrupt;
	}
	public int getBeforeSleep() {
		return beforeSleep;
	}
	public void setBeforeSleep(int beforeSleep) {
		this.beforeSleep = beforeSleep;
	}
	public int getAfterSleep() {
		return afterSleep;
	}
	public void setAfterSleep(int afterSleep) {
		this.afterSleep = afterSleep;
	}
	public boolean getExecuted() {
		return executed;
	}
	public void setExecuted(boolean executed) {
		this.executed = executed;
	}
	public String getParameterType() {
		return parameterType;
	}
	public void setParameterType(String parameterType) {
		this.parameterType = parameterType;
	}
	
}

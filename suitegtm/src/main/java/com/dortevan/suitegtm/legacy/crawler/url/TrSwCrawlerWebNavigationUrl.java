/*
 * Turns the ini description of a named method into a TrSwCrawlerRequest. getRequests takes the
 * method name, url ini and config ini from the context and reads the url section named after the
 * method. createRequest then scans keys "<method>.1", "<method>.2" and so on, stopping at the
 * first missing one. It builds one action per key, with the params and error checks stored under
 * the same index in the config ini. If the context holds a custom request for the method, its
 * sleep timings are copied onto the actions by position. The environment URL travels through a
 * static field that getRequests sets and createRequest(List) reads, so calls share that value.
 */
package com.dortevan.suitegtm.legacy.crawler.url;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.legacy.crawler.context.TrSwCrawlerWebContext;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractAction;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractCheckError;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractParam;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerActionGet;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerActionPost;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerActionPut;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerRequest;
import com.dortevan.suitegtm.legacy.crawler.enumeration.TrSwCrawlerEnumEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.json.JSONObject;

public class TrSwCrawlerWebNavigationUrl {


	/**
	 * Section names in the environment ini, each holding the base URL under TAG_URL.
	 */
	public static final String URL_PRODUCTION = "url-production";

	public static final String URL_TRAINING = "url-training";

	public static final String URL_DEVELOPMENT = "url-development";
	
	public static final String TAG_URL= "url";

	/**
	 * Static and shared by all callers. getRequests writes it before building and
	 * createRequest(List) reads it, so calling createRequest directly uses whatever was stored
	 * last, or null.
	 */
	public static  String enviromentUrl;

	private static Logger logger = LogManager.getLogger(TrSwCrawlerWebNavigationUrl.class);

	/**
	 * Method for mapping requests
	 * 
	 * @param navigationContext
	 * @return
	 * @throws EnvironmentConfigurationException
	 */
	public static TrSwCrawlerRequest getRequests(TrSwCrawlerWebContext navigationContext) throws Exception {
		try{
			enviromentUrl = navigationContext.getEnvironmentUrl();
			String method = navigationContext.getMethod();
			Wini urlWini = navigationContext.getUrlWini();
			Wini configWini = navigationContext.getConfigWini();
			// A method with no section in the url ini is reported with its name.
			Profile.Section sectionsUrls = urlWini.get(method);
			if(sectionsUrls == null){
				throw new EnvironmentConfigurationException("Não foi localizado o método " + method + " no Ini de configuracao");
			}
			TrSwCrawlerRequest requestOriginal = createRequest(method, sectionsUrls, configWini);
			
			//Utilizar os temporizadores da requisição customizada
			TrSwCrawlerRequest customRequest = navigationContext.getCustomRequest(method);
			if(customRequest != null){
				List<TrSwCrawlerAbstractAction> customAbstractActions = customRequest.getActions();
				List<TrSwCrawlerAbstractAction> originalAbstractActions = requestOriginal.getActions();
				// The loop runs over the custom actions and reads the original action at the same
				// position. The custom request must therefore have no more actions than the ini
				// defines, or get(i) throws IndexOutOfBoundsException. Only the before and after
				// sleeps are copied.
				for (int i = 0; i < customAbstractActions.size(); i++) {
					TrSwCrawlerAbstractAction customAction = customAbstractActions.get(i);
					TrSwCrawlerAbstractAction originalAction = originalAbstractActions.get(i);
					originalAction.setBeforeSleep(customAction.getBeforeSleep());
					originalAction.setAfterSleep(customAction.getAfterSleep());
				}
			}
			return requestOriginal;
		}catch(EnvironmentConfigurationException e){
			throw new EnvironmentConfigurationException(e);
		}
	}

	/**
	 * Method responsible for creating requests
	 * 
	 * @param method
	 * @param sectionsUrls
	 * @param configWini
	 * @return
	 * @throws Exception
	 */
	public static TrSwCrawlerRequest createRequest(String method, Profile.Section sectionsUrls, Wini configWini) throws Exception {
		boolean doLoop = true; 
		int index = 1;
		List<TrSwCrawlerAbstractAction> actions = new ArrayList<TrSwCrawlerAbstractAction>();
		while(doLoop){
			// For method "login" this reads "login.1", "login.2" and so on. The same index picks
			// param.<index>.n and checkError.<index>.n from the config ini.
			String json = sectionsUrls.get(method.concat(".").concat(String.valueOf(index)));
			if(json == null){
				break;
			}
			// Either list may be null when the config ini or its section is absent, and it reaches
			// the action as null.
			List<TrSwCrawlerAbstractParam> params = TrSwCrawlerWebNavigationConfig.getParams(configWini, method, index);
			List<TrSwCrawlerAbstractCheckError> checkErrors = TrSwCrawlerWebNavigationConfig.getCheckErrors(configWini, method, index);
			actions.add(createAction(json,params,checkErrors));
			index++;
		}
		logger.debug("Total de " + actions.size() + " ações mapeadas");
		return createRequest(actions);
	}

	/**
	 * Method responsible for creating the correct objects according to the informed json
	 * 
	 * @param json
	 * @return
	 */
	public static  TrSwCrawlerAbstractAction createAction(String json, List<TrSwCrawlerAbstractParam> params, List<TrSwCrawlerAbstractCheckError> checkErrors) {
		JSONObject object = new JSONObject(json);
		return createAction(object,params,checkErrors);
	}
	/**
	 * Method responsible for creating the correct objects according to the informed object
	 * @param object
	 * @return
	 */
	public static  TrSwCrawlerAbstractAction createAction(JSONObject object, List<TrSwCrawlerAbstractParam> params, List<TrSwCrawlerAbstractCheckError> checkErrors) {
		// Absent fields become null and absent sleeps become 0. getInt is used for the sleeps, so
		// they must be numeric.
		String action = object.isNull("action") ? null : object.getString("action");
		String method = object.isNull("method") ? null : object.getString("method");
		String log    = object.isNull("log")    ? null : object.getString("log");
		String parameterType    = object.isNull("parameterType")    ? null : object.getString("parameterType");
		String interrupt    = object.isNull("interrupt")    ? null : object.getString("interrupt");
		int beforeSleep = object.isNull("beforeSleep") ? 0 : object.getInt("beforeSleep");
		int afterSleep  = object.isNull("afterSleep")  ? 0 : object.getInt("afterSleep");
		// Dispatch on method is case-sensitive, unlike the config types. GET adds referer, PUT and
		// DELETE share the put class, and DOWNLOAD adds prefix and sufix. Anything else, including
		// "POST", null or lowercase "get", becomes a post action with null prefix and sufix.
		if ("GET".equals(method)){
			String referer = object.isNull("referer") ? null : object.getString("referer");
			return new TrSwCrawlerActionGet(action, method, referer, log, parameterType, beforeSleep, afterSleep, interrupt, params, checkErrors);
		}else if ("PUT".equals(method) || "DELETE".equals(method)){
			return new TrSwCrawlerActionPut(action, method, log, parameterType, beforeSleep, afterSleep, interrupt, params, checkErrors);
		}else if ("DOWNLOAD".equals(method)){
			String prefix = object.isNull("prefix") ? null : object.getString("prefix");
			String sufix  = object.isNull("sufix")  ? null : object.getString("sufix");
			return new TrSwCrawlerActionPost(action, method, log, beforeSleep, afterSleep, interrupt, params, checkErrors, prefix, sufix);
		}else{
			return new TrSwCrawlerActionPost(action, method, log, beforeSleep, afterSleep, interrupt, params, checkErrors, null, null);
		}
	}

	/**
	 * Method responsible for creating the request
	 * 
	 * @param actions
	 * @return
	 * @throws Exception 
	 */
	public static TrSwCrawlerRequest createRequest(List<TrSwCrawlerAbstractAction> actions) throws Exception {
		// Uses the static enviromentUrl last stored by getRequests.
		return new TrSwCrawlerRequest(enviromentUrl, actions);
	}
	
	/**
	 * Method that returns the correct url of ini according to the environment
	 *
	 * @param enviromentWini
	 * @param enviroment
	 * @return
	 * @throws EnvironmentConfigurationException 
	 */
	public static String getUrl(Wini enviromentWini, TrSwCrawlerEnumEnvironment enviroment) throws EnvironmentConfigurationException {
		String url = null;
		Profile.Section section = null;
		// Development and training pick their own sections; every other value, including null,
		// falls to production.
		if ( TrSwCrawlerEnumEnvironment.development.equals(enviroment) ) {
			section = enviromentWini.get(URL_DEVELOPMENT);
		} else if ( TrSwCrawlerEnumEnvironment.training.equals(enviroment) ) {
			section = enviromentWini.get(URL_TRAINING);
		} else {
			section = enviromentWini.get(URL_PRODUCTION);
		}
		
		// The chosen section must exist in the ini; the url key's value is returned, or null if
		// the key is absent.
		url = section.get(TAG_URL);
		
		return url;
	}

}

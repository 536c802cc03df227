/*
 * Builds crawler parameter and error-check objects from JSON text. They come either one at a time
 * into an instance list or in bulk from an ini section. The static getParams and getCheckErrors
 * read the section named by the method and scan keys "param.<index>.<n>" and
 * "checkError.<index>.<n>". n counts up from 1 and the scan stops at the first missing key. Each
 * value is parsed as JSON and dispatched on its "type" field to a concrete class. Entries with an
 * unknown or absent type are dropped without error, and a gap in numbering ends the scan early.
 */
package com.dortevan.suitegtm.legacy.crawler.url;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractCheckError;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractParam;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerCheckErrorExists;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerCheckErrorMessage;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerCheckErrorValue;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerParamDynamic;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerParamFixed;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerParamOnPage;

import java.util.ArrayList;
import java.util.List;

import org.ini4j.Profile;
import org.ini4j.Wini;
import org.json.JSONObject;

/**
 * Classe responsável por mapear os parâmetros e verificações de erro da seção do ini
 */
public class TrSwCrawlerWebNavigationConfig {

	/**
	 * Key prefixes for config entries, joined as prefix, ".", the action index, ".", and a counter
	 * starting at 1.
	 */
	public static final String PARAM = "param";
	public static final String CHECK_ERROR = "checkError";

	/**
	 * Filled only through addParam; getParams returns this same list, so callers that change it
	 * change this object's state.
	 */
	private List<TrSwCrawlerAbstractParam> params;

	public TrSwCrawlerWebNavigationConfig(){
		this.params = new ArrayList<TrSwCrawlerAbstractParam>();
	}

	public List<TrSwCrawlerAbstractParam> getParams() {
		return params;
	}

	/**
	 * JSONObject throws on malformed text, so a bad string fails here before anything is added.
	 */
	public void addParam(String json) {
		JSONObject o = new JSONObject(json);
		this.addParam(o);
	}

	public void addParam(JSONObject o) {
		TrSwCrawlerAbstractParam action = createParam(o);
		// createParam yields null when the type is missing or unknown, so such input is skipped
		// rather than stored as null.
		if(action!=null){
			this.params.add(action);
		}
	}

	/**
	 * Método que cria um objeto de parâmetro de acordo com o json informado
	 * 
	 * @param json
	 * @return
	 */
	private static TrSwCrawlerAbstractParam createParam(String json) {
		JSONObject o = new JSONObject(json);
		return createParam(o);
	}

	/**
	 * Criação do objeto de parametro
	 * 
	 * @param o
	 * @return
	 */
	private static TrSwCrawlerAbstractParam createParam(JSONObject o) {
		TrSwCrawlerAbstractParam action = null;
		// isNull is true for an absent key or a JSON null, so missing fields become null instead
		// of making getString throw. sendType defaults to "urlEncoded".
		String type  = o.isNull("type")  ? null : o.getString("type");
		String contentType  = o.isNull("contentType")  ? null : o.getString("contentType");
		String key   = o.isNull("key")   ? null : o.getString("key");
		String value = o.isNull("value") ? null : o.getString("value");
		String sendType = o.isNull("sendType")  ? "urlEncoded" : o.getString("sendType");
		// Type matching ignores case. For example, {"type":"ONPAGE","key":"k","search":"s"}
		// becomes an onPage param with search "s" and sendType "urlEncoded". Fixed passes value,
		// onPage passes search and dynamic passes iniTAG, all in the same constructor position.
		if("fixed".equalsIgnoreCase(type)){
			TrSwCrawlerParamFixed paramFixed  = new TrSwCrawlerParamFixed(type, contentType,key,value, sendType);
			action = paramFixed;
		}else if("onPage".equalsIgnoreCase(type)){
			String search = o.isNull("search") ? null : o.getString("search");
			TrSwCrawlerParamOnPage paramOnPage  = new TrSwCrawlerParamOnPage(type, contentType,key,search, sendType);
			action = paramOnPage;
		}else if("dynamic".equalsIgnoreCase(type)){
			String iniTag = o.isNull("iniTAG") ? null : o.getString("iniTAG");
			TrSwCrawlerParamDynamic paramDynamic  = new TrSwCrawlerParamDynamic(type, contentType,key,iniTag, sendType);
			action = paramDynamic;
		}
		return action;
	}

	/**
	 * Creates a object from the string informed
	 * 
	 * @param json
	 * @return
	 */
	private static TrSwCrawlerAbstractCheckError createCheckError(String json) {
		JSONObject o = new JSONObject(json);
		return createCheckError(o);
	}

	/**
	 * Método construtor de acordo com o parâmetro informado
	 * 
	 * @param o
	 * @return
	 */
	private static TrSwCrawlerAbstractCheckError createCheckError(JSONObject o) {
		TrSwCrawlerAbstractCheckError checkError = null;
		// Same null defaulting as createParam; the JSON "method" field becomes the search method.
		String type         = o.isNull("type")  ? null : o.getString("type");
		String searchMethod = o.isNull("method")  ? null : o.getString("method");
		String searchKey    = o.isNull("key")  ? null : o.getString("key");
		String searchValue  = o.isNull("value")  ? null : o.getString("value");
		String innerSearch  = o.isNull("innerXmlSearch")  ? null : o.getString("innerXmlSearch");
		// Exists and message both take innerXmlSearch, while value takes the "value" field. Any
		// other type, including null, returns null and the entry is ignored by callers.
		if("exists".equalsIgnoreCase(type)){
			TrSwCrawlerCheckErrorExists checkErrorExists = new TrSwCrawlerCheckErrorExists(type,searchMethod,searchKey,innerSearch);
			checkError = checkErrorExists;
		}else if("value".equalsIgnoreCase(type)){
			TrSwCrawlerCheckErrorValue checkErrorValue = new TrSwCrawlerCheckErrorValue(type,searchMethod,searchKey,searchValue);
			checkError = checkErrorValue;
		}else if("message".equalsIgnoreCase(type)){
			TrSwCrawlerCheckErrorMessage CheckErrorMessage = new TrSwCrawlerCheckErrorMessage(type,searchMethod,searchKey,innerSearch);
			checkError = CheckErrorMessage;
		}
		return checkError;
	}

	/**
	 * Método de busca de parâmetros de configuração de uma config
	 * 
	 * @param configWini
	 * @param method
	 * @param index
	 * @return
	 * @throws EnvironmentConfigurationException 
	 */
	public static List<TrSwCrawlerAbstractParam> getParams(Wini configWini, String method, int index) throws EnvironmentConfigurationException {
		// Returns null, not an empty list, when there is no config; createRequest passes that null
		// straight into the action. Only this method rejects a null method name.
		if(configWini==null){
			return null;
		}
		if(method==null){
			throw new EnvironmentConfigurationException("O parâmetro method deve ser preenchido.");
		}
		// The section must share the method's name; without it the result is null.
		Profile.Section sectionsConfig = configWini.get(method);
		if(sectionsConfig == null){
			return null;
		}
		boolean doLoop = true; 
		int i = 1;
		List<TrSwCrawlerAbstractParam> actions = new ArrayList<TrSwCrawlerAbstractParam>();
		while(doLoop){
			// For index 2 this reads param.2.1, param.2.2 and so on until a key is absent.
			String json = sectionsConfig.get(PARAM + "." + index + "." + i);
			if(json == null){
				break;
			}
			TrSwCrawlerAbstractParam action = createParam(json);
			if(action!=null){
				actions.add(action);
			}
			i++;
		}
		return actions;
	}

	/**
	 * Método de busca das verificações de erro de uma config
	 * 
	 * @param configWini
	 * @param method
	 * @param index
	 * @return
	 * @throws EnvironmentConfigurationException 
	 */
	public static List<TrSwCrawlerAbstractCheckError> getCheckErrors(Wini configWini, String method, int index) throws EnvironmentConfigurationException {
		// Same scan as getParams, but a null method is not checked here and goes straight to the
		// ini lookup.
		if(configWini==null){
			return null;
		}
		Profile.Section sectionsConfig = configWini.get(method);
		if(sectionsConfig == null){
			return null;
		}
		boolean doLoop = true; 
		int i = 1;
		List<TrSwCrawlerAbstractCheckError> checkErros = new ArrayList<TrSwCrawlerAbstractCheckError>();
		while(doLoop){
			// For index 1 this reads checkError.1.1, checkError.1.2 and so on.
			String json = sectionsConfig.get(CHECK_ERROR + "." + index + "." + i);
			if(json == null){
				break;
			}
			TrSwCrawlerAbstractCheckError checkErro = createCheckError(json);
			if(checkErro!=null){
				checkErros.add(checkErro);
			}
			i++;
		}
		return checkErros;
	}



}

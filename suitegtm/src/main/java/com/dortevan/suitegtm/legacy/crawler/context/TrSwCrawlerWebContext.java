/*
 * Holds the shared state of one crawler session: three parsed INI sources, the target URL, the
 * method string and request parameters, the last response and certificate used, named custom
 * requests and a flag for saving the last page. The constructor loads all three INI sources, so a
 * loading failure surfaces there as EnvironmentConfigurationException. Request parameters come
 * from setParam, loadParams or setParams, and the last parsed page is reached through the stored
 * response.
 */
package com.dortevan.suitegtm.legacy.crawler.context;

import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerRequest;
import com.dortevan.suitegtm.legacy.crawler.enumeration.TrSwCrawlerEnumConfig;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.ini4j.Profile;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

public class TrSwCrawlerWebContext extends AbstractWebNavigationContext {

	private Wini enviromentWini;
	private Wini urlWini;
	private Wini configWini;
	private String environmentUrl;
	private String method;
	private HashMap<String, String> params;
	private File mainWorkspaceFolder;
	private TrSwCommonsWebResponse response;
	private String lastUsedCertificate;
	private HashMap<String, TrSwCrawlerRequest> customRequest;
	/**
	 * Controla o salvamento em disco da última página navegada.
	 */
	private boolean saveHTMLFile = true;
	
	/**
	 * Loads the environment INI from a file path, then the URL and configuration INI from streams,
	 * in that order; if one load throws, the later ones are not attempted and no instance is
	 * created.
	 */
	public TrSwCrawlerWebContext(String iniEnviromentFilePath, InputStream iniUrl, InputStream iniConfig) throws EnvironmentConfigurationException {
		
		setEnviromentWini(iniEnviromentFilePath);
		setUrlWini(iniUrl);
		setConfigWini(iniConfig);
	
	}

	public boolean isToSaveHTMLFile() {
		
		return saveHTMLFile;
		
	}

	public void setSaveHTMLFile(boolean saveHTMLFile) {
		this.saveHTMLFile = saveHTMLFile;
	}

	public String getEnvironmentUrl() {
		
		return environmentUrl;
		
	}

	public void setEnvironmentUrl(String environmentUrl) {
		this.environmentUrl = environmentUrl;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public HashMap<String, String> getParams() {
		return params;
	}
	
	public String getParam(String key) {
		
		String retorno = null;
		
		if(params.containsKey(key)) {
			
			retorno = params.get(key);
			
		}
		
		return retorno;
		
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	/**
	 * Creates the map on first use, so this works even before setParams or loadParams; an existing
	 * key has its value replaced.
	 */
	public void setParam(String key, String value) {
		
		if(params == null) {
			
			params = new HashMap<String, String>();
			
		}
		
		params.put(key, value);
		
	}
	
	/**
	 * Builds a new map from every key of the PARAMS section and replaces the current map with it,
	 * so entries added earlier through setParam are discarded. A missing section throws a plain
	 * Exception; a present but empty section leaves an empty map.
	 */
	public void loadParams(Wini wini) throws Exception {
		HashMap<String,String> paramsList = new HashMap<String,String>();
		Profile.Section sectionParam = wini.get(TrSwCrawlerEnumConfig.PARAMS.getTag());
		
		if(sectionParam == null) {
			throw new Exception("Não foi localizada a parametrização de ["+TrSwCrawlerEnumConfig.PARAMS.getTag()+"] no INI.");
		
		}
		
		for(String key : sectionParam.keySet()) {
			String val = sectionParam.get(key);
			paramsList.put(key, val);
			
		}
		
		setParams(paramsList);
	}

	public File getMainWorkspaceFolder() {
		return mainWorkspaceFolder;
	}
	
	public void setMainWorkspaceFolder(File mainWorkspaceFolder) {
		this.mainWorkspaceFolder = mainWorkspaceFolder;
	}
	
	public Wini getEnviromentWini() {
		return enviromentWini;
	}
	
	public void setEnviromentWini(String enviromentWini) throws EnvironmentConfigurationException {
		this.enviromentWini = IniUtils.loadWiniInstance(enviromentWini);
		
	}
	
	public Wini getUrlWini() {
		return urlWini;
	}
	
	public void setUrlWini(InputStream urlWini) throws EnvironmentConfigurationException {
		this.urlWini = IniUtils.loadWiniInstance(urlWini);
		
	}
	
	public Wini getConfigWini() {
		return configWini;
	}

	public void setConfigWini(InputStream configWini) throws EnvironmentConfigurationException {
		this.configWini = IniUtils.loadWiniInstance(configWini);
		
	}

	public TrSwCommonsWebResponse getResponse() {
		return response;
	}

	public void setResponse(TrSwCommonsWebResponse response) {
		this.response = response;
	}
	
	/**
	 * Follows the response, then its body, to the parsed document, returning null as soon as
	 * either link is missing, so callers cannot tell "no response" from "no body".
	 */
	public Document getLastDocument() {
		
		if(response == null) {
			
			return null;
			
		}
		
		if(response.getBody() == null) {
			
			return null;
			
		}
		
		return response.getBody().getResponseDocument();
		
	}

	/**
	 * Returns the current local time as twelve digits (year, month, day, hour and minute) in the
	 * default time zone; a new formatter is built on each call.
	 */
	public String getDatetime() {
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
		Date date = new Date();
		
		return dateFormat.format(date);
		
	}
	
	public String getLastUsedCertificate() {
		return lastUsedCertificate;
	}

	public void setLastUsedCertificate(String lastUsedCertificate) {
		this.lastUsedCertificate = lastUsedCertificate;
	}
	
	/**
	 * Returns null both when no map was set and when the name is not in it.
	 */
	public TrSwCrawlerRequest getCustomRequest(String requestName) {
		
		if(customRequest == null) {
			
			return null;
			
		}
		
		return customRequest.get(requestName);
		
	}
	
	public void setCustomRequest(HashMap<String, TrSwCrawlerRequest> customRequest) {
		
		this.customRequest = customRequest;
		
	}
	
	@Override
	public TrSwCrawlerWebContext clone() {
	    
		return null;
	  
	}
}

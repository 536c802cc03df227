/*
 * Crawler parameter whose value is filled in at run time from one of two sources: an INI-style
 * key/value map, looked up by the stored tag, or the whole content of a file. The constructor
 * records only metadata and the tag, so the value stays unset until one of the setValueFrom
 * methods is called.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrSwCrawlerParamDynamic extends TrSwCrawlerAbstractParam{
	
	private static Logger logger = LogManager.getLogger(TrSwCrawlerParamDynamic.class);
	
	public final static String DYNAMIC = "dynamic";
	
	public final static String INI_TAG = "iniTAG";
	
	public String iniTag;
	
	public TrSwCrawlerParamDynamic(String type, String contentType, String key, String iniTag, String sendType) {
		
		this.setType(type);
		this.setContentType(contentType);
		this.setKey(key);
		this.setIniTag(iniTag);
		this.setSendType(sendType);
		
	}
	
	public void setIniTag(String iniTag) {
		this.iniTag = iniTag;
	}
	
	public void setValueFromIni(HashMap<String,String> iniParams) {
		
		// HashMap.get returns null for a missing tag, so the value becomes null rather than empty.
		String iniValue = iniParams.get(iniTag);
		setValue(iniValue);
		
	}
	
	public void setValueFromFile(String filePath) {
		
		setValueFromFile(filePath, StandardCharsets.UTF_8);
		
	}
	
	public void setValueFromFile(String filePath, Charset encoding) {
		
		// Stays empty when reading fails, so a missing or unreadable file gives an empty value and
		// the error is only logged.
		String fileContent = "";
			
		try {
		
			byte[] encoded = Files.readAllBytes(Paths.get(filePath));
			fileContent = new String(encoded, encoding);
			
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		
		setValue(fileContent);
		
	}
	
	
	
}

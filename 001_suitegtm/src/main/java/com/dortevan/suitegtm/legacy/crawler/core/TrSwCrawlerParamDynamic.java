/*
 * A request parameter whose value is filled at run time, either from the INI parameter map under
 * the key held in iniTag or from the whole content of a file; type, content type, key and send
 * type go through inherited setters.
 */
package com.dortevan.suitegtm.legacy.crawler.core;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

public class TrSwCrawlerParamDynamic extends TrSwCrawlerAbstractParam {

	public static final String DYNAMIC ="dynamic";
	public static final String INI_TAG ="iniTAG";
	
	public String iniTag ;
		
	public TrSwCrawlerParamDynamic(String type, String contentType, String key, String iniTag,String sendType) {
		this.setType(type);
		this.setContentType(contentType);
		this.setKey(key);
		this.setIniTag(iniTag);
		this.setSendType(sendType);
	}
	 
	public void setIniTag(String iniTag) {
		this.iniTag = iniTag;
	}
	
	public void setValueFromIni(HashMap<String, String> iniParams) {
		
		// A tag absent from the map sets the value to null.
		String iniValue = iniParams.get(iniTag);
		this.setValue(iniValue);
		
	}
	
	public void setValueFromFile(String filePath) {
		this.setValueFromFile(filePath, StandardCharsets.UTF_8);
	}
	
	public void setValueFromFile(String filePath, Charset encoding) {
		
		String fileContent = "";
		
		// The whole file is read into memory; on an IOException the stack trace is printed and the
		// value becomes an empty string.
		try {
			byte[] encoded = Files.readAllBytes(Paths.get(filePath));
			fileContent = new String(encoded, encoding);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.setValue(fileContent);
		
	}
	
}

/*
 * Three run environments, each with a human-readable Portuguese description returned by
 * getDescription.
 */
package com.dortevan.suitegtm.legacy.crawler.enumeration;

public enum TrSwCrawlerEnumEnvironment {
	
	production("Ambiente de Produção"),
	training("Ambiente de Treinamento"),
	development("Ambiente de Desenvolvimento");
	
	
	private final String description;
	
	
	TrSwCrawlerEnumEnvironment(String descr) {
		description = descr;
	}
	
	
	public String getDescription() {
		return description;
	}
	
	
}

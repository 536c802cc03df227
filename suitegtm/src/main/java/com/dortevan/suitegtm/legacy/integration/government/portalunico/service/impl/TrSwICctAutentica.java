/*
 * Contract for logging in through a crawler and returning the raw web response; implementations
 * may throw any exception.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.service.impl;

import com.dortevan.suitegtm.legacy.crawler.TrSwCrawler;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;

public interface TrSwICctAutentica {

	public TrSwCommonsWebResponse autenticar(TrSwCrawler crawler) throws Exception;

}

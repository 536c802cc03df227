package com.dortevan.suitegtm.commons.webnavigation.siscoserv.core;

import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractParam;

/**
 * Parâmetro de uma requisição do Siscoserv: o mesmo desenho do parâmetro do crawler legado
 * (type, contentType, key, value).
 */
public abstract class AbstractParam extends TrSwCrawlerAbstractParam {

}

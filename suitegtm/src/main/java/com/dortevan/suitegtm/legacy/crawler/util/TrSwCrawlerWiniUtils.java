/*
 * Reads crawler settings from an ini4j Wini, each key looked up under the section whose name is
 * the CONFIG tag.
 */
package com.dortevan.suitegtm.legacy.crawler.util;

import com.dortevan.suitegtm.legacy.crawler.enumeration.TrSwCrawlerEnumConfig;
import com.dortevan.suitegtm.legacy.crawler.enumeration.TrSwCrawlerEnumParamsConfig;

import org.apache.commons.lang3.StringUtils;
import org.ini4j.Wini;

public class TrSwCrawlerWiniUtils {

    public static String getMethod (Wini wini) {

        return wini.get(TrSwCrawlerEnumConfig.CONFIG.getTag(), TrSwCrawlerEnumParamsConfig.METHOD.getTag());
    }

    public static String getUrlWs (Wini wini, String urlDefault) {

        final String urlIni = wini.get(TrSwCrawlerEnumConfig.CONFIG.getTag(), TrSwCrawlerEnumParamsConfig.URL.getTag());
        // A missing key (null) or an empty value both yield urlDefault; any other value from the
        // file wins.
        return StringUtils.isEmpty(urlIni) ? urlDefault : urlIni;
    }
}

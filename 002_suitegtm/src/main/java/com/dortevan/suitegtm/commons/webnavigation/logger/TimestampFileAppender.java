package com.dortevan.suitegtm.commons.webnavigation.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.RollingFileAppender;

/**
 * Classe apêndice de log que possui o stamp (carimbo de informações) no nome do arquivo.
 */
public class TimestampFileAppender extends RollingFileAppender {

	/**
	 * Expands %d{pattern} or %date{pattern} (any case) into the current time in that
	 * SimpleDateFormat pattern, and %t into the calling thread's name, before handing the name to
	 * RollingFileAppender.
	 */
	@Override
	public void setFile(String fileName) {
		// Obtem todas as variáveis de data para substituir pelo real..
		final Matcher dateMatcher = Pattern.compile("%d(?:ate)?\\{([^\\{\\}]+)\\}", Pattern.CASE_INSENSITIVE).matcher(fileName);
		// A single timestamp is shared, so every date placeholder in one name shows the same
		// instant.
		final Date now = new Date();
		while (dateMatcher.find()) {
			final String dateFormat = dateMatcher.group(1);
			final SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
			fileName = dateMatcher.replaceFirst(formatter.format(now));
			// replaceFirst returns a new string, so the matcher is pointed at it again and the
			// next placeholder is found from the start.
			dateMatcher.reset(fileName);
		}
		final Matcher threadMatcher = Pattern.compile("%t", Pattern.CASE_INSENSITIVE).matcher(fileName);
		while (threadMatcher.find()) {
			fileName = threadMatcher.replaceFirst(Thread.currentThread().getName());
			threadMatcher.reset(fileName);
		}
		super.setFile(fileName);
	}
}

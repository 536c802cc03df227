/*
 * Writes a block of environment details (host name and address, user, operating system, working
 * directory and Java runtime) to the log at the start of a run, and builds one file appender for
 * the session. That appender is kept in a static field and attached to the logger of the package
 * two levels above this class, so classes under that package also write to the session file.
 * `sessionExecutionLoggerConfigure` closes and replaces any earlier appender.
 * `sessionExecutionLoggerRetrieve` returns the current appender, or null before the first
 * configure call.
 */
package com.dortevan.suitegtm.commons.webnavigation.logger;

import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.LabelKey;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LoggerUtils {

	public static final String SESSION_EXECUTION_APPENDER_NAME = "navigationLogFile";

	private static final Logger logger = Logger.getLogger(I18nUtils.class);

	private static SessionExecutionFileAppender sessionExecutionFileAppender;

	public static void logExecutionHeader(String applicationName, String version) {
		// Used for both host name and host address when the local host cannot be resolved, so the
		// header is still written in full.
		final String UNKNOWN_INFO = I18nUtils.getLabel(LabelKey.SW_UNKNOWN_INFORMATION);
		logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_LINE_SEPARATOR));
		logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_DEFAULT_HEADER, applicationName, version));
		logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_LINE_SEPARATOR));
		String hostName, hostAddress;
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			hostName = localhost.getHostName();
			hostAddress = localhost.getHostAddress();
		} catch (UnknownHostException e) {
			hostName = UNKNOWN_INFO;
			hostAddress = UNKNOWN_INFO;
		}
		logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_HOST_NAME, hostName));
		logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_HOST_ADDRESS, hostAddress));
		logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_USERNAME, System.getProperty("user.name")));
		logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_OPERATIONAL_SYSTEM, System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("sun.os.patch.level"), System.getProperty("os.arch")));
		logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_USER_DIR, System.getProperty("user.dir")));
		logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_JAVA_INFO, System.getProperty("java.runtime.version"), System.getProperty("java.home")));
		logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_LINE_SEPARATOR));
	}

	public static SessionExecutionFileAppender sessionExecutionLoggerConfigure(String logFileName) {
		// Closing the previous appender releases its file before the static field points to the
		// new one.
		if (sessionExecutionFileAppender != null) {
			sessionExecutionFileAppender.close();
		}
		sessionExecutionFileAppender = new SessionExecutionFileAppender();
		sessionExecutionFileAppender.setName(SESSION_EXECUTION_APPENDER_NAME);
		sessionExecutionFileAppender.setFile(logFileName);
		// Each line gets a day-first timestamp, the level, the simple class name and the message.
		sessionExecutionFileAppender.setLayout(new PatternLayout("[%d{dd/MM/yyyy HH:mm:ss}] - [%p] %C{1} -> %m%n"));

		// The pattern captures everything before the last two dot-separated segments: for
		// `com.dortevan.suitegtm.commons.webnavigation.logger.LoggerUtils` it yields
		// `com.dortevan.suitegtm.commons.webnavigation`.
		String basePackage = DataExtractionUtils.retrieveRegexGroupContent(LoggerUtils.class.getName(), "^(.+)\\.[^\\.]+\\." + LoggerUtils.class.getSimpleName());
		Logger.getLogger(basePackage).addAppender(sessionExecutionFileAppender);
		return sessionExecutionFileAppender;
	}

	public static SessionExecutionFileAppender sessionExecutionLoggerRetrieve() {
		return sessionExecutionFileAppender;
	}
}

/*
 * Writes a run header to the log: the application name and version framed by separator lines, then
 * host name and address, user, operating system, working directory and Java runtime details. Every
 * line's text comes from a MessageKey resolved through I18nUtils, with the gathered values passed
 * as format parameters.
 */
package com.dortevan.suitegtm.commons.webnavigation.logger;

import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.LabelKey;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logger utility functions
 */
public class LoggerUtils {

    public static final String SESSION_EXECUTION_APPENDER_NAME = "navigationLogFile";

    private static final Logger logger = LogManager.getLogger(I18nUtils.class);

    private static SessionExecutionFileAppender sessionExecutionFileAppender;

    /**
     * Logs a message representing the navigation started including some debug
     * information
     *
     * @param applicationName name of the navigation component
     * @param version version of the navigation component
     */
    public static void logExecutionHeader(String applicationName, String version) {
        // Localized label that stands in for both host fields when the local host cannot be
        // resolved.
        String UNKNOWN_INFO = I18nUtils.getLabel(LabelKey.SW_UNKNOWN_INFORMATION);
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_LINE_SEPARATOR));
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_DEFAULT_HEADER, applicationName, version));
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_LINE_SEPARATOR));
        String hostName, hostAddress;

        // An UnknownHostException does not abort the header; both host values fall back to the
        // unknown label so the remaining lines are still logged.
        try {
            InetAddress host = InetAddress.getLocalHost();
            hostName = host.getHostName();
            hostAddress = host.getHostAddress();
        } catch (UnknownHostException ex) {
            hostName = UNKNOWN_INFO;
            hostAddress = UNKNOWN_INFO;
        }
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_HOST_NAME, hostName));
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_HOST_ADDRESS, hostAddress));
        // System.getProperty returns null for any property the JVM does not set, such as the
        // vendor-specific sun.os.patch.level, and that null is passed on as the message parameter.
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_USERNAME, System.getProperty("user.name")));
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_OPERATIONAL_SYSTEM,
                System.getProperty("os.name"), System.getProperty("os.version"),
                System.getProperty("sun.os.patch.level"), System.getProperty("os.arch")));
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_USER_DIR, System.getProperty("user.dir")));
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_JAVA_INFO, System.getProperty("java.runtime.version"), System.getProperty("java.home")));
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_LOG_LINE_SEPARATOR));
    }
}

package com.dortevan.suitegtm.commons.webnavigation.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.LabelKey;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;

/**
 * <p>
 * Exception class to mark unexpected HTTP status at a response.
 * </p>
 * 
 */
public class UnexpectedHttpStatusException extends WebNavigationException {

    private static final long serialVersionUID = 1329956719182433682L;

    /**
     * <p>
     * Builds the message that is meant to be human friendly for some common HTTP
     * status codes, and raw (such as "500 Internal Server Error", but also tries
     * to let the developer know that the status caused the exception) for any
     * other status code.
     * 
     * <strong>Note that this method is supposed to NOT be used by subclasses of
     * WebNavigationException.</strong>. It was meant to be exclusively used by
     * this class constructor for HTTP statuses that don't require more
     * specialized treatment in logic.
     * </p>
     */
    private static String buildMessage(int httpStatus, String httpStatusMessage, String url) {
        // The header is "404 - Not Found", or just "404" when the status message is null or empty.
        String header = String.valueOf(httpStatus);
        if (StringUtils.isNotEmpty(httpStatusMessage)) {
            header += " - " + httpStatusMessage;
        }
        // A null or empty URL is replaced by a localized label, so the message always names a
        // location.
        if (StringUtils.isEmpty(url)) {
            url = I18nUtils.getLabel(LabelKey.SW_URL_NOT_AVAILABLE);
        }

        MessageKey key;

        // Only 401, 403 and 404 get dedicated keys. Every other code, including 2xx and 5xx, uses
        // the generic key.
        switch (httpStatus) {
        case HttpStatus.SC_UNAUTHORIZED:
            key = MessageKey.SW_WEB_NAV_HTTP_STATUS_401_UNAUTHORIZED;
            break;
        case HttpStatus.SC_FORBIDDEN:
            key = MessageKey.SW_WEB_NAV_HTTP_STATUS_403_FORBIDDEN;
            break;
        case HttpStatus.SC_NOT_FOUND:
            key = MessageKey.SW_WEB_NAV_HTTP_STATUS_404_NOT_FOUND;
            break;

        default:
            key = MessageKey.SW_WEB_NAV_HTTP_STATUS_GENERIC_UNEXPECTED;
            break;
        }
        // Every key receives the header and then the URL, in that order.
        return I18nUtils.getMessage(key, header, url);
    }

    /**
     * <p>
     * Constructor. It just formats received data in a human readable way into the
     * exception message.
     * </p>
     * 
     * @param httpStatus
     *            the unexpected HTTP status received on a web page's response.
     * @param httpStatusMessage
     *            the status message that can (should) be retrieved on some HTTP
     *            response statuses
     * @param url
     *            the URL of request that causes the unexpected status
     */
    public UnexpectedHttpStatusException(int httpStatus, String httpStatusMessage, String url) {
        // buildMessage is static because it must run before super(...) completes.
        super(buildMessage(httpStatus, httpStatusMessage, url));
    }
}

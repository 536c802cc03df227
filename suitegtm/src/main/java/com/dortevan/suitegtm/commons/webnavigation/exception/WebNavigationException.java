/*
 * Checked exception for web navigation failures; its message is either given directly or built by
 * I18nUtils.getMessage from a MessageKey and format parameters, and any cause passed in is kept
 * for chaining.
 */
package com.dortevan.suitegtm.commons.webnavigation.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

public class WebNavigationException extends Exception
{

    private static final long serialVersionUID = -384783889299333369L;

    /**
     * Leaves message and cause null; being protected, it is open only to subclasses and
     * same-package code.
     */
    protected WebNavigationException() {
    }

    public WebNavigationException(Exception ex) {
        super(ex);
    }

    public WebNavigationException(String message) {
        super(message);
    }

    public WebNavigationException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebNavigationException(MessageKey key, Object... parameters) {
        super(I18nUtils.getMessage(key, parameters));
    }

    public WebNavigationException(MessageKey key, Throwable cause, Object... parameters) {
        super(I18nUtils.getMessage(key, parameters), cause);
    }

}

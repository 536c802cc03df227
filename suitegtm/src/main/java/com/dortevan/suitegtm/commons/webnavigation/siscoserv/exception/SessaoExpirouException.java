/*
 * Unchecked exception whose message is either passed in directly or looked up through I18nUtils
 * from a MessageKey plus format parameters, with an optional wrapped cause.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

public class SessaoExpirouException extends RuntimeException {
    /**
     * A fixed value keeps the serialized form stable when the class is recompiled.
     */
    private static final long serialVersionUID = 8479449364607164586L;
    
    /**
     * Protected, so only subclasses and same-package code can create one without a message.
     */
    protected SessaoExpirouException() {
	super();
    }

    public SessaoExpirouException(String message) {
	super(message);
    }

    public SessaoExpirouException(String message, Throwable e) {
	super(message, e);
    }

    public SessaoExpirouException(MessageKey messageKey, Object... params) {
	super(I18nUtils.getMessage(messageKey, params));
    }

    /**
     * The cause comes before the parameters because a variable-arity parameter must be last.
     */
    public SessaoExpirouException(MessageKey messageKey, Throwable thrown, Object... params) {
	super(I18nUtils.getMessage(messageKey, params), thrown);
    }
}

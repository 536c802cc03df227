/*
 * Unchecked exception carrying either a given message or one that I18nUtils resolves from a
 * MessageKey and its parameters, with or without a chained cause.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

public class XMLSaoDiferentesException extends RuntimeException {
    /**
     * A declared value keeps deserialization working when the class is recompiled.
     */
    private static final long serialVersionUID = 8479449364607164586L;
    
    /**
     * Being protected, this no-message form is open only to subclasses and classes in the same
     * package.
     */
    protected XMLSaoDiferentesException() {
	super();
    }

    public XMLSaoDiferentesException(String message) {
	super(message);
    }

    public XMLSaoDiferentesException(String message, Throwable e) {
	super(message, e);
    }

    public XMLSaoDiferentesException(MessageKey messageKey, Object... params) {
	super(I18nUtils.getMessage(messageKey, params));
    }

    /**
     * Because a variable-arity parameter must be last, the Throwable precedes the message
     * parameters here.
     */
    public XMLSaoDiferentesException(MessageKey messageKey, Throwable thrown, Object... params) {
	super(I18nUtils.getMessage(messageKey, params), thrown);
    }
}

/*
 * Unchecked exception built from a literal message or from a MessageKey resolved by I18nUtils with
 * format parameters, optionally chaining the underlying cause.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

public class XMLNaoCriadoException extends RuntimeException {
    /**
     * Held constant so serialized instances stay compatible after recompilation.
     */
    private static final long serialVersionUID = 8479449364607164586L;
    
    /**
     * Protected: a message-less instance can be made only by subclasses or code in this package.
     */
    protected XMLNaoCriadoException() {
	super();
    }

    public XMLNaoCriadoException(String message) {
	super(message);
    }

    public XMLNaoCriadoException(String message, Throwable e) {
	super(message, e);
    }

    public XMLNaoCriadoException(MessageKey messageKey, Object... params) {
	super(I18nUtils.getMessage(messageKey, params));
    }

    /**
     * The varargs must come last, so the cause sits between the key and the parameters.
     */
    public XMLNaoCriadoException(MessageKey messageKey, Throwable thrown, Object... params) {
	super(I18nUtils.getMessage(messageKey, params), thrown);
    }
}

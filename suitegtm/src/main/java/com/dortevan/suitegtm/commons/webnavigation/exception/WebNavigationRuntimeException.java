package com.dortevan.suitegtm.commons.webnavigation.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

/**
 * <h2>Runtime Exceptions abstraction for Regulatory-Website-Navigation-Framework.</h2>
 * <p>
 * This class must be extended by all the framework's Runtime Exceptions
 * </p>
 *
 *
 *@see WebNavigationException
 */
public class WebNavigationRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -2919719564081502846L;

    /** Default constructor */
    protected WebNavigationRuntimeException () {
        // Protected, so only subclasses can create an instance without a message.
        super();
    }

    /**
     * @see java.lang.Exception#Exception(String)
     */
    public WebNavigationRuntimeException (String message) {
        super(message);
    }

    /**
     * @see java.lang.Exception#Exception(String,Throwable)
     */
    public WebNavigationRuntimeException (String message,Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Constructor with a message to be internationalized, which just uses provided parameters to
     * internationalize the message.
     * 
     * @param key
     *            the key of the i18n message
     * @param parameters
     *            the parameters to be injected at the i18n message
     */
    public WebNavigationRuntimeException (MessageKey key, Object...parameters) {
        // The key is resolved into plain text once, here; getMessage returns that text.
        super(I18nUtils.getMessage(key, parameters));
    }
    
    /**
     * Constructor with a message to be internationalized, which just uses provided parameters to
     * internationalize the message.  This contructor also receives an exception that should be set as the cause
     * 
     * @param key the key of the i18n message
     * @param cause the exception that should be set as the cause of this exception
     * @param parameters the parameters to be injected at the i18n message
     */
    public WebNavigationRuntimeException (MessageKey key, Throwable cause, Object...parameters) {
        // Parameters follow the cause because varargs must be last. A null cause is stored as no
        // cause.
        super(I18nUtils.getMessage(key, parameters),cause);
    }
}

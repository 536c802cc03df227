package com.dortevan.suitegtm.commons.webnavigation.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

/**
 * <p>
 * Exception thrown when an AliasSelection has selected an unavailable or
 * irregular-status X.509 certificate.
 * </p>
 * 
 */
public class CertificateChoosingException extends WebNavigationRuntimeException {

    private static final long serialVersionUID = 3332072469983461886L;

    /**
     * @see java.lang.Exception#Exception(String)
     */
    public CertificateChoosingException(String message) {
        // Unchecked, unlike WebNavigationException subclasses, so callers need not declare it.
        super(message);
    }

    /**
     * @see java.lang.Exception#Exception(String, Throwable)
     */
    public CertificateChoosingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with a message to be internationalized, which just uses
     * provided parameters to internationalize the message.
     * 
     * @param key
     *            the key of the i18n message
     * @param parameters
     *            the parameters to be injected at the i18n message
     */
    public CertificateChoosingException(MessageKey key, Object... parameters) {
        // The superclass turns the key and parameters into the message when the exception is
        // constructed.
        super(key, parameters);
    }

    /**
     * Constructor with a message to be internationalized, which just uses
     * provided parameters to internationalize the message. This contructor also
     * receives an exception that should be set as the cause
     * 
     * @param key
     *            the key of the i18n message
     * @param cause
     *            the exception that should be set as the cause of this exception
     * @param parameters
     *            the parameters to be injected at the i18n message
     */
    public CertificateChoosingException(MessageKey key, Throwable cause, Object... parameters) {
        // The cause is passed on unchanged. Parameters come after it because varargs must be last.
        super(key, cause, parameters);
    }
}

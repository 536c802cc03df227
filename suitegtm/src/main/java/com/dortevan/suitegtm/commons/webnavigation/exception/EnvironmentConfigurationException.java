package com.dortevan.suitegtm.commons.webnavigation.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

/**
 * <p>
 * Exception thrown to mark error situations due to specific configuration that
 * should be applied to environment where the run is executed.
 * </p>
 * 
 */
public class EnvironmentConfigurationException extends WebNavigationException {

    private static final long serialVersionUID = -4227517756285566874L;

    /**
     * <p>
     * Constructor that receives just a message.
     * </p>
     * 
     * @param message
     *            exception message to be put in the cause for debugging purposes
     */
    public EnvironmentConfigurationException(String message) {
        super(message);
    }

    /**
     * <p>
     * Constructor that receives an exception message and an exception that is
     * supposed to be message cause.
     * </p>
     * 
     * @param message
     *            exception message to be put in the cause (even if
     *            symbolically) for debugging purposes
     * @param cause
     *            exception that is supposed to be the cause of this exception
     */
    public EnvironmentConfigurationException(String message, Throwable cause) {
        // The cause is kept, so its stack trace shows up when this exception is logged.
        super(message, cause);
    }

    /**
     * <p>
     * Constructor with a message to be internationalized, which just uses
     * provided parameters to internationalize the message. The cause exception
     * is not set - use
     * {@link #EnvironmentConfigurationException(MessageKey, Throwable, Object...)}
     * if that is necessary.
     * </p>
     * 
     * @param key
     *            the key of the i18n message
     * @param parameters
     *            the parameters to be injected at the i18n message
     */
    public EnvironmentConfigurationException(MessageKey key, Object... parameters) {
        // The message is resolved here; the cause stays unset.
        super(key, parameters);
    }

    /**
     * <p>
     * Constructor with a message to be internationalized, which just uses
     * provided parameters to internationalize the message. This contructor also
     * receives an exception that should be set as the cause
     * </p>
     * 
     * @param key
     *            the key of the i18n message
     * @param cause
     *            the exception that should be set as the cause of this
     *            exception, if non-null
     * @param parameters
     *            the parameters to be injected at the i18n message
     */
    public EnvironmentConfigurationException(MessageKey key, Throwable cause, Object... parameters) {
        // A null cause is accepted, and getCause then returns null.
        super(key, cause, parameters);
    }

    /**
     * <p>
     * Constructor that receives an already instantiated
     * {@link WebNavigationException} and just creates an
     * {@link EnvironmentConfigurationException} with the same message and the
     * same cause of received exception.
     * </p>
     * 
     * @param e
     *            the exception whose message and cause are copied
     */
    public EnvironmentConfigurationException(WebNavigationException e) {
        // Only e's message and cause are copied; e itself, its type and its stack trace are not in
        // the new chain. The message is already resolved text and is not translated again. A null
        // e throws NullPointerException.
        super(e.getMessage(), e.getCause());
    }

}

package com.dortevan.suitegtm.commons.webnavigation.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class that provide functionality to locate localized resources.
 */
public class I18nUtils {

    /**
     * Messages resource bundle base name.
     */
    public static final String I18N_MESSAGE_BUNDLE_NAME = "MessagesBundle";

    /**
     * Labels resource bundle base name.
     */
    public static final String I18N_LABEL_BUNDLE_NAME = "LabelsBundle";

    /**
     * Messages resource bundle based to the current active locale more specific
     * message resource bundle depending on locale of the application context. The
     * default one is "MessagesBundle_{default_locale}"
     */
    private static final ResourceBundle messagesBundle;

    /**
     * Labels resource bundle based to the current active locale more specific
     * message resource bundle depending on locale of the application context. The
     * default one is "LabelsBundle_{default_locale}"
     */
    private static final ResourceBundle labelsBundle;

    static {
	/*
	 * Global level resource bundles initialization
	 */
	messagesBundle = ResourceBundle.getBundle(I18N_MESSAGE_BUNDLE_NAME, Locale.getDefault());
	// Both bundles are loaded once, when the class is first used, for the default locale at that
	// moment. A missing bundle makes class initialisation fail.
	labelsBundle = ResourceBundle.getBundle(I18N_LABEL_BUNDLE_NAME, Locale.getDefault());
    }

    /**
     * Lookup a localized label using the given key associated into the application
     * labels resource bundle.
     * 
     * @param key
     *            The resource bundle label identifier.
     */
    public static String getLabel(String key) {
	// A missing key returns the key itself, so an absent label shows up as its identifier.
	try {
	    return labelsBundle.getString(key);
	} catch (MissingResourceException e) {
	    return key;
	}
    }

    /**
     * Lookup a localized label using the values of {@link LabelKey} enumeration
     * associated into the application labels resource bundle.
     */
    public static String getLabel(LabelKey key) {
	return getLabel(key.name());
    }

    /**
     * Lookup a localized message using the given key associated into the
     * application messages resource bundle.
     * 
     * @param key
     *            The resource bundle message identifier.
     */
    public static String getMessage(String key, Object... parameters) {
	try {
	    String pattern = messagesBundle.getString(key);
	    // MessageFormat fills {0}, {1}, … from parameters. A single quote in the pattern escapes
	    // text, so a literal quote must be written as ''.
	    return MessageFormat.format(pattern, parameters);
	} catch (MissingResourceException e) {
	    // The key is returned without the parameters applied.
	    return key;
	}
    }

    /**
     * Lookup a localized message using the values of {@link MessageKey}
     * enumeration associated into the application messages resource bundle.
     */
    public static String getMessage(MessageKey key, Object... parameters) {
	return getMessage(key.name(), parameters);
    }

}

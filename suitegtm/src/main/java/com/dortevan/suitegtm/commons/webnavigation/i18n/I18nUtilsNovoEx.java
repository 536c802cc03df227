/*
 * Resolves localized labels and messages by key, loading the default-locale resource bundle again
 * on every call instead of keeping it in a field. Messages come from a package-qualified bundle
 * and are filled in with MessageFormat, while labels use the base name held by I18nUtils. A
 * missing bundle or key makes each lookup return the key itself.
 */
package com.dortevan.suitegtm.commons.webnavigation.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nUtilsNovoEx {

    /**
     * Messages resource bundle base name.
     */
    public static final String I18N_MESSAGE_BUNDLE_NAME = "com.dortevan.suitegtm.commons.webnavigation.novoex.bundle.MessagesBundle";

    /**
     * Labels resource bundle base name.
     */
    public static final String I18N_LABEL_BUNDLE_NAME = "LabelsBundle";

    public static String getLabel(String key) {
	try {
	    ResourceBundle labelsBundle = ResourceBundle.getBundle(I18nUtils.I18N_LABEL_BUNDLE_NAME,
		    Locale.getDefault());
	    return labelsBundle.getString(key);
	} catch (MissingResourceException e) {
	    return key;
	}
    }

    public static String getLabel(LabelKey key) {
	return getLabel(key.name());
    }

    public static String getMessage(String key, Object... parameters) {
	try {
	    ResourceBundle messagessBundle = ResourceBundle.getBundle(I18nUtilsNovoEx.I18N_MESSAGE_BUNDLE_NAME,
		    Locale.getDefault());
	    String pattern = messagessBundle.getString(key);
	    // Placeholders are replaced by position; for example, the pattern "Read {0}" with the
	    // parameter "a.ini" gives "Read a.ini".
	    return MessageFormat.format(pattern, parameters);
	} catch (MissingResourceException e) {
	    return key;
	}
    }

    public static String getMessage(MessageKey key, Object... parameters) {
	return getMessage(key.name(), parameters);
    }
}

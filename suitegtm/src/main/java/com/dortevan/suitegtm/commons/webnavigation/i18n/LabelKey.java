package com.dortevan.suitegtm.commons.webnavigation.i18n;

/**
 * Keys strings to be associated with localized label resources configured into
 * the application messages resource bundles {@code LabelsBundle}.
 */
public enum LabelKey {

    /**
     * Each constant stands for a key string in LabelsBundle, so a new or renamed constant needs a
     * matching bundle entry.
     */
    SW_UNKNOWN_INFORMATION,

    SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_LABEL,

    SW_WEB_NAV_DIGITAL_CERTIFICATE_DIALOG_TITLE,

    SW_URL_NOT_AVAILABLE,

    SW_WEB_NAV_IMPORT_SISCOMEX_WEB_APP_NAME,

    SW_WEB_NAV_IMPORT_SISCOMEX_WEB_APP_VERSION,

    // @formatter:off
	/*
	 * Log Labels ------------------------------------------------------------->
	 */
	LEVEL_DEBUG,

	LEVEL_INFO,

	LEVEL_WARNING,

	LEVEL_ERROR,

	LEVEL_FATAL,

	LEVEL_TRACE
	; 
	// @formatter:on
}

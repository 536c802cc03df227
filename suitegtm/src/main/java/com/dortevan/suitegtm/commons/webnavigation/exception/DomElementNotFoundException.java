package com.dortevan.suitegtm.commons.webnavigation.exception;

import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

/**
 * <p>
 * This exception is thrown when a DOM element WAS expected to be found in a
 * web page response, but it wasn't, for whatever reason.
 * </p>
 * 
 */
public class DomElementNotFoundException extends WebNavigationException {

    private static final long serialVersionUID = 1323140285448999931L;

    /**
     * <p>
     * possible ways to search an element
     * </p>
     * 
     */
    public enum ElementSearchType {
        BY_ID, BY_JQUERY_SELECTOR, BY_CLASS, BY_REGEX, BY_OTHER
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists.
     */
    private static MessageKey chooseMessageKey(ElementSearchType elementSearchType) {
        MessageKey messageKey;
        // A null search type throws NullPointerException from the switch.
        switch (elementSearchType) {
        case BY_CLASS:
            messageKey = MessageKey.SW_WEB_NAV_DOM_ELEMENT_NOT_FOUND_EXCEPTION_BY_CLASS;
            break;
        case BY_ID:
            messageKey = MessageKey.SW_WEB_NAV_DOM_ELEMENT_NOT_FOUND_EXCEPTION_BY_ID;
            break;
        case BY_JQUERY_SELECTOR:
            messageKey = MessageKey.SW_WEB_NAV_DOM_ELEMENT_NOT_FOUND_EXCEPTION_BY_JQUERY_SELECTOR;
            break;
        case BY_REGEX:
            messageKey = MessageKey.SW_WEB_NAV_DOM_ELEMENT_NOT_FOUND_EXCEPTION_BY_REGEX;
            break;
        default:
            // BY_OTHER, and any future value without its own case, falls back to the generic key.
            messageKey = MessageKey.SW_WEB_NAV_DOM_ELEMENT_NOT_FOUND_EXCEPTION_BY_OTHER;
        }
        return messageKey;
    }

    /**
     * <p>
     * Constructor that receives several parameters to create the internationalized
     * message. The search type chooses the message, and the search data and URL
     * are injected into it.
     * </p>
     * 
     * @param elementSearchType
     *            the way the DOM element was searched
     * @param elementSearchData
     *            this string may be used to identify the searched DOM element
     *            (or group of elements), or simply a String supposed not to be
     *            null or blank, if no meaningful identification is possible
     * @param targetUrl
     *            must receive the URL of the web page that was not supposed to
     *            have the element in DOM
     */
    public DomElementNotFoundException(ElementSearchType elementSearchType, String elementSearchData, String targetUrl) {
        // The search data and the URL are passed in that order as the message's two parameters.
        super(chooseMessageKey(elementSearchType), elementSearchData, targetUrl);
    }
}

package com.dortevan.suitegtm.commons.webnavigation.dataextraction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Provides generic {@link String} manipulating functionality that is useful to
 * retrieve data from HTML, XML or JSON web responses or any kind of text really.
 * </p>
 * 
 */
public class DataExtractionUtils {

    /**
     * <p>
     * Static utility method that finds the first occurrence of regex pattern on
     * provided text and then captures the content of the first group of the
     * match.
     * </p>
     * 
     * @param text
     *            target text to search for for the pattern
     * @param regexPattern
     *            regex pattern that, on its first group, must define the
     *            desired content to be extracted from the received text
     * @return content extracted by the first group of the first occurrence of
     *         regex pattern on received text, or null if nothing is found
     * 
     * @see #retrieveRegexGroupContent(String, String, int)
     */
    public static String retrieveRegexGroupContent(String text, String regexPattern) {
        // Group 1 is the first capturing group. Group 0 would be the whole match.
        return retrieveRegexGroupContent(text, regexPattern, 1);
    }

    /**
     * <p>
     * Static utility method that finds the first occurrence of regex pattern on
     * provided text and then returns the content of the requested regex group
     * of the match.
     * </p>
     * 
     * @param text
     *            target text to search for for the pattern
     * @param regexPattern
     *            regex pattern that must define, at least, the group representing
     *            the desired content to be extracted with
     * @param groupToRetrieve
     *            tells which group of regex pattern will be retrieved
     * @return content extracted by a group of the first occurrence of regex
     *         pattern on received text, or null if nothing is found
     * @see #retrieveRegexGroupContent(String, String)
     */
    public static String retrieveRegexGroupContent(String text, String regexPattern, int groupToRetrieve) {
        // A null text returns null before the pattern is compiled. Text without a match also
        // returns null.
        if (text != null) {
            // Matching ignores case, and "." also matches line breaks, so one pattern can span
            // several lines of an HTML or JSON body.
            Pattern p = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher m = p.matcher(text);
            if (m.find()) {
                // Only the first match is used. A group that took no part in the match yields
                // null. A group number above the pattern's group count throws
                // IndexOutOfBoundsException.
                return m.group(groupToRetrieve);
            }
        }
        return null;
    }

}

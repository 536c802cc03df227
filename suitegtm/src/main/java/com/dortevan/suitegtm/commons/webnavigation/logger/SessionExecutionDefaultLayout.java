/*
 * Declares an empty class with no fields or methods.
 */
package com.dortevan.suitegtm.commons.webnavigation.logger;

public class SessionExecutionDefaultLayout {
}

/*
 * Declares the two severity levels, WARN and ERROR, with WARN ordered first.
 */
package com.dortevan.suitegtm.legacy.enumeration;

public enum TrSwSeverityType {
	WARN,
	ERROR;
}

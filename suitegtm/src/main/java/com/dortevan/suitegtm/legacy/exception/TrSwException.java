/*
 * Checked exception carrying a severity that starts as WARN and an optional detailed message kept
 * apart from the standard message and cause. Callers may set ERROR, and isImpeditive reports true
 * only then; getStackTraceString renders the full trace as text.
 */
package com.dortevan.suitegtm.legacy.exception;

import com.dortevan.suitegtm.legacy.enumeration.TrSwSeverityType;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TrSwException extends Exception {

	private TrSwSeverityType severity = TrSwSeverityType.WARN;
	
	private String detailedMessage;
	
	private static final long serialVersionUID = 1L;
	
	public TrSwException() {
		super();
	}
	
	/**
	 * Reuses the wrapped exception's message, which may be null, and keeps that exception as the
	 * cause.
	 */
	public TrSwException(Exception excp) {
		super(excp.getMessage(), excp);
	}
	
	public TrSwException(String message) {
		super(message);
	}

	public TrSwException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}

	public void setDetailedMessage(String detailedMessage) {
		this.detailedMessage = detailedMessage;
	}
	
	public String getStackTraceString() {
		return getStackTrace(this);
	}
	
	/**
	 * Prints the trace, cause chain included, into an in-memory buffer instead of standard error.
	 */
	public static String getStackTrace(final Throwable throwable) {
	     final StringWriter sw = new StringWriter();
	     final PrintWriter pw = new PrintWriter(sw);
	     throwable.printStackTrace(pw);
	     return sw.getBuffer().toString();
	}
	
	public TrSwSeverityType getSeverity() {
		return severity;
	}

	public void setSeverity(TrSwSeverityType severity) {
		this.severity = severity;
	}
	
	public boolean isImpeditive() {
		// A null severity gives false; compareTo returns zero only when severity is ERROR.
		return (severity != null) ? TrSwSeverityType.ERROR.compareTo(severity) == 0: false;
	}
	
	/**
	 * Falls back to WARN when no severity is set.
	 */
	private void classifySeverity(){
		if (severity == null) {
			severity = TrSwSeverityType.WARN;
		}
	}
	
}

/*
 * Wraps the error list of a DUEResponseList; Error here is this package's class, not
 * java.lang.Error.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.parseobjects;

import java.util.List;

public class Detail {

	private List<Error> error;

	public List<Error> getError() {
		return error;
	}

	public void setError(List<Error> error) {
		this.error = error;
	}

}

/*
 * Wraps a list of Solicitation objects, stored under the name parts, with plain accessors.
 */
package com.dortevan.suitegtm.importit.siscomexweb.parts;

import java.util.List;

public class Parts {

	private List<Solicitation> parts;

	public List<Solicitation> getParts() {
		return parts;
	}

	public void setParts(List<Solicitation> parts) {
		this.parts = parts;
	}

}

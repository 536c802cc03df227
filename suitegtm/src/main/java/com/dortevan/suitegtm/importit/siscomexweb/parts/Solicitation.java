/*
 * Pairs a part number with its list of identifications. Both are plain properties, and the list
 * stays null until setIdentifications is called.
 */
package com.dortevan.suitegtm.importit.siscomexweb.parts;

import java.util.List;

public class Solicitation {

	private String numPart;

	private List<Identification> identifications;

	public String getNumPart() {
		return numPart;
	}

	public void setNumPart(String numPart) {
		this.numPart = numPart;
	}

	public List<Identification> getIdentifications() {
		return identifications;
	}

	public void setIdentifications(List<Identification> identifications) {
		this.identifications = identifications;
	}
}

/*
 * Holds a single solicitation identifier string with a plain getter and setter.
 */
package com.dortevan.suitegtm.importit.siscomexweb.parts;

public class Identification {

	private String idSolicitation;

	public String getIdSolicitation() {
		return idSolicitation;
	}

	public void setIdSolicitation(String idSolicitation) {
		this.idSolicitation = idSolicitation;
	}
}

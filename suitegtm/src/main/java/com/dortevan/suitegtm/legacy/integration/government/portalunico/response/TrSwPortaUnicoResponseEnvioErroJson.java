/*
 * Holds only the message. toString returns it unchanged, so the string form is null when no
 * message was parsed, unlike the bracketed code format of the XML error.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

/**
 * Erro retornado pelo portal unico em JSON ({"message": ...}).
 */
@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.JSON)
public class TrSwPortaUnicoResponseEnvioErroJson extends TrSwCommonsWebResponseStructured {

	private String message;

	@Override
	public String toString() {
		return message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}

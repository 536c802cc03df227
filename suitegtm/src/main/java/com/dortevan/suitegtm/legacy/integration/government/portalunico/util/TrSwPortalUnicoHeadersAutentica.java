package com.dortevan.suitegtm.legacy.integration.government.portalunico.util;

/**
 * Gives each login header or parameter its wire name through getValor. These names are used to
 * send the role and to read the session tokens.
 */
public enum TrSwPortalUnicoHeadersAutentica {
	
	TOKEN("Set-Token"),
	X_CSRF_TOKEN("X-CSRF-Token"),
	CSRF_EXPIRATION("X-CSRF-Expiration"),
	ROLE_TYPE("Role-Type");
	
	private final String value;
	
	private TrSwPortalUnicoHeadersAutentica(String s) {
    	value = s;
    }
	
	public String getValor() {
		return value;
	}

}

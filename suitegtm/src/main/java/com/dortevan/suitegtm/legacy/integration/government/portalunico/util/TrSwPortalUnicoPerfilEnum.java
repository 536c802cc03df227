/*
 * Login profiles; the constant's name is sent as the Role-Type value.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.util;

public enum TrSwPortalUnicoPerfilEnum {
	
	DEPOSIT, 
	
	TRANSPORT, 
	
	IMPEXP, 
	
	AGEREMESS
}

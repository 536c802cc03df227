/*
 * Exception for portal unico content errors that adds no state of its own to
 * TrSwGovernmentCommonsException. Each constructor forwards its arguments unchanged to the
 * matching superclass constructor, optionally with an error code and a TrSwSeverityType severity.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.core;

import com.dortevan.suitegtm.legacy.enumeration.TrSwSeverityType;
import com.dortevan.suitegtm.legacy.integration.government.utils.exception.TrSwGovernmentCommonsException;

public class TrSwPortalUnicoContentError extends TrSwGovernmentCommonsException{

	private static final long serialVersionUID = 1L;

	public TrSwPortalUnicoContentError(){ 
	}

	public TrSwPortalUnicoContentError(Exception exception){ 
		super(exception); 
	}
	
	public TrSwPortalUnicoContentError(String messsage){ 
		super(messsage); 
	}

	public TrSwPortalUnicoContentError(Exception exception, String messsage, String codigoErro){ 
		super(exception, messsage, codigoErro); 
	}

	public TrSwPortalUnicoContentError(Exception exception, String messsage, String codigoErro, TrSwSeverityType severity){ 
		super(exception, messsage, codigoErro, severity);
	}
	
}

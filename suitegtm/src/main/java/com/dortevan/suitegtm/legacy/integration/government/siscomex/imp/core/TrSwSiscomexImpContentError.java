/*
 * Defines an exception that holds no state of its own and passes each constructor's arguments
 * straight to the common government exception base class.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.core;

import com.dortevan.suitegtm.legacy.enumeration.TrSwSeverityType;
import com.dortevan.suitegtm.legacy.integration.government.utils.exception.TrSwGovernmentCommonsException;

public class TrSwSiscomexImpContentError extends TrSwGovernmentCommonsException{

	private static final long serialVersionUID = 1L;

	/**
	 * Implicitly calls the base class's no-argument constructor, so this class sets no message or
	 * cause.
	 */
	public TrSwSiscomexImpContentError(){ 
	}

	public TrSwSiscomexImpContentError(Exception exception){ 
		super(exception); 
	}
	
	public TrSwSiscomexImpContentError(String messsage){ 
		super(messsage); 
	}

	public TrSwSiscomexImpContentError(Exception exception, String messsage, String codigoErro){ 
		super(exception, messsage, codigoErro); 
	}

	/**
	 * Also forwards a severity level along with the cause, message and error code.
	 */
	public TrSwSiscomexImpContentError(Exception exception, String messsage, String codigoErro, TrSwSeverityType severity){ 
		super(exception, messsage, codigoErro, severity);
	}
	
}

/*
 * Wraps failures as a checked exception that carries an error code, a short message and an
 * optional web response. The message and cause constructors set the code to "TR0001", while the
 * richer constructors take it as an argument. Every constructor ends with classifySeverity, which
 * raises severity to ERROR when the cause is a CertificateChoosingException or ConnectException.
 * toString joins the code and the full message, and falls back to the parent's text when both are
 * null.
 */
package com.dortevan.suitegtm.legacy.integration.government.utils.exception;

import com.dortevan.suitegtm.commons.webnavigation.exception.CertificateChoosingException;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.enumeration.TrSwSeverityType;
import com.dortevan.suitegtm.legacy.exception.TrSwException;

import java.net.ConnectException;

/**
 * Excption para encapusalr todas as outras excption
 */
public class TrSwGovernmentCommonsException extends TrSwException {
	
	private static final long serialVersionUID = 1L;
	
	private String codigoErro;
	private String mensagemReduzida;
	private TrSwCommonsWebResponse trSwCommonsWebResponse;
	
	public TrSwGovernmentCommonsException() {
		super();
		classifySeverity();
	}
	
	public TrSwGovernmentCommonsException(String messsage) {
	    super(messsage);
	    this.mensagemReduzida = messsage;
	    this.codigoErro = "TR0001";
	    classifySeverity();
	}
	
	public TrSwGovernmentCommonsException(Exception exception) {
		super(exception);
		this.mensagemReduzida = exception.getMessage();
		this.codigoErro = "TR0001";
		classifySeverity();
	}
	
	public TrSwGovernmentCommonsException(Exception exception, String messsage, String codigoErro) {
		// The full message joins the short text and the cause's localized message, so "Falha" and
		// "timeout" give "Falha. timeout", while mensagemReduzida keeps only "Falha".
		super(messsage + ". " + exception.getLocalizedMessage(), exception);
		this.mensagemReduzida = messsage;
		this.codigoErro = codigoErro;
		classifySeverity();
	}

    public TrSwGovernmentCommonsException(Exception exception, String messsage, String codigoErro, TrSwSeverityType severity) {
        super(messsage + ". " + exception.getLocalizedMessage(), exception);
        this.mensagemReduzida = messsage;
        this.codigoErro = codigoErro;
        // Set before classifySeverity runs, so a certificate or connection cause replaces the
        // given severity with ERROR.
        this.setSeverity(severity);
        classifySeverity();
    }
	
	public boolean isTechinalError() {
		// True exactly when a cause is attached, whatever its type.
		return getCause()==null?false:true;
	}

	public String getCodigoErro() {
		return codigoErro;
	}

	public void setCodigoErro(String codigoErro) {
		this.codigoErro = codigoErro;
	}

	public String getMensagemReduzida() {
		if ( mensagemReduzida == null){
			// Covers the no-argument constructor, which leaves the short message unset.
			return this.getMessage();
		}
		return mensagemReduzida;
	}  
	
	public void setMensagemReduzida(String mensagemReduzida) {
		this.mensagemReduzida = mensagemReduzida;
	}

	public TrSwCommonsWebResponse getWebResponse() {
		return trSwCommonsWebResponse;
	}

	public void setWebResponse(TrSwCommonsWebResponse trSwCommonsWebResponse) {
		this.trSwCommonsWebResponse = trSwCommonsWebResponse;
	}

	public Exception getException(){
		return (Exception) getCause();
	}
	
	@Override
	public String toString() {
		
		StringBuffer retorno = null;
		boolean enter = false;
		
		if ( this.getCodigoErro() != null){
			enter = true;
			if (retorno == null )
		     	retorno = new StringBuffer();
			retorno.append("[Código " + this.getCodigoErro() + "] ");
		}
		
		if( this.getMessage() != null){
			if (retorno == null )
		     	retorno = new StringBuffer();
			if ( enter )
				retorno.append("\n");
			retorno.append("Erro: "+this.getMessage());
		}
		
		if ( retorno == null ){			
			return super.toString();
		}else{
			return retorno.toString();
		}	
	}
	
	private void classifySeverity() {
	    if (CertificateChoosingException.class.isInstance(this.getCause()) || ConnectException.class.isInstance(this.getCause())) {
	    	this.setSeverity(TrSwSeverityType.ERROR);
	    }
	}
}

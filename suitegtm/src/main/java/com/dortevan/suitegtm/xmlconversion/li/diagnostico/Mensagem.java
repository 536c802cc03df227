/*
 * Holds one diagnostic message string, whereas MensagemDiagnostico holds a list of them.
 */
package com.dortevan.suitegtm.xmlconversion.li.diagnostico;

public class Mensagem {
	
	private String mensagemDiagnostico;

	public String getMensagemDiagnostico() {
		return mensagemDiagnostico;
	}

	public void setMensagemDiagnostico(String mensagemDiagnostico) {
		this.mensagemDiagnostico = mensagemDiagnostico;
	}

}

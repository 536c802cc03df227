/*
 * Wraps a Li record's diagnostic messages; under JAXB each string maps to a repeated
 * mensagemDiagnostico element.
 */
package com.dortevan.suitegtm.xmlconversion.li.diagnostico;

import java.util.List;

public class MensagemDiagnostico {
	
	private List<String> mensagemDiagnostico;

	public List<String> getMensagemDiagnostico() {
		return mensagemDiagnostico;
	}

	public void setMensagemDiagnostico(List<String> mensagemDiagnostico) {
		this.mensagemDiagnostico = mensagemDiagnostico;
	}

}

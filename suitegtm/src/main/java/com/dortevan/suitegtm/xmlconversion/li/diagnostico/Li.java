/*
 * One Li record with registration date, request id, number and status kept as text, plus a nested
 * Importador and a MensagemDiagnostico with its diagnostic messages. Li records are grouped in
 * listaLIVORetorno lists under the lote-li root.
 */
package com.dortevan.suitegtm.xmlconversion.li.diagnostico;

public class Li {
	
	/**
	 * Stored as a string, so no date parsing or format check happens here.
	 */
	private String dtRegistro;
	
	private String idSolicitacao;
	
	private Importador importador;
	
	private String numeroLI;
	
	private String status;
	
	/**
	 * Null until set, so callers must check it before reading the message list.
	 */
	private MensagemDiagnostico mensagemDiagnostico;

	public String getDtRegistro() {
		return dtRegistro;
	}

	public void setDtRegistro(String dtRegistro) {
		this.dtRegistro = dtRegistro;
	}

	public String getIdSolicitacao() {
		return idSolicitacao;
	}

	public void setIdSolicitacao(String idSolicitacao) {
		this.idSolicitacao = idSolicitacao;
	}

	public Importador getImportador() {
		return importador;
	}

	public void setImportador(Importador importador) {
		this.importador = importador;
	}

	public String getNumeroLI() {
		return numeroLI;
	}

	public void setNumeroLI(String numeroLI) {
		this.numeroLI = numeroLI;
	}

	public MensagemDiagnostico getMensagemDiagnostico() {
		return mensagemDiagnostico;
	}

	public void setMensagemDiagnostico(MensagemDiagnostico mensagemDiagnostico) {
		this.mensagemDiagnostico = mensagemDiagnostico;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}

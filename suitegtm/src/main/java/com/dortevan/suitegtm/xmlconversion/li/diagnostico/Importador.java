/*
 * Holds an importer's number and type as plain strings; a Li record reaches it through its
 * importador property.
 */
package com.dortevan.suitegtm.xmlconversion.li.diagnostico;

public class Importador {
	
	private String numero;
	
	private String tipoImportador;

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getTipoImportador() {
		return tipoImportador;
	}

	public void setTipoImportador(String tipoImportador) {
		this.tipoImportador = tipoImportador;
	}
	

}

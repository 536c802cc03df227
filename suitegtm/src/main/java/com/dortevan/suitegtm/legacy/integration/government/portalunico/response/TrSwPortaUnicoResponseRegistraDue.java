/*
 * Holds the parsed reply whose XML root element is pucomexReturn, marked through the annotation as
 * an XML structured body and extending the shared structured-response base. It is a plain bean
 * with no logic: the binding or a caller fills each field through its setter, and callers read
 * them back through the getters.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pucomexReturn")
@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.XML)
public class TrSwPortaUnicoResponseRegistraDue extends TrSwCommonsWebResponseStructured {

	/**
	 * Text message carried by the reply; stays null when the element is absent, as do the other
	 * fields.
	 */
	private String message;

	/**
	 * Returns null instead of a text form, so string concatenation prints "null" for this object.
	 */
	@Override
	public String toString() {
		return null;
	}
	
	private String due;
	private String ruc;
	private String chaveDeAcesso;
	private String date;
	private String cpf;
	private String cnpj;

	/**
	 * Nested warnings element, kept as its own object rather than flattened into strings.
	 */
	private TrSwPortaUnicoResponseWarnings warnings;

	public String getMessage() {
		return message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public String getDue() {
		return due;
	}

	public void setDue(String due) {
		this.due = due;
	}

	public String getRuc() {
		return ruc;
	}

	public void setRuc(String ruc) {
		this.ruc = ruc;
	}

	public String getChaveDeAcesso() {
		return chaveDeAcesso;
	}

	public void setChaveDeAcesso(String chaveDeAcesso) {
		this.chaveDeAcesso = chaveDeAcesso;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public TrSwPortaUnicoResponseWarnings getWarnings() {
		return warnings;
	}

	public void setWarnings(TrSwPortaUnicoResponseWarnings warnings) {
		this.warnings = warnings;
	}

}

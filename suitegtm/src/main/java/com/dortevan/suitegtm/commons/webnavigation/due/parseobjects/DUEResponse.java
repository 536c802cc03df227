/*
 * Base of the two Portal Unico response shapes, holding the string fields they share. Subclasses
 * add only the detail field, as text in DUEResponseHeader or as a Detail error list in
 * DUEResponseList. Being abstract, it cannot itself be a Gson target, so a caller must pick the
 * subclass that fits the payload at hand. Every field is a String, and any key missing from the
 * payload leaves its field null. Nothing is parsed or checked here, so dates and identifiers keep
 * the server's formatting.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.parseobjects;

/**
 * Resposta do portal unico ao envio da DU-E (JSON ou XML convertido), lida com Gson.
 */
public abstract class DUEResponse {

	private String due;
	private String ruc;
	private String cpf;
	private String cnpj;
	private String date;
	private String chaveDeAcesso;
	private String code;
	private String field;
	private String message;
	private String path;
	private String severity;
	private String tag;
	private String token;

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

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getChaveDeAcesso() {
		return chaveDeAcesso;
	}

	public void setChaveDeAcesso(String chaveDeAcesso) {
		this.chaveDeAcesso = chaveDeAcesso;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}

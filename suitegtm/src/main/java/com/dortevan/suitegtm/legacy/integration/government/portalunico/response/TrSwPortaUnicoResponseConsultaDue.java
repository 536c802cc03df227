/*
 * DUE query response read as JSON and also bound to the XML root element "consultaDue". Its seven
 * string properties all start null and are filled only through the setters. No value is parsed or
 * validated here, including the date-like dataSituacaoDUE, which stays a string.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "consultaDue")
@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.JSON)
public class TrSwPortaUnicoResponseConsultaDue extends TrSwCommonsWebResponseStructured {

	private String message;
	private String numeroDUE;
	private String numeroRUC;
	private String situacaoDUE;
	private String dataSituacaoDUE;
	private String uaDespacho;
	private String uaEmbarque;

	/**
	 * Only numeroDUE is returned, so two responses with the same number but different situations
	 * print the same. An unset number yields null, which shows up as "null" when concatenated.
	 */
	@Override
	public String toString() {
		return numeroDUE;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNumeroDUE() {
		return numeroDUE;
	}

	public void setNumeroDUE(String numeroDUE) {
		this.numeroDUE = numeroDUE;
	}

	public String getNumeroRUC() {
		return numeroRUC;
	}

	public void setNumeroRUC(String numeroRUC) {
		this.numeroRUC = numeroRUC;
	}

	public String getSituacaoDUE() {
		return situacaoDUE;
	}

	public void setSituacaoDUE(String situacaoDUE) {
		this.situacaoDUE = situacaoDUE;
	}

	public String getDataSituacaoDUE() {
		return dataSituacaoDUE;
	}

	public void setDataSituacaoDUE(String dataSituacaoDUE) {
		this.dataSituacaoDUE = dataSituacaoDUE;
	}

	public String getUaDespacho() {
		return uaDespacho;
	}

	public void setUaDespacho(String uaDespacho) {
		this.uaDespacho = uaDespacho;
	}

	public String getUaEmbarque() {
		return uaEmbarque;
	}

	public void setUaEmbarque(String uaEmbarque) {
		this.uaEmbarque = uaEmbarque;
	}

}

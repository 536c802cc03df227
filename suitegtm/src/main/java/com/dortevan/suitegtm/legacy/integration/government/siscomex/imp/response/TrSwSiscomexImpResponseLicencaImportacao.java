/*
 * Holds one import licence's details as strings, set and read through plain accessors, plus a list
 * of TrSwSiscomexImpResponseAnuencia consent entries. Consents are appended one at a time with
 * addAnuencia and read either by index or as the whole list; that list does not exist until the
 * first add. toString shows only the licence number.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import java.util.ArrayList;

@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.NONE)
public class TrSwSiscomexImpResponseLicencaImportacao extends TrSwCommonsWebResponseStructured{

	private String statusLi;
	private String numberLi;
	private String registerDate;
	private String cancelDate;
	private String cancelCpf;
	private String cancelReason;
	private String situationDate;
	private String validityDate;
	private String linkedDi;
	private String linkedAddition;
	private String linkedRectification;
	private String dateEmbarque;
	private String validateBoardingDate;
	/**
	 * Null until addAnuencia is first called; no setter replaces it.
	 */
	private ArrayList<TrSwSiscomexImpResponseAnuencia> anuencia;

	/**
	 * Returns null if the number was never set.
	 */
	public String toString(){
		return this.numberLi;
	}

	public String getStatusLi() {
		return statusLi;
	}

	public void setStatusLi(String statusLi) {
		this.statusLi = statusLi;
	}
	
	public String getNumberLi() {
		return numberLi;
	}
	
	public void setNumberLi(String numberLi) {
		this.numberLi = numberLi;
	}
	
	public String getRegisterDate() {
		return registerDate;
	}
	
	public void setRegisterDate(String registerDate) {
		this.registerDate = registerDate;
	}
	
	public String getCancelDate() {
		return cancelDate;
	}
	
	public void setCancelDate(String cancelDate) {
		this.cancelDate = cancelDate;
	}
	
	public String getCancelCpf() {
		return cancelCpf;
	}
	
	public void setCancelCpf(String cancelCpf) {
		this.cancelCpf = cancelCpf;
	}
	
	public String getCancelReason() {
		return cancelReason;
	}
	
	public void setCancelReason(String cancelReason) {
		this.cancelReason = cancelReason;
	}
	
	public String getSituationDate() {
		return situationDate;
	}
	
	public void setSituationDate(String situationDate) {
		this.situationDate = situationDate;
	}
	
	public String getValidityDate() {
		return validityDate;
	}
	
	public void setValidityDate(String validityDate) {
		this.validityDate = validityDate;
	}
	
	public String getLinkedDi() {
		return linkedDi;
	}
	
	public void setLinkedDi(String linkedDi) {
		this.linkedDi = linkedDi;
	}
	
	public String getLinkedAddition() {
		return linkedAddition;
	}
	
	public void setLinkedAddition(String linkedAddition) {
		this.linkedAddition = linkedAddition;
	}
	
	public String getLinkedRectification() {
		return linkedRectification;
	}
	
	public void setLinkedRectification(String linkedRectification) {
		this.linkedRectification = linkedRectification;
	}
	
	public String getDateEmbarque() {
		return dateEmbarque;
	}
	
	public void setDateEmbarque(String dateEmbarque) {
		this.dateEmbarque = dateEmbarque;
	}
	
	public String getValidateBoardingDate() {
		return validateBoardingDate;
	}
	
	public void setValidateBoardingDate(String validateBoardingDate) {
		this.validateBoardingDate = validateBoardingDate;
	}
	
	/**
	 * Creates the list on first use, then appends in call order, so index 0 is the first consent
	 * added; duplicates are kept.
	 */
	public void addAnuencia(TrSwSiscomexImpResponseAnuencia anuencia) {
		if (this.anuencia == null){
			this.anuencia = new ArrayList<TrSwSiscomexImpResponseAnuencia>();
		}
		this.anuencia.add(anuencia);
	}

	/**
	 * Reads straight from the list, so it throws NullPointerException before any add and
	 * IndexOutOfBoundsException when i is negative or not below the count; after two adds, the
	 * valid values of i are 0 and 1.
	 */
	public TrSwSiscomexImpResponseAnuencia getAnuencia(int i){
		return this.anuencia.get(i);
	}
	
	/**
	 * Returns the field itself, not a copy, so changes to the returned list show up here, and it
	 * returns null before any add.
	 */
	public ArrayList<TrSwSiscomexImpResponseAnuencia> getAnuenciaArrayList() {
		return anuencia;
	}

}

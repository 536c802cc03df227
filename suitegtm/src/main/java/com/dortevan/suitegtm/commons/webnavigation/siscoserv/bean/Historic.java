/*
 * Holds one history entry as plain mutable fields, with a getter and setter for each. Nothing is
 * validated, converted or derived, so each value is returned exactly as it was set.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.bean;

/**
 * Without an explicit constructor, every String field starts as null and index starts at 0 until a
 * setter runs.
 */
public class Historic {
	private int index;
	private String situation;
	private String event;
	/**
	 * The insert date and hour are two separate strings rather than a date type, so no parsing,
	 * formatting or ordering happens here.
	 */
	private String dateOfInsert;
	private String hourOfInsert;
	private String document;
	private String registrationServer;
	private String analysis;
	/**
	 * The analysis date and hour are likewise kept as separate, unparsed strings.
	 */
	private String dateOfAnalysis;
	private String hourOfAnalysis;
	
	
	public int getIndex() {
		return index;
	}
	/**
	 * Accepts any int, including negative values; no range is enforced.
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	public String getSituation() {
		return situation;
	}
	public void setSituation(String situation) {
		this.situation = situation;
	}
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public String getDateOfInsert() {
		return dateOfInsert;
	}
	public void setDateOfInsert(String dateOfInsert) {
		this.dateOfInsert = dateOfInsert;
	}
	public String getHourOfInsert() {
		return hourOfInsert;
	}
	public void setHourOfInsert(String hourOfInsert) {
		this.hourOfInsert = hourOfInsert;
	}
	public String getDocument() {
		return document;
	}
	public void setDocument(String document) {
		this.document = document;
	}
	public String getRegistrationServer() {
		return registrationServer;
	}
	public void setRegistrationServer(String registrationServer) {
		this.registrationServer = registrationServer;
	}
	public String getAnalysis() {
		return analysis;
	}
	public void setAnalysis(String analysis) {
		this.analysis = analysis;
	}
	public String getDateOfAnalysis() {
		return dateOfAnalysis;
	}
	public void setDateOfAnalysis(String dateOfAnalysis) {
		this.dateOfAnalysis = dateOfAnalysis;
	}
	public String getHourOfAnalysis() {
		return hourOfAnalysis;
	}
	public void setHourOfAnalysis(String hourOfAnalysis) {
		this.hourOfAnalysis = hourOfAnalysis;
	}
	
	
	
}

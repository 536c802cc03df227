package com.dortevan.suitegtm.xmlconversion.li;

import com.google.gson.annotations.SerializedName;

/**
 * Holds two JSON values under their exact keys; getters return null when a key is absent.
 */
public class ConsentingProcess {

	@SerializedName("NrProcAnuente")
	private String nrProcAnuente;

	@SerializedName("SgOrgProcAnuent")
	private String sgOrgProcAnuent;

	/**
	 * @return the nrProcAnuente
	 */
	public String getNrProcAnuente() {
		return nrProcAnuente;
	}

	/**
	 * @param nrProcAnuente the nrProcAnuente to set
	 */
	public void setNrProcAnuente(String nrProcAnuente) {
		this.nrProcAnuente = nrProcAnuente;
	}

	/**
	 * @return the sgOrgProcAnuent
	 */
	public String getSgOrgProcAnuent() {
		return sgOrgProcAnuent;
	}

	/**
	 * @param sgOrgProcAnuent the sgOrgProcAnuent to set
	 */
	public void setSgOrgProcAnuent(String sgOrgProcAnuent) {
		this.sgOrgProcAnuent = sgOrgProcAnuent;
	}

}

package com.dortevan.suitegtm.xmlconversion.li;

import com.google.gson.annotations.SerializedName;

/**
 * Essa classe representa as informações relacionadas ao detalhamento do Ncm da
 * informação de nível inferior
 * 
 */
public class DetailNcmLI {

	// representa o numero do destaque do Ncm
	@SerializedName("NrDestaqueNcm")
	private String nrDestaqueNcm;

	/**
	 * @return the nrDestaqueNcm
	 */
	public String getNrDestaqueNcm() {
		// Unlike DetailMerchandiseWithTreatment, this returns null when the tag is absent.
		return nrDestaqueNcm;
	}

	/**
	 * @param nrDestaqueNcm the nrDestaqueNcm to set
	 */
	public void setNrDestaqueNcm(String nrDestaqueNcm) {
		this.nrDestaqueNcm = nrDestaqueNcm;
	}

}

/*
 * Holds one consent entry for an import licence as six plain strings, filled through setters and
 * read back through getters with no parsing or checks, so dates stay in whatever text form the
 * caller stored. TrSwSiscomexImpResponseLicencaImportacao collects these entries through its
 * addAnuencia method.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.NONE)
public class TrSwSiscomexImpResponseAnuencia extends TrSwCommonsWebResponseStructured{

	private String organCode;
	private String treatment;
	private String consentSituation;
	/**
	 * Kept as received text; neither this field nor its setter enforces a date format.
	 */
	private String consentDate;
	private String consentValidityDate;
	private String consentText;

	/**
	 * Returns only the consent text, so an entry whose text was never set prints as null even when
	 * its other fields are filled.
	 */
	public String toString(){
		return this.consentText;
	}

	public String getOrganCode() {
		return organCode;
	}

	public void setOrganCode(String organCode) {
		this.organCode = organCode;
	}

	public String getTreatment() {
		return treatment;
	}

	public void setTreatment(String treatment) {
		this.treatment = treatment;
	}

	public String getConsentSituation() {
		return consentSituation;
	}

	public void setConsentSituation(String consentSituation) {
		this.consentSituation = consentSituation;
	}

	public String getConsentDate() {
		return consentDate;
	}

	public void setConsentDate(String consentDate) {
		this.consentDate = consentDate;
	}

	public String getConsentValidityDate() {
		return consentValidityDate;
	}

	public void setConsentValidityDate(String consentValidityDate) {
		this.consentValidityDate = consentValidityDate;
	}

	public String getConsentText() {
		return consentText;
	}

	public void setConsentText(String consentText) {
		this.consentText = consentText;
	}

}

/*
 * Holds the import license entries that Gson fills from the key "LicencaImportacao" when
 * LiXmlObject converts the LI XML through JSON.
 */
package com.dortevan.suitegtm.xmlconversion.li;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransmissionLicense {

	/**
	 * LicencaImportacao
	 */
	@SerializedName("LicencaImportacao")
	List<ImportLicense> importLicenses;

	/**
	 * @return the importLicenses
	 */
	public List<ImportLicense> getImportLicenses() {
		// Returns the stored list itself, so changes by callers alter this object.
		return importLicenses;
	}

	/**
	 * @param importLicenses the importLicenses to set
	 */
	public void setImportLicenses(List<ImportLicense> importLicenses) {
		this.importLicenses = importLicenses;
	}

}

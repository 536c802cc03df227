package com.dortevan.suitegtm.xmlconversion.li;

import com.google.gson.annotations.SerializedName;
import com.dortevan.suitegtm.xmlconversion.api.AbstractXml;

/**
 * Essa classe representa o XML da LI. As informações e tag's desse XML devem
 * ser convertidas para esta classe
 * 
 */
public class LiXmlObject extends AbstractXml<LiXmlObject> {

	/**
	 * Dados referentes às licenças de importação.
	 */
	@SerializedName("listaLicencasTransmissao")
	private TransmissionLicense transmissionLicenses;

	/**
	 * Only the path is passed to AbstractXml; transmissionLicenses stays null until it is set.
	 */
	public LiXmlObject(String pathToXml) {
		super(pathToXml);
	}

	/**
	 * @return the transmissionLicenses
	 */
	public TransmissionLicense getTransmissionLicenses() {
		// May be null, so callers check it before reading the license list.
		return transmissionLicenses;
	}

	/**
	 * @param transmissionLicenses the transmissionLicenses to set
	 */
	public void setTransmissionLicenses(TransmissionLicense transmissionLicenses) {
		this.transmissionLicenses = transmissionLicenses;
	}

}

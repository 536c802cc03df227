/*
 * Enumerates nine navigation operations, each carrying a method name that callers read through
 * getMethod, unlike the getTag accessor used by the sibling enums.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.enumeration;

public enum EnumWebNavigationUrl {

	LOGIN_CERTIFICATE_DIGITAL("LoginCertificateDigital"), 
	SEND_DE_STRUCTURAL("SendDeStructural"),
	SEND_DE_DISPATCH("SendDeDispatch"),
	CONSULT_DE_BY_DE("ConsultDeByDe"),
	CONSULT_DE_BY_RE("ConsultDeByRe"),
	CONSULT_BY_PART("ConsultByPart"),
	CONSULT_DETAIL_DE_BY_PART("ConsultDetailDeByPart"),
	CONSULT_EXTRACT_DE("ConsultExtractDe"),
	INCLUIR_REGISTRO("IncluirRegistro");

	/**
	 * Each value is its constant name with underscores removed and each word capitalized.
	 */
	private final String method;

	EnumWebNavigationUrl(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

}

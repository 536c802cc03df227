/*
 * Each constant pairs the full status text with its two-digit code, and the code is always the
 * text's leading two digits.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.enumeration;

/**
 * Situacoes de despacho da DSI, como o site as mostra ("codigo - texto"), e o codigo de cada uma.
 */
public enum TrSwSiscomexImpEnumStatusDispatchDsi {

	REGISTERED("01 - DSI REGISTRADA", "01"),
	GREEN_CHANNEL("02 - SELECIONADA PARA CANAL VERDE", "02"),
	YELLOW_CHANNEL("03 - SELECIONADA PARA CANAL AMARELO", "03"),
	RED_CHANNEL("04 - SELECIONADA PARA CANAL VERMELHO", "04"),
	IN_REQUIREMENT("05 - EM EXIGENCIA", "05"),
	/**
	 * Codes are not unique: three constants share "06", spelled plain, with the accented
	 * character, and with the HTML entity. Matching any of these displayed texts gives code "06",
	 * but looking up a constant by code alone finds three candidates.
	 */
	RESOURCEFUL("06 - DESEMBARACADA", "06"),
	RESOURCEFUL_WITH_ACCENT("06 - DESEMBARAÇADA", "06"),
	RESOURCEFUL_HTML("06 - DESEMBARA&Ccedil;ADA", "06"),
	DELIVERY_AUTHORIZED("07 - ENTREGA AUTORIZADA", "07"),
	INTERRUPTED("08 - INTERROMPIDA", "08"),
	CANCELLED("09 - CANCELADA", "09");

	private String status;
	private String code;

	TrSwSiscomexImpEnumStatusDispatchDsi(String status, String code) {
		this.status = status;
		this.code = code;
	}

	public String getStatus() {
		return status;
	}

	public String getCode() {
		return code;
	}
}

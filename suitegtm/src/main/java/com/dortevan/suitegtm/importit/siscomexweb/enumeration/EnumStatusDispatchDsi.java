package com.dortevan.suitegtm.importit.siscomexweb.enumeration;

import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.enumeration.TrSwSiscomexImpEnumStatusDispatchDsi;

/**
 * Situacoes de despacho da DSI: as mesmas do servico de importacao ({@link TrSwSiscomexImpEnumStatusDispatchDsi}).
 */
public final class EnumStatusDispatchDsi {

	private final TrSwSiscomexImpEnumStatusDispatchDsi situation;

	private EnumStatusDispatchDsi(TrSwSiscomexImpEnumStatusDispatchDsi situation) {
		this.situation = situation;
	}

	public static EnumStatusDispatchDsi[] values() {
		TrSwSiscomexImpEnumStatusDispatchDsi[] situations = TrSwSiscomexImpEnumStatusDispatchDsi.values();
		EnumStatusDispatchDsi[] values = new EnumStatusDispatchDsi[situations.length];
		for (int i = 0; i < situations.length; i++) {
			values[i] = new EnumStatusDispatchDsi(situations[i]);
		}
		return values;
	}

	public String getStatus() {
		return situation.getStatus();
	}

	public String getCode() {
		return situation.getCode();
	}
}

/*
 * Wraps the list of field-level errors that a parent error holds in its detail property. The list
 * is null until set.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import java.util.List;

public class TrSwPortaUnicoResponseEnvioErroDetail {

	private List<TrSwPortaUnicoResponseEnvioErro> error;

	public List<TrSwPortaUnicoResponseEnvioErro> getError() {
		return error;
	}

	public void setError(List<TrSwPortaUnicoResponseEnvioErro> error) {
		this.error = error;
	}

}

/*
 * Holds the warning strings in a list that stays null until set.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import java.util.List;

public class TrSwPortaUnicoResponseWarnings {

	private List<String> warning;

	public List<String> getWarning() {
		return warning;
	}

	public void setWarning(List<String> warning) {
		this.warning = warning;
	}

}

/*
 * Each operation constant carries a method string returned by getMethod, not getTag as in the
 * sibling enums. The strings cannot be derived from the constant names; for example
 * MODIFY_PEDIDO_LPCO maps to "updatePedidoLpco".
 */
package com.dortevan.suitegtm.commons.webnavigation.due.enumeration;

public enum EnumWebNavigationUrl {
	
	SEND_DUE("sendDue"),
	EMEND_DUE("EmendDue"),
	FIND_DUE("findDue"),
	RECTIFY_DUE("rectifyDue"),
	SEND_PEDIDO_LPCO("sendPedidoLpco"),
	MODIFY_PEDIDO_LPCO("updatePedidoLpco"),
	FIND_PEDIDO_LPCO("findPedidoLpco"),
	MEET_REQUIREMENT_LPCO("meetRequirementLpco"),
	FIND_REQUIREMENT_LPCO("findRequirementLpco");

	private final String method;

	private EnumWebNavigationUrl(final String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}
}

/*
 * Maps four parameter constants to lowercase, underscore-separated keys returned by getTag, such
 * as num_lote.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.enumeration;

public enum EnumParams {

	NUM_DE("num_de"),
	NUM_LOTE("num_lote"),
	SEQ_DDE("seq_dde"),
	SEQ_RE("seq_re");

	private final String tag;

	EnumParams(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
	
}

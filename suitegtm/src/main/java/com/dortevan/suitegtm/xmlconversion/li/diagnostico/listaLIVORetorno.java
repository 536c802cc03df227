/*
 * Groups a list of Li records, one group per LoteLi list entry.
 */
package com.dortevan.suitegtm.xmlconversion.li.diagnostico;

import java.util.List;

public class listaLIVORetorno {
	
	private List<Li> li;

	public List<Li> getLi() {
		return li;
	}

	public void setLi(List<Li> li) {
		this.li = li;
	}

}

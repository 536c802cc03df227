/*
 * Collects processed cancellation results into two lists of TrSwSiscomexImpResponseCancelLIItem,
 * one per add method, and creates each list on its first add.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import java.util.ArrayList;

@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.NONE)
public class TrSwSiscomexImpResponseCancelLI extends TrSwCommonsWebResponseStructured{

	/**
	 * Both lists stay null until their add method is first called, so callers of the getters must
	 * handle null rather than an empty list.
	 */
	private ArrayList<TrSwSiscomexImpResponseCancelLIItem> naoPassivel;
	private ArrayList<TrSwSiscomexImpResponseCancelLIItem> canceladas;

	/**
	 * Returns a fixed label whatever the lists contain.
	 */
	public String toString(){
		return "Lista de LIs Processadas";
	}

	public ArrayList<TrSwSiscomexImpResponseCancelLIItem> getNaoPassivel() {
		return naoPassivel;
	}

	/**
	 * Creates the list lazily, then appends; duplicate and null items are kept as given.
	 */
	public void addNaoPassivel(TrSwSiscomexImpResponseCancelLIItem item) {
		if (this.naoPassivel == null){
			this.naoPassivel = new ArrayList<TrSwSiscomexImpResponseCancelLIItem>();
		}
		this.naoPassivel.add(item);
	}

	public ArrayList<TrSwSiscomexImpResponseCancelLIItem> getCanceladas() {
		return canceladas;
	}

	public void addCanceladas(TrSwSiscomexImpResponseCancelLIItem item) {
		if (this.canceladas == null){
			this.canceladas = new ArrayList<TrSwSiscomexImpResponseCancelLIItem>();
		}
		this.canceladas.add(item);
	}
	
}

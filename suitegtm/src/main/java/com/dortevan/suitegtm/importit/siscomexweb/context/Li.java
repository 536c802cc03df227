package com.dortevan.suitegtm.importit.siscomexweb.context;

/**
 * LI a ser recuperada: chave do arquivo XML em que entra, numero da LI e
 * tentativas de busca restantes.
 */
public class Li {

	private int id;
	private String li;
	private int tryToSearch;

	public Li(int key, String liNumber) {
		this.id = key;
		this.li = liNumber;
		this.tryToSearch = 5;
	}

	public int getId() {
		return id;
	}

	public String getLi() {
		return li;
	}

	public int getTryToSearch() {
		return tryToSearch;
	}

	public void setTryToSearch(int tryToSearch) {
		this.tryToSearch = tryToSearch;
	}
}

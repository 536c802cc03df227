package com.dortevan.suitegtm.legacy.commons.utils;

/**
 * Período de datas (dd/MM/yyyy) e a sua ordem dentro de uma divisão de períodos.
 */
public class TrSwPeriodo {

	private String start;
	private String end;
	private int order;
	
	public TrSwPeriodo(String start, String end) {
		this.start = start;
		this.end = end;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
	
}

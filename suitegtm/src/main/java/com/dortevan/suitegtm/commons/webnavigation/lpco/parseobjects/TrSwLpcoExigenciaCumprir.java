/*
 * JAXB root for the exigenciaCumprir XML. With default property mapping, each repeated
 * cumprirExigencia element becomes one list entry pairing a requirement id with its justification.
 */
package com.dortevan.suitegtm.commons.webnavigation.lpco.parseobjects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML das exigencias de LPCO a cumprir: uma justificativa por exigencia.
 */
@XmlRootElement(name = "exigenciaCumprir")
public class TrSwLpcoExigenciaCumprir {

	private List<TrSwLpcoExigenciaCumprirExigencia> cumprirExigencia;

	public List<TrSwLpcoExigenciaCumprirExigencia> getCumprirExigencia() {
		return cumprirExigencia;
	}

	public void setCumprirExigencia(List<TrSwLpcoExigenciaCumprirExigencia> cumprirExigencia) {
		this.cumprirExigencia = cumprirExigencia;
	}

}

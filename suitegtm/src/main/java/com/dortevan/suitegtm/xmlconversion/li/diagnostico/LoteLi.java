/*
 * Root of a lote-li batch, holding the user CPF, formatted send timestamp, batch id and a list of
 * listaLIVORetorno groups, each holding Li records.
 */
package com.dortevan.suitegtm.xmlconversion.li.diagnostico;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Under JAXB's default access, each public getter/setter pair becomes a child element named after
 * its property; for example, getCpfUsuario maps to cpfUsuario.
 */
@XmlRootElement(name = "lote-li")
public class LoteLi {

	private String cpfUsuario;
	
	private String dataHoraEnvioFormatada;
	
	private String idLote;
	
	/**
	 * Each entry maps to one repeated listaLIVORetorno element.
	 */
	private List<listaLIVORetorno> listaLIVORetorno;
	
	public String getCpfUsuario() {
		return cpfUsuario;
	}

	public void setCpfUsuario(String cpfUsuario) {
		this.cpfUsuario = cpfUsuario;
	}

	public String getDataHoraEnvioFormatada() {
		return dataHoraEnvioFormatada;
	}

	public void setDataHoraEnvioFormatada(String dataHoraEnvioFormatada) {
		this.dataHoraEnvioFormatada = dataHoraEnvioFormatada;
	}

	public String getIdLote() {
		return idLote;
	}

	public void setIdLote(String idLote) {
		this.idLote = idLote;
	}

	public List<listaLIVORetorno> getListaLIVORetorno() {
		return listaLIVORetorno;
	}

	public void setListaLIVORetorno(List<listaLIVORetorno> listaLIVORetorno) {
		this.listaLIVORetorno = listaLIVORetorno;
	}
	
	
}

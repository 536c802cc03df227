/*
 * XML error response bound to the root element "error". Its detail holds a list of this same
 * class, so errors can nest one level per detail element.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.response;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Erro retornado pelo portal unico em XML; os erros de cada campo vem em detail.
 */
@XmlRootElement(name = "error")
@TrSwCommonsWebResponseStructureTypeAnnotation(type = TrSwCommonsWebResponseStructureTypeAnnotation.Type.XML)
public class TrSwPortaUnicoResponseEnvioErro extends TrSwCommonsWebResponseStructured {

	private String code;
	private String tag;
	private String message;
	private TrSwPortaUnicoResponseEnvioErroDetail detail;

	@Override
	public String toString() {
		return getCompleteMessage();
	}

	@XmlTransient
	public String getCompleteMessage() {
		return "[" + code + "] " + (tag == null ? "" : tag + " - ") + message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public TrSwPortaUnicoResponseEnvioErroDetail getDetail() {
		return detail;
	}

	public void setDetail(TrSwPortaUnicoResponseEnvioErroDetail detail) {
		this.detail = detail;
	}

}

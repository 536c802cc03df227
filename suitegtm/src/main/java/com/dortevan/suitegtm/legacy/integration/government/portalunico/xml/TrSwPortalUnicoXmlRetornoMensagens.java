package com.dortevan.suitegtm.legacy.integration.government.portalunico.xml;

import java.util.ArrayList;

/**
 * Wraps a list of return messages as a bean for the XML return structure. The list stays null
 * until setMensagem is called.
 */
public class TrSwPortalUnicoXmlRetornoMensagens {

	private ArrayList<TrSwPortalUnicoXmlRetornoMensagem> mensagem;
	
	public ArrayList<TrSwPortalUnicoXmlRetornoMensagem> getMensagem() {
		return mensagem;
	}
	public void setMensagem(ArrayList<TrSwPortalUnicoXmlRetornoMensagem> mensagem) {
		this.mensagem = mensagem;
	}
	
	
}

package com.dortevan.suitegtm.commons.webnavigation.due.actions;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumConfig;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumParams;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;

import org.apache.log4j.Logger;
import org.ini4j.Wini;

/**
 * Emenda (retificacao) de uma DU-E ja registrada: o portal unico so oferece a retificacao pelo XML
 * (retificarDue), entao a emenda e a retificacao da DU-E ou RUC informada com o XML corrigido, com o
 * mesmo retorno. O motivo e o processo COMPROT do ini ficam apenas registrados no log.
 */
public class EmendDueAction extends AbstractWebAction<WebContext> {

	private static Logger logger = Logger.getLogger(EmendDueAction.class);

	@Override
	protected int doAction(WebContext context) throws WebNavigationException {
		Wini wini = context.getChildWini();
		logger.info("Emenda da DUE " + wini.get(EnumConfig.PARAMS.getTag(), EnumParams.ID_DUE.getTag())
				+ " - motivo: " + wini.get(EnumConfig.PARAMS.getTag(), EnumParams.MOTIVO.getTag())
				+ " - COMPROT: " + wini.get(EnumConfig.PARAMS.getTag(), EnumParams.COMPROT.getTag()));
		return chainAction(new RectifyDueAction());
	}
}

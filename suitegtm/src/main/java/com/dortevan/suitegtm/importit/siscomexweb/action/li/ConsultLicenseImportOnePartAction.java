/*
 * Handles one part of an import-license query: decrements the context's count of running
 * processes, then, when the license has a number, asks the Siscomex import service for its current
 * status. The license is then passed to ConsultLicenseImportPartAction.getLisInXml whether or not
 * that lookup worked. Then, while holding the lock it shares with that class, it stores the XML to
 * "<numPart>.xml" and notifies one waiting thread. The return value is -1 on every path.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.li;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.parts.Solicitation;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebXml;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseLicencaImportacao;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.service.TrSwSiscomexImpService;
import com.dortevan.suitegtm.xmlconversion.li.diagnostico.Li;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public class ConsultLicenseImportOnePartAction extends AbstractWebAction<SiscomexWebContext> {

	/**
	 * Assigned at the start of doAction to a logger named after the running thread.
	 */
	private Logger logger = null;
	private List<Solicitation> solicitations;
	private String numPart;
	private Element listaLis;
	private Li li;

	/**
	 * Keeps the given references as they are; the li passed in gets its status updated in place by
	 * doAction.
	 */
	public ConsultLicenseImportOnePartAction(List<Solicitation> solicitations, String numPart, Element listaLis, Li li) {
		this.solicitations = solicitations;
		this.numPart = numPart;
		this.listaLis = listaLis;
		this.li = li;
	}

	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		// The decrement happens first, before any lookup, so it runs even if a later step fails.
		SiscomexWebContext.subtractQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());
		logger = LogManager.getLogger(Thread.currentThread().getName());
		logger.info("## ConsultLicenseImportOnePartAction (numPart = " + numPart + ")");
		setAcceptAllHttpStatus(true);

		//quando a numeroLI vem vazia, pula esta parte para cair no getLisInXml
		if( !StringUtils.isEmpty(li.getNumeroLI())) {
			TrSwCommonsWebResponse response = null;
			TrSwSiscomexImpResponseLicencaImportacao responseLicencaImportacao = null;
			TrSwSiscomexImpService trSwSiscomexImpService = navigationContext.getSiscomexImpService();
			
			try {
				logger.debug("### [INFO-SFW - 1] Executando consulta da LI "+li.getNumeroLI());
				response = trSwSiscomexImpService.getLI(li.getNumeroLI());
				// The structured body is cast to the license response type; a different type
				// throws ClassCastException, which the catch below logs like any other lookup
				// failure.
				responseLicencaImportacao = (TrSwSiscomexImpResponseLicencaImportacao) response.getBody().getStrucuteredResponse();
				
				//pega o certificado que foi utilizado no login
				navigationContext.setCertificateDocument(trSwSiscomexImpService.getCertificateUsedInLogin());
				
				String statusLi = responseLicencaImportacao.getStatusLi();
				li.setStatus(statusLi);
			} catch (Exception e) {
				logger.error("### [INFO-SFW - 1] Falha ao consultar a LI "+li.getNumeroLI());
				// On failure the li keeps its previous status, and processing goes on to the XML
				// step.
				logger.error(e);
			}
		}

		ConsultLicenseImportPartAction.getLisInXml(listaLis, li, navigationContext);

		// convert lis to xml
		try {
			// The shared lock keeps parts from storing the XML at the same time; notify must be
			// called while holding it, which this block does.
			synchronized (ConsultLicenseImportPartAction.lockXmlAccess) {
				// For numPart "2" the file is "<workspace>/2.xml".
				String path = navigationContext.getChildWorkspaceFolder().toString() + File.separator + numPart + ".xml";
				SiscomexWebXml xml = SiscomexWebXml.getInstance(true, navigationContext.getChildWorkspaceFolder());
				xml.store(path);
				ConsultLicenseImportPartAction.lockXmlAccess.notify();
			}
		} catch (Exception e) {
			// If storing fails, notify above is skipped and the whole solicitation list is
			// reported as failed through sendError.
			ConsultLicenseImportPartAction.sendError(navigationContext, solicitations);
		}

		return -1;
	}

}

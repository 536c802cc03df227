/*
 * Looks up an import licence through the Siscomex import service and writes the result back into
 * the child ini file. The ini4j config is a clone of the global one, set to ISO-8859-1, with
 * escaping off, a global section and backslash as path separator, then applied to the context's
 * Wini. Work happens only when the ini has a consult-LI, diagnosis or declaration-file section.
 * The diagnosis section receives only the status. The consult or declaration section receives the
 * full details, and each consent gets its own ANUENCIA_n section. The ini is then stored. A
 * missing ini or a failed lookup returns -1, and a failed store throws WebNavigationException.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.li;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseAnuencia;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseLicencaImportacao;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.service.TrSwSiscomexImpService;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Config;
import org.ini4j.Profile;
import org.ini4j.Wini;

public class ConsultLicenseImportAction extends AbstractWebAction<SiscomexWebContext> {
	
	public static final String EMPTY = "";
	private Logger logger = null;
	/**
	 * Read once when the action is built; when true, progress messages are shown for this thread
	 * through DialogThreads.
	 */
	boolean exibeDialog = ExibeDialog.getExibeDialog();


	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {

		
		logger =  LogManager.getLogger(Thread.currentThread().getName());
		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, true);
		setAcceptAllHttpStatus(true);

		Config cfg;
		Wini wini;
		//Injetando config de encoding e escape
		cfg = Config.getGlobal().clone();
		// This Wini is replaced by the context's instance just below, which is why the config is
		// applied again to that instance.
		wini = new Wini();
		cfg.setFileEncoding(Charset.forName("ISO_8859_1"));
		char PATH_SEPARATOR = '\\';
		cfg.setEscape(false);
		cfg.setEscapeNewline(false);
		cfg.setGlobalSection(true);
		cfg.setEmptyOption(true);
		cfg.setMultiOption(false);
		cfg.setPathSeparator(PATH_SEPARATOR);
		wini.setConfig(cfg);
		wini = navigationContext.getChildWini();
		if(wini == null) {
			util.addError("Nao foi possivel recuperar o arquivo.ini");
			logger.error("[LI-CONSULTA] Nao foi possivel recuperar o arquivo.ini");
			return -1;
		}else {
			
			// Setting the config on the loaded instance makes the later store() write with
			// ISO-8859-1 and without escaping.
			wini.setConfig(cfg);

			logger.info("[INFO SFW/TR] - File Encoding Wini: "+ cfg.getFileEncoding());
		
		logger.info("[LI-CONSULTA] Path do zip: " + navigationContext.getChildWini());
		// When none of the three sections is present there is nothing to fill, so 0 is returned
		// without querying the service.
		if ( ! wini.containsKey(Property.SEND_LICENSE_IMPORT_INI_CONSULT_LI.getValue()) 
				&& ! wini.containsKey(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue()) && ! wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())) {
			return 0;
		}else {
				
				String li = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.NUM_LI_INI_KEY.getValue());
				li = util.format("##/#######-#", li);
				if (exibeDialog == true) {
					DialogThreads.setMessage(navigationContext.getThreadNumber(), "Consultando LI "+li);
				}
				
				TrSwCommonsWebResponse response = null;		
				TrSwSiscomexImpResponseLicencaImportacao responseLicencaImportacao = null;
				TrSwSiscomexImpService trSwSiscomexImpService = navigationContext.getSiscomexImpService();
				// On a failed lookup the error message is recorded and -1 returned, so nothing is
				// written to the ini.
				try{
		
					logger.debug("Executando consulta da LI " + li);
					response = trSwSiscomexImpService.getLI(li);
					responseLicencaImportacao = (TrSwSiscomexImpResponseLicencaImportacao) response.getBody().getStrucuteredResponse();
					navigationContext.setCertificateDocument(trSwSiscomexImpService.getCertificateUsedInLogin());
					
					}catch (Exception e) {
					logger.error("Falha ao consultar a LI " + li);
					logger.error(e);
					util.addError(e.getMessage());
					e.printStackTrace();
					return -1;
				
				}
				logger.info("[LI-CONSULTA] Busca OK...");
				logger.info("[LI-CONSULTA] Recuperando dados..");
				if (exibeDialog == true) {
					DialogThreads.setMessage(navigationContext.getThreadNumber(), "Recuperando dados da LI "+ li);
				}
				
				// The diagnosis section receives only the licence status, under the status key.
				if(wini.containsKey(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue())){
					String statusLi = responseLicencaImportacao.getStatusLi();
					wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), Property.STATUS_INI_KEY.getValue(), statusLi);
					logger.info("[LI-CONSULTA] Status da LI: " + statusLi);
				}
				
				// The detailed fields go to one section only: if both the consult-LI and
				// declaration-file sections exist, the consult-LI section is chosen.
				if(wini.containsKey(Property.SEND_LICENSE_IMPORT_INI_CONSULT_LI.getValue()) || wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())){
					
					//informacoes complementares
					String statusLi = responseLicencaImportacao.getStatusLi();
					String numberLi = responseLicencaImportacao.getNumberLi();
					String registerDate = responseLicencaImportacao.getRegisterDate();
					String cancelDate = responseLicencaImportacao.getCancelDate();
					String cancelCpf = responseLicencaImportacao.getCancelCpf();
					String cancelReason = responseLicencaImportacao.getCancelReason();
					String situationDate = responseLicencaImportacao.getSituationDate();
					String validityDate = responseLicencaImportacao.getValidityDate();
					String linkedDi = responseLicencaImportacao.getLinkedDi();
					String linkedAddition = responseLicencaImportacao.getLinkedAddition();
					String linkedRectification = responseLicencaImportacao.getLinkedRectification();
					String dateEmbarque = responseLicencaImportacao.getDateEmbarque();
					String validateBoardingDate = responseLicencaImportacao.getValidateBoardingDate();
					
					logger.info("[LI-CONSULTA] Status da LI: "+ statusLi);
					logger.info("[LI-CONSULTA] Número da LI: " + numberLi);
					logger.info("[LI-CONSULTA] Data de registro: " + registerDate);
					logger.info("[LI-CONSULTA] Data de cancelamento: " + cancelDate);
					logger.info("[LI-CONSULTA] Motivo de cancelamento: " + cancelReason);
					logger.info("[LI-CONSULTA] CPF de cancelamento: "+ cancelCpf);
					logger.info("[LI-CONSULTA] Data da situação: " + situationDate);
					logger.info("[LI-CONSULTA] Data da validade: " + validityDate);
					logger.info("[LI-CONSULTA] Data da validade embarque: " + validateBoardingDate);
					logger.info("[LI-CONSULTA] Di vinculada: " + linkedDi);
					logger.info("[LI-CONSULTA] Adição vinculada: " + linkedAddition);
					logger.info("[LI-CONSULTA] Retificação vinculada: " + linkedRectification);
					logger.info("[LI-CONSULTA] Restricão de Embarque: "+ dateEmbarque);
					
					String method = EMPTY;							
					if(wini.containsKey(Property.SEND_LICENSE_IMPORT_INI_CONSULT_LI.getValue())) {
						method = Property.SEND_LICENSE_IMPORT_INI_CONSULT_LI.getValue();
					}else {
						method = Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue();
					}
					
					// Number and status use the shared property keys; the other fields use fixed
					// key names, all in the same chosen section.
					wini.put(method, Property.NUM_LI_INI_KEY.getValue(), numberLi);
					wini.put(method, Property.STATUS_INI_KEY.getValue(), statusLi);
					wini.put(method,"DATA_REGISTRO", registerDate);
					wini.put(method,"DATA_CANCELAMENTO",cancelDate);
					wini.put(method,"MOTIVO_CANCELAMENTO", cancelReason);
					wini.put(method,"CPF_CANCELAMENTO", cancelCpf);
					wini.put(method,"DATA_SITUACAO", situationDate);
					wini.put(method,"DATA_VALIDADE", validityDate);
					wini.put(method,"DATA_VALIDADE_EMBARQUE", validateBoardingDate);
					wini.put(method,"DI_VINCULADA", linkedDi);
					wini.put(method,"ADICAO_VINCULADA", linkedAddition);
					wini.put(method,"RETIF_VINCULADA", linkedRectification);
					wini.put(method,"RESTRICAO_EMBARQUE", dateEmbarque);
					
					//Anuencia
					ArrayList<TrSwSiscomexImpResponseAnuencia> anuenciaArrayList = responseLicencaImportacao.getAnuenciaArrayList();
					// Numbering starts at 1, so the first consent goes to section ANUENCIA_1 and
					// the second to ANUENCIA_2.
					int index = 1;
					for (TrSwSiscomexImpResponseAnuencia anuencia : anuenciaArrayList) {
						
						String organCode = anuencia.getOrganCode();
						String treatment = anuencia.getTreatment();
						String consentSituation = anuencia.getConsentSituation();
						String consentDate = anuencia.getConsentDate();
						String consentValidityDate = anuencia.getConsentValidityDate();
						String consentText = anuencia.getConsentText();
						logger.info("[INFO SFW/TR] - Texto anuencia HTML Puro: "+ consentText);
						// The consent text arrives HTML-escaped and is unescaped first, so an
						// entity like &amp; becomes &. Every character with code 11 is then
						// replaced by a single quote.
						consentText = StringEscapeUtils.unescapeHtml4(consentText);
						consentText = consentText.replace( (char) 11, '\'');
						String consentTextBackup = consentText;
						logger.info("[LI-CONSULTA] Recuperando anuências...");
						logger.info("[LI-CONSULTA] Código orgão: "+organCode);
						logger.info("[LI-CONSULTA] Tratamento: "+ treatment);
						logger.info("[LI-CONSULTA] Situação anuência: "+ consentSituation);
						logger.info("[LI-CONSULTA] Data anuência: "+ consentDate);
						logger.info("[LI-CONSULTA] Data validação anuência: " + consentValidityDate);
						logger.info("[LI-CONSULTA] Texto anuência: " + consentText);
						
						// Each consent becomes a new top-level section rather than keys inside the
						// chosen section.
						Profile.Section section = wini.add( "ANUENCIA_" + index);
						section.add("COD_ORGAO",organCode);
						section.add("TRATAMENTO",treatment);
						section.add("SITUACAO_ANUENCIA",consentSituation);
						section.add("DATA_ANUENCIA",consentDate);
						section.add("DATA_VALIDADE",consentValidityDate);
						section.add("TEXTO_ANUENCIA",consentText);
						index++;
					}	
				}
				// store() writes back to the file the Wini was loaded from, even when only the
				// diagnosis section was filled.
				try{				
					wini.store();
				}catch(Exception e) {
					String message = "[LI-CONSULTA] Erro ao tentar gravar retorno da consulta de LI";
					util.addError(message);
					// The exception carries an empty message; the readable description goes into
					// the util's error list just before it is thrown.
					throw new WebNavigationException(EMPTY);
				}	
		}		
		}
		// 0 is returned both when the ini was updated and when there was nothing to do.
		return 0;
		}
		
	
}

/*
 * Drives one child zip through the Siscomex web flow. It chains the unzip step, reads the child
 * INI from the context, resolves which certificate document to use, optionally sets up the web
 * client and logs in, then chains the operations selected by the INI's sections for DI, LI and DSI
 * in a fixed order. The local document value is shared across all steps: each later setup call
 * receives whatever earlier steps resolved. Sections are tested with independent ifs, so one INI
 * can trigger several operations in one call. Any exception ends the call wrapped in
 * WebNavigationException.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.action.di.ConsultDeclarationDiagnosisFileAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.di.ConsultDeclarationDispatchSituationAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.di.DownloadDeclarationPdfAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.di.RetrieveDeclarationXmlAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.di.RetrieveDeclarationXmlLoteAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.di.SubmitDeclarationFileAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.di.SubmitDeclarationFileXmlAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.dsi.ConsultDsiDiagnosisFileAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.dsi.ConsultDsiDispatchSituationAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.dsi.DownloadDsiPdfAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.dsi.DownloadDsiXmlAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.dsi.SubmitDsiFileXmlAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.li.CancelLicenseImportAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.li.ConsultLicenseImportAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.li.ConsultLicenseImportDiagnosisAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.li.ConsultLicenseImportLoteAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.li.ConsultLicenseImportPartAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.li.DownloadLiPdfAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.li.DownloadLiXmlAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.li.SubmitLicenseImportFileXmlAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.li.SubmitLicenseImportFormAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.login.LoginAction;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwExceptionUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;

public class ProcessChildZipAction extends AbstractWebAction<SiscomexWebContext> {

	/**
	 * Null until doAction runs; it is reassigned on each call from the current thread's name, so
	 * log output follows the worker thread rather than this class.
	 */
	private Logger logger = null;
	
	/**
	 * Evaluated once when the action is constructed; it chooses whether progress text goes to the
	 * thread's dialog or to the debug log.
	 */
	boolean exibeDialog = ExibeDialog.getExibeDialog();
	
	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		
		// Must run before any logging below, since the field starts as null.
		logger = LogManager.getLogger(Thread.currentThread().getName());
		
		logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_CHILD_ZIP_PROCESS_START, navigationContext.getChildZip().getName()));
		
		if(exibeDialog) {
			DialogThreads.setMessage(navigationContext.getThreadNumber(), "Descompactando arquivo ZIP ...");
		} else {
			logger.debug("Descompactando arquivo ZIP ...");
		}
		
		// Every exception from the chained steps, including a WebNavigationException, ends up in
		// the outer catch and is wrapped again.
		try {
			//Descompactar arquivo .zip em .workspace
			chainAction(UnzipChildFileToWorkspaceAction.class);

			logger.debug("ZIP Descompactado");
						
			//Extrair e utilizar INI do filho
			Wini wini = navigationContext.getChildWini();
			
			// A DOCUMENTO key in the CERTIFICADO section sets the context certificate at once; the
			// local document then carries the chosen certificate into every
			// SetupWebClientFromIniAction chained later.
			String document = wini.get("CERTIFICADO", "DOCUMENTO");
			if (document != null) navigationContext.setCertificateDocument(document);
			
			// Setup and login happen here only when the context reports no login yet and the INI
			// has neither the SEND_LICENSE_IMPORT_INI_CONSULT_LI nor the
			// SEND_LICENSE_IMPORT_INI_CONSULT_PERIOD section; those two consult cases skip this
			// block entirely.
			if (!navigationContext.isLoginDone() && !(wini.containsKey(Property.SEND_LICENSE_IMPORT_INI_CONSULT_LI.getValue()) || wini.containsKey(Property.SEND_LICENSE_IMPORT_INI_CONSULT_PERIOD.getValue()))) {
				
				// When a web client exists under this action's instance name and has a selected
				// certificate, that certificate is filled in only if the INI gave none; wini.add
				// changes the in-memory INI, which nothing here stores back.
				if (WebClient.getInstance(getWebClientInstanceName()) != null) {
				
					WebClientOptions options = WebClient.getInstance(getWebClientInstanceName()).getOptions();
										
					if(options.isCertificateSelected() && document == null) {
						
						wini.add("CERTIFICADO", "DOCUMENTO", options.getCertificate());
						
						document = options.getCertificate();
						
					}
					
				}
				
				// The backup is used only when it holds a non-blank CertificateDocument that
				// checkCertificateIsValid accepts.
				Map<String, String> data = ConnectionConfiguration.configurationBackupExist();
				
				if(data != null && data.containsKey("CertificateDocument") && !data.get("CertificateDocument").trim().equals("")) {
										
					if(ConnectionConfiguration.checkCertificateIsValid(data.get("CertificateDocument"))) {
						
						// Entries are applied in the map's iteration order. LoginDone is parsed
						// with Boolean.parseBoolean, so only a case-insensitive "true" sets the
						// flag, and a false value never clears it; InstanceName is only logged. A
						// non-blank CertificateDocument overrides the context, the INI and the
						// local document: with DOCUMENTO=A in the INI and B in a valid backup,
						// setup uses B.
						for(Map.Entry<String, String> config : data.entrySet()) {
							
							logger.info("Carregando dados salvos no arquivo de backup");
							
							if(config.getKey().equals("LoginDone")) {
								logger.info("LoginDone: " + Boolean.parseBoolean(config.getValue()));
								if(Boolean.parseBoolean(config.getValue())) {
									navigationContext.setLoginDone(true);
								}
							}
							
							if(config.getKey().equals("InstanceName")) {
								logger.info("InstanceName: " + config.getValue());
							}
							
							if(config.getKey().equals("CertificateDocument")) {
								logger.info("CertificateDocument: " + config.getValue());
								
								if(!config.getValue().trim().equals("")) {
									
									navigationContext.setCertificateDocument(config.getValue());
									
									wini.add("CERTIFICADO", "DOCUMENTO", config.getValue());
									
									document = config.getValue();
									
								}
								
							}
						}
						
					} else {
						data.put("LoginDone", "");
						data.put("InstanceName", "");
						data.put("CertificateDocument", "");
					}
									
				}
				
				// Setup and login are chained after the backup step even when the backup has just
				// marked the login as done.
				chainAction(new SetupWebClientFromIniAction(wini.getFile().getPath(), document));
				
				chainAction(new LoginAction());
				
			}
			
			if(exibeDialog) {
				DialogThreads.setMessage(navigationContext.getThreadNumber(), "Realizando operacao no site ...");
			} else {
				logger.debug("Realizando operacao no site ...");
			}

			// Within the SISCOMEXWEB_INI_SESSION section the checks are independent, so one INI
			// can submit, consult diagnosis, consult clearance and retrieve files, in that order,
			// in a single call.
			if (wini.containsKey(Property.SISCOMEXWEB_INI_SESSION.getValue())) {
				logger.debug( "TAG " + Property.SISCOMEXWEB_INI_SESSION.getValue() + " ENCONTRADA" );
								
				//Execucao para envio de arquivo de DI e obter numero de DI
				if (wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())) {
					logger.info("Processando envio de analise/registro de DI");
					
					// The send mode is matched case-sensitively here, unlike in the LI branch
					// below; an unknown or missing mode only logs an error, and the run continues.
					String sendMode = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.MODO_ENVIO_INI_KEY.getValue());
					
					if (Property.SEND_MODE_TXT_INI_PARAM.getValue().equals(sendMode)) {
						logger.debug( "Enviando TXT de estrutura propria de DI" );
						chainAction(SubmitDeclarationFileAction.class);
					} else if (Property.SEND_MODE_XML_INI_PARAM.getValue().equals(sendMode)) {
						logger.debug( "Enviando XML de estrutura propria de DI" );
						chainAction(SubmitDeclarationFileXmlAction.class);
					} else {
						logger.error("O valor para o atributo MODO_ENVIO nao foi encontrado!");
					}
				}
				
				//Execucao para consultar status de envio de DI
				if (wini.containsKey(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue())) {
					logger.debug( "Modo DIAGNOSTICO" );
					chainAction(ConsultDeclarationDiagnosisFileAction.class);
				}

				//Execucao para consultar status de desembaraco
				if (wini.containsKey(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue())) {
					logger.debug( "Modo DESEMBARACO" );
					chainAction(ConsultDeclarationDispatchSituationAction.class);
				}
				
				//Execucao para obter PDF e XML de DI
				if (wini.containsKey(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue()) || wini.containsKey(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM_LOTE.getValue())) {
					// Either the plain or the _LOTE retrieval section triggers this block; it
					// resolves the certificate again and chains setup and login even if a login
					// already happened above.
					logger.debug( "RECUPERANDO DI XML" );
					
						if (WebClient.getInstance(getWebClientInstanceName()) != null) {
							
							WebClientOptions options = WebClient.getInstance(getWebClientInstanceName()).getOptions();
							
							if(options.isCertificateSelected() && document == null) {
								
								wini.add("CERTIFICADO", "DOCUMENTO", options.getCertificate());
								
								document = options.getCertificate();
								
							}
							
						}
						
					
					chainAction(new SetupWebClientFromIniAction(wini.getFile().getPath(), document));
					
					chainAction(new LoginAction());
					
					// A PDF failure is logged at debug level and dropped, so the XML retrieval
					// still runs.
					try {
						chainAction(DownloadDeclarationPdfAction.class);
					} catch(Exception e) {
						logger.debug("Erro ao buscar DI: " + e.getMessage());
					}
					
					try {
					
						// With both retrieval sections present, the _LOTE one wins and only
						// RetrieveDeclarationXmlLoteAction is chained.
						if (wini.containsKey(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM_LOTE.getValue())) {
							
							logger.debug( "DI EM LOTE" );
							
							chainAction(RetrieveDeclarationXmlLoteAction.class);
							
						} else {
							
							chainAction(RetrieveDeclarationXmlAction.class);
							
						}
						
					} catch(Exception e) {
						// XML failures are logged with their stack trace and not rethrown, so the
						// LI and DSI sections still get their turn.
						logger.error("Erro ao buscar DI por periodo: " + e.getMessage());
						logger.error(TrSwExceptionUtils.getStackTrace(e));
					}
					
				}
			}
			
			if (wini.containsKey(Property.SISCOMEXWEB_LI_INI_SESSION.getValue())) {
				
				//Execucão para realizar o envio de pedido de licença de importação
				if (wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())) {
					// The send mode is read from the same section and key as in the DI branch. XML
					// chains the XML submission and FORM the form submission, both compared
					// ignoring case; a null or empty mode also chains the form submission, and any
					// other value submits nothing. equalsIgnoreCase returns false on a null
					// argument, so a missing key reaches only the isEmpty branch.
					String sendMode = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.MODO_ENVIO_INI_KEY.getValue());
							
							if(Property.SEND_MODE_XML_INI_PARAM.getValue().equalsIgnoreCase(sendMode)) {
								chainAction(SubmitLicenseImportFileXmlAction.class);
							}
							
							if(Property.SEND_MODE_FORM_INI_PARAM.getValue().equalsIgnoreCase(sendMode)) {
								chainAction(SubmitLicenseImportFormAction.class);
							}
							if (StringUtils.isEmpty(sendMode)){
								chainAction(SubmitLicenseImportFormAction.class);
							}
							// The context's error flag is checked after every path above,
							// including when nothing was submitted; when it is set, the
							// certificate is resolved again and a fresh setup, login and diagnosis
							// consult are chained.
							if(navigationContext.isHasError() == true) {
								
								if (WebClient.getInstance(getWebClientInstanceName()) != null) {
									
									WebClientOptions options = WebClient.getInstance(getWebClientInstanceName()).getOptions();
									
									if(options.isCertificateSelected() && document == null) {
										
										wini.add("CERTIFICADO", "DOCUMENTO", options.getCertificate());
										
										document = options.getCertificate();
										
									}
									
								}
								
								chainAction(new SetupWebClientFromIniAction(wini.getFile().getPath(), document));
								chainAction(new LoginAction());
								chainAction(new ConsultLicenseImportDiagnosisAction());
							}
				}
				
				//Execucão para consultar o Status de pedido de licença de importação
				if (wini.containsKey(Property.SEND_LICENSE_IMPORT_INI_CONSULT_LI.getValue())) {
					// SEND_LICENSE_IMPORT_INI_CONSULT_LI and
					// SEND_LICENSE_IMPORT_INI_CONSULT_PERIOD both chain
					// ConsultLicenseImportAction, so an INI with both sections runs it twice.
					chainAction(ConsultLicenseImportAction.class);
				}
				
				if (wini.containsKey(Property.SEND_LICENSE_IMPORT_INI_CONSULT_LI_LOTE.getValue())) {
					chainAction(ConsultLicenseImportLoteAction.class);
				}
				
				//Execucão para consultar o Status de pedido de licença de importação
				if (wini.containsKey(Property.SEND_LICENSE_IMPORT_INI_CONSULT_PERIOD.getValue())) {
					chainAction(ConsultLicenseImportAction.class);
				}
				
				//Execucão para Cancelar uma licenca
				if (wini.containsKey(Property.SEND_LICENSE_IMPORT_INI_CANCEL.getValue())) {
					chainAction(CancelLicenseImportAction.class);
				}
				
				//Execução para consultar status de envio de solicitação 
				if (wini.containsKey(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue())) {
					
					// A non-empty SEND_LICENSE_IMPORT_INI_CONSULT_LOTES key in the LI section
					// selects ConsultLicenseImportPartAction; otherwise
					// ConsultLicenseImportDiagnosisAction runs.
					String parts = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.SEND_LICENSE_IMPORT_INI_CONSULT_LOTES.getValue());

					if (!StringUtils.isEmpty(parts)) {
						chainAction(ConsultLicenseImportPartAction.class);
					} else {
						chainAction(ConsultLicenseImportDiagnosisAction.class);
					}
					
				}
				
				//Execucão para recuperar o XML da licenca
				if (wini.containsKey(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue())) {
					
						// LI XML retrieval repeats the certificate resolution, setup and login
						// before DownloadLiXmlAction.
						if (WebClient.getInstance(getWebClientInstanceName()) != null) {
							
							WebClientOptions options = WebClient.getInstance(getWebClientInstanceName()).getOptions();
							
							if(options.isCertificateSelected() && document == null) {
								
								wini.add("CERTIFICADO", "DOCUMENTO", options.getCertificate());
								
								document = options.getCertificate();
								
							}
							
						}
						
					
						chainAction(new SetupWebClientFromIniAction(wini.getFile().getPath(), document));
						
						chainAction(new LoginAction());
					
					chainAction(DownloadLiXmlAction.class);
				}
				
				if (wini.containsKey(Property.SEND_RETRIEVE_PDF_INI_SESSION_PARAM.getValue())) {
					
					// The info logs around each step show how far the PDF retrieval got.
					logger.info("Entrou em SEND_RETRIEVE_PDF_INI_SESSION_PARAM");
					
					if (WebClient.getInstance(getWebClientInstanceName()) != null) {
						
						WebClientOptions options = WebClient.getInstance(getWebClientInstanceName()).getOptions();
						
						if(options.isCertificateSelected() && document == null) {
							
							wini.add("CERTIFICADO", "DOCUMENTO", options.getCertificate());
							
							document = options.getCertificate();
							
						}
						
					}
					
					chainAction(new SetupWebClientFromIniAction(wini.getFile().getPath(), document));
					
					logger.info("Depois de SetupWebClientFromIniAction");
					
						chainAction(new LoginAction());

					logger.info("Depois de LoginAction");
					
					chainAction(DownloadLiPdfAction.class);
					
					logger.info("Depois de DownloadLiPdfAction");
					
				}
			}
			if (wini.containsKey(Property.SISCOMEXWEB_DSI_INI_SESSION.getValue())) {

				if (wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())) {
					// DSI submission always chains the XML action; no send mode is read for DSI.
					chainAction(SubmitDsiFileXmlAction.class);
				}

				// Execucao para consultar status de envio de DSI
				if (wini.containsKey(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue())) {
					chainAction(ConsultDsiDiagnosisFileAction.class);
				}

				// Execucao para consultar status de desembaraco DSI
				if (wini.containsKey(Property.SEND_CUSTOMS_CLEARANCE_INI_SESSION_PARAM.getValue())) {
					chainAction(ConsultDsiDispatchSituationAction.class);
				}

				if (wini.containsKey(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue())) {
					
					if (WebClient.getInstance(getWebClientInstanceName()) != null) {
						
						WebClientOptions options = WebClient.getInstance(getWebClientInstanceName()).getOptions();
						
						if(options.isCertificateSelected() && document == null) {
							
							wini.add("CERTIFICADO", "DOCUMENTO", options.getCertificate());
							
							document = options.getCertificate();
							
						}
						
					}
					
				
					chainAction(new SetupWebClientFromIniAction(wini.getFile().getPath(), document));
					
					chainAction(new LoginAction());

					// Unlike the DI branch, the PDF and XML downloads here have no local catch, so
					// a PDF failure skips the XML download and ends the call through the outer
					// catch.
					chainAction(DownloadDsiPdfAction.class);
					
					chainAction(DownloadDsiXmlAction.class);
					
				}
				
			}
		
			// An INI with none of the three top sections still returns 0 after the unzip and any
			// login done above.
			return 0;
			
		}
		catch( Exception e ) {
			// The exception is logged twice, as text and as a full stack trace, before being
			// wrapped.
			logger.error(e);
			logger.error(TrSwExceptionUtils.getStackTrace(e));
			throw new WebNavigationException( e );
		}
	}
}

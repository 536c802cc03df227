/*
 * Downloads declaration XML files from the Siscomex import web pages for one job described by an
 * INI file, either for a single declaration number or for all of an importer's declarations over a
 * date range. doAction reads the job parameters from the child Wini, picks the mode, and sends a
 * fixed sequence of GET and POST requests through the inherited web-action helpers. After each
 * request it checks the HTTP status through SiscomexWebGetPost before going on. In period mode,
 * getPeriodsByMonth splits the range into monthly Period objects. Each month is queried, getDis or
 * getNumberDis collects its result checkboxes, and those values are posted back to get a download.
 * Failures are written into the same INI file before an exception or a -1 return ends the run.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.di;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.swing.text.MaskFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A web action run against a SiscomexWebContext; doAction returns 0 when it finishes and -1 when a
 * status check or the shared error flag stops it.
 */
public class RetrieveDeclarationXmlAction extends AbstractWebAction<SiscomexWebContext> {

	/**
	 * Set at the start of every doAction and used by getDis and getNumberDis, so those helpers
	 * must only run from inside doAction.
	 */
	private Logger logger = null;

	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		// The logger is named after the current thread, so the messages of each navigation thread
		// go under its own logger name.
		logger = LogManager.getLogger(Thread.currentThread().getName());

		// Non-2xx responses do not abort the request helpers; each status is instead passed to
		// SiscomexWebGetPost after the call.
		setAcceptAllHttpStatus(true);

		// All job inputs come from one section of the child INI; a missing key gives null, and
		// that null decides the search mode below.
		Wini wini = navigationContext.getChildWini();
		String numeroDI = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_DI_INI_KEY.getValue());
		String dataInicio = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.DATA_INICIO_KEY.getValue());
		String dataFim = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.DATA_FIM_KEY.getValue());
		String cnpjImportador = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.CNPJ_IMPORTADOR_KEY.getValue());
		String consultaDiRetificada = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.RECUPERAR_ULTIMA_KEY.getValue());
		
		// Pause in milliseconds before each attempt to open the menu or run the query; it defaults
		// to 3000.
		int time = 3000;
		String timeAux = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), "TIME");
		if (timeAux != null) {
			// A non-numeric TIME value makes Integer.valueOf throw NumberFormatException and
			// aborts the action.
			time = Integer.valueOf(timeAux);
		}
		
		boolean primeiraBuscaPeriodo = true;
		boolean isBuscaPorPeriodo = false;
		boolean isConsultaRetificada = false;

		// Read once, so progress messages for the dialog are shown or skipped for the whole run.
		boolean exibeDialog = ExibeDialog.getExibeDialog();

		// While the shared WebSolution.b_erro flag is set, each call only records the fixed
		// too-many-accesses message under the error key and returns -1. The flag stays true on
		// both exit paths, even if storing the INI fails.
		if(WebSolution.b_erro) {
			logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess, vai gravar no ini e ir para o próximo.");
			try {
				wini.put(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue(), Property.ERROR_INI_KEY.getValue(), 
						"Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
				wini.store();
			} catch (IOException e1) {
				WebSolution.b_erro = true;
				return -1;
			}
			WebSolution.b_erro = true;
			return -1;
		}

		// Holds the latest result of SiscomexWebGetPost.valida(); -1 ends doAction with -1 at
		// every check.
		int valida = 0;

		// Alimentar as variaveis para acessar no stdi período.
		if (numeroDI == null) {
			// Without a DI number, all three of start date, end date and importer CNPJ are
			// required for a period search; if any one is missing, the method throws before any
			// request is made.
			if (dataInicio != null && dataFim != null && cnpjImportador != null) {
				isBuscaPorPeriodo = true;
				// Example: "12345678000190" becomes "12.345.678/0001-90"; a value the mask cannot
				// hold is passed on unchanged.
				cnpjImportador = format("##.###.###/####-##", cnpjImportador);
			} else {
				throw new WebNavigationException("Não foram encontrados os parâmetros para definir o tipo de busca, arquivo sem número de di e período.");
			}
		}
		
		// Only the exact lower-case text "true" selects the latest rectification; any other value,
		// including an empty one, means the original.
		if ("true".equals(consultaDiRetificada)) {
			isConsultaRetificada = true;
		}

		if(!isBuscaPorPeriodo) {
			// Just below, the ten-character number is put into the site's display form, e.g.
			// "1234567890" becomes "12/3456789-0"; a shorter value makes substring throw.
			logger.info("Realizando busca por NUMERO DE DI");
		    // Colocando a formatação como está na DI, para pesquisar diretamente.
			numeroDI = numeroDI != null ? numeroDI.substring(0,2)+ "/" + numeroDI.substring(2,9) + "-" + numeroDI.substring(9,10) : "";
			
			// This INI value is used only when consultaDiRetificada is absent or empty; otherwise
			// it is replaced after the query page is read.
			String nrRetificacao = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_RETIFICACAO_INI_KEY.getValue());
			
			// Caso o número de retificação não esteja presente, usa o valor padrão.
			if(nrRetificacao == null || nrRetificacao.isEmpty()) {
				nrRetificacao = Property.NUM_RETIFICACAO_DEFAULT_VALUE.getValue();
			}
			
			if(exibeDialog) {
				DialogThreads.setMessage(navigationContext.getThreadNumber(), "Recuperando arquivo XML para a DI " + numeroDI + "...");
			}

			logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_RETRIEVE_XML_START,
					navigationContext.getChildWini().getFile().getName(), numeroDI));

			/*
			 * Acessa o menu de consulta antes da busca, repetindo (até 3 vezes) enquanto
			 * a resposta vier sem conteúdo.
			 */
			int tentativas = 0;
			// Up to three tries. A try counts as failed when content-length is exactly "0" or when
			// the request throws, because contentLength keeps its "0" default. After three
			// failures the search goes ahead anyway.
			while (tentativas < 3) {
				logger.info("ACESSANDO MENU DE CONSULTA (tentativa " + (tentativas + 1) + ") (espera de "+ time +"ms)");
				try {
					Thread.sleep(time);
				} catch (InterruptedException e1) {
					logger.debug("Falha ao aguardar um tempo", e1);
				}

				String contentLength = "0";
				try {
					get(WebSolution.MAIN_URL + Property.RETRIEVE_DI_XML_GET_URL.getValue());
					// The status code goes to SiscomexWebGetPost and the static valida() is read
					// right after, so this order must be kept for every request.
					new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue());
					valida = SiscomexWebGetPost.valida();
					if (valida == -1) {
						return -1;
					}
					contentLength = getResponseHeaderValue("content-length");
				} catch (Exception e) {
					logger.debug("Erro ao recuperar o documento de Resposta");
					logger.debug(TrSwExceptionUtils.getStackTrace(e));
				} finally {
					// The decision is in finally so that it runs whether the request succeeded or
					// threw; any header value other than "0" ends the loop.
					if("0".equals(contentLength)) {
						tentativas++;
					} else {
						break;
					}
				}
			}

			// Same fields as the site's search form, searching as importer by declaration number;
			// numeroRetificacao is always sent empty.
			List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
			formParameters.add(new BasicNameValuePair("perfil", "IMPORTADOR"));
			formParameters.add(new BasicNameValuePair("rdpesq", "pesquisar"));
			formParameters.add(new BasicNameValuePair("nrDeclaracao", numeroDI));
			formParameters.add(new BasicNameValuePair("numeroRetificacao", ""));
			formParameters.add(new BasicNameValuePair("enviar", "Consultar"));

			UrlEncodedFormEntity encodedFormEntity;
			try {
				// UrlEncodedFormEntity with no charset uses ISO-8859-1, so this branch is only
				// reached if that encoding is unavailable; the error is stored in the INI before
				// throwing.
				encodedFormEntity = new UrlEncodedFormEntity(formParameters);
			} catch (UnsupportedEncodingException e) {
				String error = I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName());
				try {
					wini.put(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue(), Property.ERROR_INI_KEY.getValue(), error);
					wini.store();
				} catch (IOException e1) {
					throw new WebNavigationException(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e1);
				}
				throw new WebNavigationException(error, e);
			}
			
			Document document = null;
			try {
				// Failures of this query are only logged; the run continues with whatever response
				// the client last holds.
				post(WebSolution.MAIN_URL + "importacaoweb-7/ConsultarDI.do", encodedFormEntity);
				new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue());
				valida = SiscomexWebGetPost.valida();
				if (valida == -1) {
					return -1;
				}
			}catch(Exception e) {
				logger.debug("Erro na requisicao da DI retificada: " + e.getMessage());
				logger.debug( TrSwExceptionUtils.getStackTrace(e));
			}
			
			try {
				// document stays null if no response page can be read, which the rectification
				// lookup below turns into an exception.
				document = getResponseDocument();
			}catch(Exception e) {
				logger.debug("Erro ao recuperar o documento de Resposta");
				logger.debug( TrSwExceptionUtils.getStackTrace(e));
			}
			
			// The query page is used only when the rectification flag is present in the INI. For
			// "true", the number is the last two characters of the first td.tituloDI cell; for any
			// other value, the default number is used.
			if (StringUtils.isNotEmpty(consultaDiRetificada)) {
				String titulo = "";
				try {
					if (isConsultaRetificada) {
						// O número de retificação é lido dos dois últimos caracteres do título da DI
						// (elemento <td class="tituloDI">).
						titulo = document.select("td.tituloDI").first().html();
						// If no tituloDI cell matches, jsoup's first() returns null and the
						// dereference throws; that exception is rethrown below.
						nrRetificacao =  StringUtils.substring(StringUtils.trim(titulo),titulo.length() - 2);
						logger.info("Recuperado o numero de retificacao:" + nrRetificacao);
					} else {
						nrRetificacao = Property.NUM_RETIFICACAO_DEFAULT_VALUE.getValue();
						logger.info("Recuperado o numero original:" + nrRetificacao);
					}
				} catch (Exception e) {
					// Registra o erro e interrompe a execução.
					e.printStackTrace();
					logger.debug(e);
					logger.debug("Erro na consulta DI retificada: " + e.getMessage());
					throw e;
				}
			}

			formParameters = new ArrayList<NameValuePair>();
			// The download request names the declaration as number@rectification, e.g.
			// "12/3456789-0@01" when the title cell ends in "01".
			formParameters.add(new BasicNameValuePair("xml", numeroDI + "@" + nrRetificacao));

			try {
				encodedFormEntity = new UrlEncodedFormEntity(formParameters);
			} catch (UnsupportedEncodingException e) {
				String error = I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName());
				try {
					wini.put(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue(), Property.ERROR_INI_KEY.getValue(), error);
					wini.store();
				} catch (IOException e1) {
					throw new WebNavigationException(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e1);
				}
				throw new WebNavigationException(error, e);
			}

			// Unlike the earlier requests, this post is not wrapped in a catch, so a failure here
			// propagates out of doAction.
			post(WebSolution.MAIN_URL + Property.RETRIEVE_DI_XML_POST_URL.getValue(), encodedFormEntity);
			new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue());
			valida = SiscomexWebGetPost.valida();
			if (valida == -1) {
				return -1;
			}

			String fileName = null;
			// A download is recognised only by an octet-stream or download content type, plus a
			// filename ending in .xml in content-disposition.
			String contentDisposition = getResponseHeaderValue("content-disposition");
			String contentType = getResponseHeaderValue("content-type");

			logger.debug("Conteúdo da variável [contentDisposition]: "+ contentDisposition);
			logger.debug("Conteúdo da variável [contentType]: "+ contentType);

			if (contentType != null && (contentType.toLowerCase().contains("application/octet-stream") 
					|| contentType.toLowerCase().contains("application/download"))) {
				// The pattern captures the name up to its first dot, which must be followed by
				// "xml", e.g. "filename=abc.xml" yields "abc.xml".
				fileName = DataExtractionUtils.retrieveRegexGroupContent(	contentDisposition, "filename=([^\\.]+\\.xml)");
			}

			logger.debug("Filename: " + fileName);

			// No usable file name means the site answered with a page instead of the XML; the
			// message is stored under the error key and the action fails.
			if (StringUtils.isEmpty(fileName)) {
				String error = "Falha ao tentar recuperar o arquivo XML, arquivo não encontrado para o número de DI informado!";
				try {
					wini.put(Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue(), Property.ERROR_INI_KEY.getValue(), error);
					wini.store();
				} catch (IOException e1) {
					throw new WebNavigationException(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e1);
				}
				throw new WebNavigationException(error);
			}

			File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);
			logger.info("File downloaded to: [" + fileToDownload + "]");

			// Se o arquivo já existe, mas não foi apagado, sai e deixa sem fazer nada.
			if ((!fileToDownload.exists()) || (fileToDownload.exists() && fileToDownload.delete())) {
				 // Reached only when no file of that name exists or the old one was deleted; if
				 // deletion fails, the response is not saved and the method still returns 0.
				 downloadResponseContentToFile(fileToDownload);
			}

		}else {
			logger.info("Realizando busca por PERÍODO");

			// Executar o Loop para recuperar cada período.
			List<Period> periods = null;

			try {
				// Parse errors and an inverted range are rethrown with the same message as
				// WebNavigationException.
				periods = getPeriodsByMonth(dataInicio, dataFim);
			} catch (Exception e) {
				logger.info("ERRO_PERIODO:" + e.getMessage());
				throw new WebNavigationException(e.getMessage());
			}

			if (periods == null) {
				periods = new ArrayList<Period>();
				Period period = new Period(dataInicio, dataFim);
				period.order = 1;
				periods.add(period);
			}

			if(exibeDialog) {
				DialogThreads.setMessage(navigationContext.getThreadNumber(), "Recuperando arquivo XML de DI por periodo ...");
			}

			// Counter for LISTA_ERRO keys of periods that were finally given up; it increases only
			// when such an error is stored.
			int index = 1;
			// periods works as a queue: the head is processed, then removed on success or final
			// failure, or moved to the tail for another try, so the loop ends once every month is
			// resolved.
			while (!periods.isEmpty()) {

				// Reacessa a página inicial e o menu antes de cada consulta.
				get(WebSolution.MAIN_URL + "siscomexImpweb-7/inicio.html");
				// Before every month, the start page and the private start page are requested
				// again, each with the same status check.
				new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue());
				valida = SiscomexWebGetPost.valida();
				if (valida == -1) {
					return -1;
				}

				get(WebSolution.MAIN_URL + "siscomexImpweb-7/private_siscomeximpweb_inicio.do");
				new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue());
				valida = SiscomexWebGetPost.valida();
				if (valida == -1) {
					return -1;
				}

				Period period = periods.get(0);

				// The DI menu page is opened only before the first month; later months rely on the
				// page being reached on that first pass.
				if (primeiraBuscaPeriodo) {
					logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_RETRIEVE_XML_START,
							navigationContext.getChildWini().getFile().getName(), period.start + " Até " + period.end));
					// Clicar no menu de DI.
					get(WebSolution.MAIN_URL + Property.RETRIEVE_DI_XML_GET_URL.getValue());
					new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue());
					valida = SiscomexWebGetPost.valida();
					if (valida == -1) {
						return -1;
					}

					primeiraBuscaPeriodo = false;
				}

				logger.debug("PARAMETROS DE CONSULTA");
				logger.debug("inicioConsulta:" + period.start);
				logger.debug("fimConsulta:" + period.end);
				logger.debug("cnpjImport:" + cnpjImportador);
				// Parametros que a DI envia

				List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
				// Same search form as the single-DI mode, but filtered by the period's dd/MM/yyyy
				// bounds and the masked CNPJ.
				formParameters.add(new BasicNameValuePair("perfil", "IMPORTADOR"));
				formParameters.add(new BasicNameValuePair("rdpesq", "pesquisar"));
				formParameters.add(new BasicNameValuePair("inicioConsulta", period.start));
				formParameters.add(new BasicNameValuePair("fimConsulta", period.end));
				formParameters.add(new BasicNameValuePair("cnpjImport", cnpjImportador));
				formParameters.add(new BasicNameValuePair("numeroRetificacao", ""));
				formParameters.add(new BasicNameValuePair("enviar", "Consultar"));


				UrlEncodedFormEntity encodedFormEntity;
				try {
					encodedFormEntity = new UrlEncodedFormEntity(formParameters);
				} catch (UnsupportedEncodingException e) {
					logger.debug("ERRO_NAVEGAÇÃO:" + e.getMessage());
					String error = I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName());
					try {
						// The LISTA_ERRO section is created when missing; here the key uses the
						// period's order, e.g. "LINHA.3" for the third month.
						Profile.Section section = wini.get("LISTA_ERRO");
						if (section == null) {
							section = wini.add("LISTA_ERRO");
						}
						wini.put("LISTA_ERRO", "LINHA." + period.order, error);
						wini.store();
					} catch (IOException e1) {
						logger.debug("ERRO_NAVEGAÇÃO_2:" + e1.getMessage());
						throw new WebNavigationException(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e1);
					}
					throw new WebNavigationException(error, e);
				}

				int tentativas = 0;
				// Up to three query posts while content-length is exactly "0". Unlike the
				// single-DI loop, exceptions are not caught here, so a failing post ends doAction.
				while (tentativas < 3) {
					logger.info("OBTENDO DIs (tentativa " + (tentativas + 1) + ")");

					try {
						Thread.sleep(time);
					} catch (InterruptedException e1) {
						logger.debug("Falha ao aguardar um tempo", e1);
					}

					post(WebSolution.MAIN_URL + "importacaoweb-7/ConsultarDI.do", encodedFormEntity);
					new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue());
					valida = SiscomexWebGetPost.valida();
					if (valida == -1) {
						return -1;
					}

					String contentLength = getResponseHeaderValue("content-length");
					if("0".equals(contentLength)) {
						tentativas++;
					} else {						
						break;
					}
				}

				// Reset before parsing, so if getDis or getNumberDis throws, an empty list is
				// posted and the month falls through to the retry logic.
				formParameters = new ArrayList<NameValuePair>();

				try {
					// Procura pelos checkboxes xml na resposta.
					logger.info("Parametros:");
					if (StringUtils.isNotEmpty(consultaDiRetificada)) {
						// When the rectification flag is present, the checkbox values are adjusted
						// to either the shown rectification or 00; otherwise they are sent as
						// listed.
						formParameters = getNumberDis(getResponseDocument(), isConsultaRetificada);
					} else {
						formParameters = getDis(getResponseDocument());
					}
					for (NameValuePair teste : formParameters) {
						logger.info(teste);
					}
				} catch (Exception e1) {
				}

				logger.debug("Log");

				try {
					encodedFormEntity = new UrlEncodedFormEntity(formParameters);
				} catch (UnsupportedEncodingException e) {
					String error = I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName());
					try {
						Profile.Section section = wini.get("LISTA_ERRO");
						if (section == null) {
							section = wini.add("LISTA_ERRO");
						}
						wini.put("LISTA_ERRO", "LINHA." + period.order, error);
						wini.store();
					} catch (IOException e1) {
						throw new WebNavigationException(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e1);
					}
					throw new WebNavigationException(error, e);
				}

				logger.info("Emulando o clique no botão XML");
				
				try {
					// A failure here is only logged; the header checks below then see the previous
					// response and usually find no file name.
					post(WebSolution.MAIN_URL + Property.RETRIEVE_DI_XML_POST_URL.getValue(), encodedFormEntity);
					new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_RETRIEVE_PDF_AND_XML_INI_SESSION_PARAM.getValue());
					valida = SiscomexWebGetPost.valida();
					if (valida == -1) {
						return -1;
					}
				}catch(Exception e) {
					logger.debug("ERRO na obtenção do XML das dis: " + e.getMessage());
				}
				
				logger.info("OK");

				String fileName = null;
				String contentDisposition = getResponseHeaderValue("content-disposition");
				String contentType = getResponseHeaderValue("content-type");

				logger.debug("Conteúdo da variável [contentDisposition]: "	+ contentDisposition);
				logger.debug("Conteúdo da variável [contentType]: "	+ contentType);

				if ( (contentType != null) && 
						(contentType.toLowerCase().contains("application/octet-stream") || contentType.toLowerCase().contains("application/download"))) {
					fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.xml)");
				}

				logger.debug("Filename: " + fileName);

				if (StringUtils.isEmpty(fileName)) {
					// tryToSearch starts at 5 and drops by one each time a month returns no file.
					// After four misses it reaches 1, and the fifth miss records the error under
					// "LINHA." + index and drops the month.
					if (period.tryToSearch == 1) {
						String error = "Falha ao tentar recuperar o arquivo XML, arquivo n&atilde;o encontrado para o per&iacute;odo de: " + period.start + " at&eacute; "+ period.end;

						try {
							Profile.Section section = wini.get("LISTA_ERRO");
							if (section == null) {
								section = wini.add("LISTA_ERRO");
							}
							// This key uses the running index, not period.order, so given-up
							// months are numbered 1, 2, 3 in the order they fail.
							wini.put("LISTA_ERRO", "LINHA." + index, error);
							wini.store();
							index++;
							periods.remove(period);
						} catch (IOException e) {
							throw new WebNavigationException(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName()), e);
						}
					} else {
						// Move o período para o fim da fila para nova tentativa.
						periods.remove(period);
						// Moving the month to the tail lets the other months run before it is
						// queried again.
						periods.add(period);
						period.tryToSearch = period.tryToSearch - 1;
					}
				} else {
					logger.info("DOWNLOAD");
					// Each month's file gets its order as a suffix so that months do not overwrite
					// each other, e.g. "abc.xml" for order 3 becomes "abc-3.xml".
					fileName = fileName.replaceAll(".xml", "-" + period.order + ".xml");
					File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);

					logger.info("File downloaded to: [" + fileToDownload + "]");

					// Só baixa se o arquivo não existir ou se puder ser apagado.
					if ((!fileToDownload.exists()) || (fileToDownload.exists() && fileToDownload.delete())) {
						// Skipped without error when an existing file cannot be deleted; the month
						// is still removed below.
						downloadResponseContentToFile(fileToDownload);
					}

					periods.remove(period);
				}
			}
		}

		// Reached after the single download or after every period has been resolved, whether
		// downloaded or recorded in LISTA_ERRO.
		return 0;
	}

	/**
	 * Método que encontra todas as Dis listadas na página de consulta.
	 * 
	 * @param document é o retorno da pesquisa
	 * @return a lista de Dis que foi encontrada
	 * @throws WebNavigationException
	 */
	private List<NameValuePair> getDis(Document document) throws WebNavigationException {
		// One "xml" pair per checkbox, in page order; an empty page gives an empty list.
		List<NameValuePair> dis = new ArrayList<NameValuePair>();
		// A null page throws rather than returning an empty list; the caller catches this and
		// posts nothing.
		if (document == null) {
			logger.info("Conteúdo da página de consulta não recuperado foi recuperado.");
			throw new WebNavigationException("Conteúdo da página de consulta não recuperado foi recuperado.");
		}

		// Matches only checkbox inputs named "xml", the same field name the download post expects.
		Elements elements = document.select("input[type=checkbox][name=xml]");
		for (Element e : elements) {
			String value = e.attr("value");
			dis.add(new BasicNameValuePair("xml", value));
		}

		return dis;
	}

	/**
	 * Método que encontra todas as Dis listadas na página de consulta; quando não for
	 * consulta retificada, usa o número de retificação 00.
	 * 
	 * @param document é o retorno da pesquisa.
	 * @param isConsultaRetificada indica se deve manter o número de retificação.
	 * @return a lista de Dis que foi encontrada.
	 * @throws WebNavigationException 
	 */
	private List<NameValuePair> getNumberDis(Document document, boolean isConsultaRetificada) throws WebNavigationException {
		// Builds the same list as getDis, but can rewrite each value's last two characters.
		List<NameValuePair> dis = new ArrayList<NameValuePair>();
		if (document == null) {
			logger.info("Conteúdo da página de consulta não recuperado foi recuperado.");
			throw new WebNavigationException("Conteúdo da página de consulta não recuperado foi recuperado.");
		}

		Elements elements = document.select("input[type=checkbox][name=xml]");
		for (Element e : elements) {
			String value = e.attr("value");
			// Se a opção de consultar a retificada não estiver selecionada, significa que tem que
			// recuperar a original.
			if(!isConsultaRetificada) {
				// Troca os dois últimos caracteres por 00.
				value = value.substring(0,value.length()-2);
				// Example: a value ending in "03" becomes the same value ending in "00"; a value
				// shorter than two characters makes substring throw.
				value = value + "00";
			}
			dis.add(new BasicNameValuePair("xml", value));
		}

		return dis;
	}

	/**
	 * Método que divide o intervalo informado em períodos mensais.
	 * 
	 * @param start - data inicial para pesquisa.
	 * @param end   - data final para pesquisa
	 * @return lista de períodos
	 * @throws Exception se as datas forem inválidas.
	 */
	private static List<Period> getPeriodsByMonth(String start, String end) throws Exception {

		// SimpleDateFormat is lenient by default, so an out-of-range day or month rolls into the
		// next one instead of failing to parse.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date s = null;
		Date e = null;
		try {
			s = sdf.parse(start);
			e = sdf.parse(end);
		} catch (ParseException ex) {
			throw new Exception("A Data de início ou de fim estão inválidas.");
		}

		// Equal dates are allowed and give a single one-day period.
		if (s.after(e)) {
			throw new Exception("A data inicial não pode ser depois da data final.");
		}

		// Day, month from 1 to 12 and four-digit year are taken from the deprecated Date getters,
		// which use the default time zone.
		int startDay = s.getDate();
		int endDay = e.getDate();
		int startMonth = s.getMonth() + 1;
		int endMonth = e.getMonth() + 1;
		int startYear = s.getYear() + 1900;
		int endYear = e.getYear() + 1900;

		List<Period> periods = new ArrayList<Period>();
		int indexOrder = 1;
		// Example: start 15/11/Y and end 10/02/(Y+1) give four periods: 15/11/Y–30/11/Y,
		// 01/12/Y–31/12/Y, 01/01/(Y+1)–31/01/(Y+1) and 01/02/(Y+1)–10/02/(Y+1), with orders 1 to
		// 4.
		while (startYear <= endYear) {
			int m = 0;
			// Every year before the last runs to month 12; the final year stops at the end month.
			if (endYear > startYear) {
				m = 12;
			} else {
				m = endMonth;
			}
			int index = 0;

			// When a year ends, startMonth is left at 13; it is reset here on entering the next
			// year.
			if (startMonth > 12) {
				startMonth = 1;
			}
			while (startMonth <= m) {
				// Only the first month of the range keeps its start day; every later month starts
				// on day 1.
				if (index > 0) {
					startDay = 1;
				}

				String startPeriod = 
						(startDay >= 0 && startDay <= 9) ?  ("0".concat(String.valueOf(startDay))) : String.valueOf(startDay);
				startPeriod += "/";
				startPeriod += 
						(startMonth >= 0 && startMonth <= 9) ? ("0".concat(String.valueOf(startMonth))) : String.valueOf(startMonth);
				startPeriod += "/";
				startPeriod += String.valueOf(startYear);

				int totalDays = 0;

				// Only the last month of the range is cut off at the end day; all other months end
				// on their last calendar day.
				if (startMonth == m && startYear == endYear) {
					totalDays = endDay;
				} else {
					totalDays = getDaysOfMoth(startMonth, startYear);
				}

				String endPeriod = 
						(totalDays >= 0 && totalDays <= 9) ?   ("0".concat(String.valueOf(totalDays))) : String.valueOf(totalDays);
				endPeriod += "/";
				endPeriod += 
						(startMonth >= 0 && startMonth <= 9) ? ("0".concat(String.valueOf(startMonth))) : String.valueOf(startMonth);

				endPeriod += "/";
				endPeriod += String.valueOf(startYear);

				index++;

				startMonth++;

				// Moving past the year's last month advances the year and resets the day and index
				// for the next pass.
				if (startMonth > m) {
					startYear++;
					startDay = 1;
					index = 0;
				}

				// Built after the counters advance, but from the strings formatted before, so the
				// period keeps the month it was formatted for.
				Period period = new Period(startPeriod, endPeriod);
				period.order = indexOrder;

				periods.add(period);
				indexOrder++;
			}
		}
		return periods;
	}

	/**
	 * One monthly search window, shared between getPeriodsByMonth and the download loop in
	 * doAction.
	 */
	private static class Period {
		private String start;
		private String end;
		/**
		 * Remaining attempts for this month, counted down by doAction; when it is 1, the next miss
		 * is final.
		 */
		private int tryToSearch;
		/**
		 * Position of the month in the range, starting at 1; used as the file-name suffix and in
		 * LISTA_ERRO keys for encoding errors.
		 */
		private int order;

		public Period(String start, String end) {
			this.start = start;
			this.end = end;
			// Five attempts per month before the month is recorded as not found.
			this.tryToSearch = 5;
		}
	}

	/**
	 * Returns the number of days in a month from 1 to 12, with February set by the Gregorian
	 * leap-year rule; e.g. month 2 gives 29 in a year divisible by 400 and 28 in one divisible by
	 * 100 but not by 400.
	 */
	private static int getDaysOfMoth(int month, int year) {

		// The table is rebuilt on every call; a month outside 1 to 12 finds no entry, and unboxing
		// the null result throws NullPointerException.
		HashMap<Integer, Integer> days = new HashMap<Integer, Integer>();
		days.put(1, 31);

		boolean isLeapYear = new GregorianCalendar().isLeapYear(year);
		if (isLeapYear) {
			days.put(2, 29);
		} else {
			days.put(2, 28);
		}

		days.put(3, 31);
		days.put(4, 30);
		days.put(5, 31);
		days.put(6, 30);
		days.put(7, 31);
		days.put(8, 31);
		days.put(9, 30);
		days.put(10, 31);
		days.put(11, 30);
		days.put(12, 31);

		return days.get(month);
	}

	/**
	 * Método que aplica a máscara ao valor (usado para o CNPJ do importador).
	 * 
	 * @param pattern - máscara a aplicar.
	 * @param value   - valor a formatar.
	 * @return valor formatado
	 */
	private static String format(String pattern, Object value) {
		// A null value returns null rather than an empty string.
		if (value == null) {
			return null;
		}

		try {
			MaskFormatter mask = new MaskFormatter(pattern);
			// The value must hold only the characters for the # slots; the mask inserts the dots,
			// slash and dash itself.
			mask.setValueContainsLiteralCharacters(false);
			return mask.valueToString(value);
		} catch (ParseException excp) {
			// A value that does not fit the mask, such as one with letters or the wrong length, is
			// returned as given.
			return value.toString();
		}
	}

}

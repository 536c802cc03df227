/*
 * Submits an import declaration XML to the remote web application, or picks up a transmission
 * already on record, and then queues the next step. doAction reads the transmission number and
 * flags from the child INI. With a number, it queries that transmission's diagnostic and answers
 * any impediment prompt. Otherwise it uploads the XML file as multipart, turns structural errors
 * into messages, extracts a new 10-digit transmission number and queries its diagnostic. Each HTTP
 * step is checked through SiscomexWebGetPost.valida and returns -1 on failure, and results and
 * errors go through SiscomexWebUtil. The method ends by queueing either a delayed
 * CheckProcessingProtocolDeclarationAction, limited by a static per-workspace retry counter, or a
 * SendToRegisterDeclarationAction on WebSolution, and returns 0.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.di;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebActionThread;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * One web action that decides between re-querying, answering the impediment prompt and uploading,
 * then hands the last response page or a retry to a follow-up action.
 */
public class SubmitDeclarationFileXmlAction extends AbstractWebAction<SiscomexWebContext> {

	/**
	 * Reassigned at the start of every doAction from the current thread's name, so log output
	 * follows the thread running the action.
	 */
	private Logger logger = null;

	private SiscomexWebElement element = SiscomexWebElement.getInstance();

	/**
	 * Static, so attempt counts outlive a single action instance; keyed by the workspace folder's
	 * absolute path, and this class only increments entries, never removes them.
	 */
	private static ConcurrentHashMap<String, Integer> controleDeTentativas = new ConcurrentHashMap<String, Integer>();

	/**
	 * Inclusive limit checked in podeTentarNovamente: with the count starting at 1, attempts 1 to
	 * 10 pass and the 11th is refused.
	 */
	private static int MAX_TENTATIVAS = 10;

	/**
	 * Read once when the instance is created; every DialogThreads message below is shown only when
	 * it is true.
	 */
	boolean exibeDialog = ExibeDialog.getExibeDialog();

	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		logger = LogManager.getLogger(Thread.currentThread().getName());
		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, "REGISTRO");
		// Non-success HTTP statuses are not rejected here; each status code is instead passed to
		// SiscomexWebGetPost and checked through valida().
		setAcceptAllHttpStatus(true);
		List<NameValuePair> formParameters;
		if (exibeDialog) {
			DialogThreads.setMessage(navigationContext.getThreadNumber(), "Buscando transmissão ...");
		}

		logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_ACTION_SEND_DECLARATION_FILE_XML_START));

		// All routing inputs come from this INI: the transmission number, the REG_DIAG_AMARELO
		// answer, the file name, the send type and the rectification flag.
		Wini wini = navigationContext.getChildWini();
		String transmissionNumber = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(),
				Property.NUM_TRANSMISSAO_INI_KEY.getValue());

		boolean sendDi = false;
		boolean downloadResponse = false;
		boolean sendToRegister = false;

		formParameters = null;

		// When the global WebSolution.b_erro flag is set, the action records the too-many-accesses
		// error and returns -1 before sending any request.
		if (WebSolution.b_erro) {
			logger.error(
					"[TR2021] - Esse zip está no ciclo de toomanyaccess, vai gravar no ini e ir para o próximo.");
			util.addError(
					"Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
			WebSolution.b_erro = true;
			return -1;
		}

		int valida = 0;

		// A non-empty transmission number means the declaration was already transmitted, so its
		// diagnostic is queried instead of uploading first.
		if (!StringUtils.isEmpty(transmissionNumber)) {

			if (exibeDialog) {
				DialogThreads.setMessage(navigationContext.getThreadNumber(),
						"Consultando transmissão " + transmissionNumber + " da DI ...");
			}

			logger.info("INFO SFW - DI possui número de transmissão.");

			// Stored with hyphens removed, for example "123-4" becomes "1234"; the form field
			// below still gets the raw value.
			util.addMessage(Property.NUM_TRANSMISSAO_INI_KEY.getValue(), transmissionNumber.replaceAll("-", ""));
			formParameters = new ArrayList<>();
			formParameters.add(new BasicNameValuePair("nrTransmissao", transmissionNumber));
			post(WebSolution.MAIN_URL + "importacaoweb-7/ConsultarDiagnostico.do", util.getBuilder(formParameters));
			// The constructor must run before the static valida() call, which reports -1 for this
			// response's status; the same pair follows every request below.
			new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "REGISTRO");

			valida = SiscomexWebGetPost.valida();
			if (valida == -1)
				return valida;

			Document document = getResponseDocument();

			// The declaration number is optional: if the label is missing or lookup throws, the
			// exception is swallowed and the flow goes on without recording it.
			try {
				String numberDi = element.getValueByAttribute(document, "select",
						"#registrarDiagnostico > table > tbody > tr:nth-child(1) > td > label > b");
				if (!StringUtils.isEmpty(numberDi)) {
					// Slashes and hyphens are stripped, so "12/3456789-0" is stored as
					// "1234567890".
					numberDi = numberDi.replaceAll("/", "");
					numberDi = numberDi.replaceAll("-", "");
					util.addMessage(Property.NUM_DI_INI_KEY.getValue(), numberDi);
				}
			} catch (Exception e) {
			}

			String register = element.getValueByAttribute(document, "id", "registrar");
			// An element whose id value equals "registrar" marks the impediment report page that
			// asks whether to register anyway.
			if ("registrar".equalsIgnoreCase(register)) {

				String message = "Relatório de impedimento encontrado. Deseja registrar a DI mesmo assim?";
				logger.info("[DI-REGISTRO] " + message);

				// Any configured value other than "S" (including absent) becomes "N", so exactly
				// one of the two blocks below runs.
				register = "S".equalsIgnoreCase(wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), "REG_DIAG_AMARELO"))
						? "S"
						: "N";
				String identificationDi = element.getValueByAttribute(document, "value", "identificacaoRascunho");

				// Yes: registration is posted with registrar=S and only downloadResponse is set;
				// sendDi stays false, so the flow jumps to SendToRegisterDeclarationAction with
				// this response.
				if ("S".equalsIgnoreCase(register)) {
					message = "Resposta: Sim";
					logger.info("[DI-REGISTRO] " + message);

					if (exibeDialog) {
						DialogThreads.setMessage(navigationContext.getThreadNumber(),
								"Registrando DI mesmo com impedimento ...");
					}

					formParameters = new ArrayList<>();
					formParameters.add(new BasicNameValuePair("nrTransmissao", transmissionNumber));
					formParameters.add(new BasicNameValuePair("pg", "listadiagtrans"));
					formParameters.add(new BasicNameValuePair("identificacaoRascunho", identificationDi));
					formParameters.add(new BasicNameValuePair("registrar", register));
					post(WebSolution.MAIN_URL + "importacaoweb-7/RegistrarDiagnostico.do",
							util.getBuilder(formParameters));
					new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext,
							"REGISTRO");
					valida = SiscomexWebGetPost.valida();
					if (valida == -1)
						return valida;
					downloadResponse = true;
				}
				// No: the prompt is declined with registrar=N and sendDi is set, so the XML is
				// uploaded again below to get a new transmission.
				if ("N".equalsIgnoreCase(register)) {
					message = "Resposta: Não";
					logger.info("[DI-REGISTRO] " + message);

					if (exibeDialog) {
						DialogThreads.setMessage(navigationContext.getThreadNumber(),
								"Não registra DI por causa do impedimento ...");
					}

					formParameters = new ArrayList<>();
					formParameters.add(new BasicNameValuePair("nrTransmissao", transmissionNumber));
					formParameters.add(new BasicNameValuePair("pg", "listadiagtrans"));
					formParameters.add(new BasicNameValuePair("identificacaoRascunho", identificationDi));
					formParameters.add(new BasicNameValuePair("registrar", register));
					post(WebSolution.MAIN_URL + "importacaoweb-7/RegistrarDiagnostico.do",
							util.getBuilder(formParameters));
					new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext,
							"REGISTRO");

					valida = SiscomexWebGetPost.valida();
					if (valida == -1)
						return valida;
					sendDi = true;
					downloadResponse = true;
				}
			} else {
				// No impediment report on the page, so the XML is uploaded again and the response
				// downloaded.
				logger.info("INFO SFW - DI não possui relatório de impedimento.");
				sendDi = true;
				downloadResponse = true;
			}

		} else {
			logger.info("INFO SFW - DI não possui número de transmissão.");

			// Without a transmission number the XML is always uploaded; the REG_DIAG_AMARELO
			// answer only decides whether sendToRegister is passed to the follow-up action.
			String register = "S"
					.equalsIgnoreCase(wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(), "REG_DIAG_AMARELO")) ? "S"
							: "N";

			if ("S".equalsIgnoreCase(register)) {
				sendDi = true;
				sendToRegister = true;
				downloadResponse = true;
			}

			if ("N".equalsIgnoreCase(register)) {
				sendDi = true;
				downloadResponse = true;
			}
		}

		if (sendDi) {
			// Cleared so the number for this upload is read from the upload response further down
			// instead of reusing the old one.
			transmissionNumber = "";
			logger.info("INFO SFW - Realizando o envio da DI.");

			String arquivoTxt = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(),
					Property.ARQUIVO_ENVIO_INI_KEY.getValue());
			String tipoEnvio = wini.get(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(),
					Property.TIPO_ENVIO_INI_KEY.getValue());

			if (Property.TIPO_ENVIO_ANALISE_INI_PARAM.getValue().equalsIgnoreCase(tipoEnvio)) {
				logger.info("Processando o envio como análise");
				if (exibeDialog) {
					DialogThreads.setMessage(navigationContext.getThreadNumber(),
							"Processando o envio como análise ...");
				}
			} else {
				logger.info("Processando o envio como registro");
				if (exibeDialog) {
					DialogThreads.setMessage(navigationContext.getThreadNumber(),
							"Processando o envio como registro ...");
				}
			}

			// The file named in the INI is resolved inside the child workspace folder and sent as
			// a text/xml part named by SEND_DECLARATION_FILE_INPUT_NAME.
			File fileToSend = new File(navigationContext.getChildWorkspaceFolder() + "/" + arquivoTxt);

			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.addBinaryBody(Property.SEND_DECLARATION_FILE_INPUT_NAME.getValue(), fileToSend,
					ContentType.create("text/xml"), fileToSend.getName());
			multipartEntityBuilder.setBoundary(String.valueOf(fileToSend.getUsableSpace()));

			String retificacao = wini.get(Property.SISCOMEXWEB_INI_SESSION.getValue(),
					Property.RETIFICACAO_INI_KEY.getValue());

			logger.info("## ------------------------------------------------------------");
			logger.info("## RETIFICAÇÃO? " + retificacao);

			// Only "S", case-insensitive, selects the rectification path; any other value,
			// including absent, sends as original.
			if ("S".equalsIgnoreCase(retificacao)) {
				logger.info("## SIM");
				if (exibeDialog) {
					DialogThreads.setMessage(navigationContext.getThreadNumber(),
							"Realizando envio da DI retificada ...");
				}

				// The rectification path adds a retificacaoXML=S text part next to the file.
				multipartEntityBuilder.addTextBody("retificacaoXML", "S");

				HttpEntity entity = multipartEntityBuilder.build();

				// The menu page with xml=r is requested and its status checked before the upload,
				// so a failed menu request returns -1 and the file is never posted.
				logger.info("## GET xml=r");
				get(WebSolution.MAIN_URL + "importacaoweb-7/EstruturaPropriaMenu.do?xml=r");
				new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "REGISTRO");

				valida = SiscomexWebGetPost.valida();
				if (valida == -1)
					return valida;

				// The HTTP wire logger is raised to INFO around the upload POST and set back to
				// its earlier level afterwards.
				Level previouslyLevel = LogManager.getLogger("org.apache.http.impl.conn.Wire").getLevel();
				Configurator.setLevel("org.apache.http.impl.conn.Wire", Level.INFO);
				logger.info("## POST TransmitirDeclaracaoXmlRetificacao.do");
				post(WebSolution.MAIN_URL + "importacaoweb-7/TransmitirDeclaracaoXmlRetificacao.do", entity);
				new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "REGISTRO");

				valida = SiscomexWebGetPost.valida();
				if (valida == -1)
					return valida;

				Configurator.setLevel("org.apache.http.impl.conn.Wire", previouslyLevel);

			} else {
				logger.info("## NÃO");
				if (exibeDialog) {
					DialogThreads.setMessage(navigationContext.getThreadNumber(),
							"Realizando envio da DI original ...");
				}

				HttpEntity entity = multipartEntityBuilder.build();

				// Same sequence as the rectification path, but with xml=s on the menu page and the
				// plain transmit endpoint.
				logger.info("## GET xml=s");
				get(WebSolution.MAIN_URL + "importacaoweb-7/EstruturaPropriaMenu.do?xml=s");
				new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "REGISTRO");

				valida = SiscomexWebGetPost.valida();
				if (valida == -1)
					return valida;

				Level previouslyLevel = LogManager.getLogger("org.apache.http.impl.conn.Wire").getLevel();
				Configurator.setLevel("org.apache.http.impl.conn.Wire", Level.INFO);
				logger.info("## POST TransmitirDeclaracaoXml.do");
				post(WebSolution.MAIN_URL + "importacaoweb-7/TransmitirDeclaracaoXml.do", entity);
				new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "REGISTRO");

				valida = SiscomexWebGetPost.valida();
				if (valida == -1)
					return valida;

				Configurator.setLevel("org.apache.http.impl.conn.Wire", previouslyLevel);
			}
			// Response of the transmit POST; it is inspected for structural errors and for the new
			// transmission number.
			Document document = getResponseDocument();

			logger.info("## ------------------------------------------------------------");

			// A fieldset legend containing "Erros de valida" marks the page listing XML structural
			// errors.
			boolean hasStructuralErrors = element.getValueByAttribute(document, "select",
					"#corpo > fieldset > legend").contains("Erros de valida");
			if (hasStructuralErrors) {
				logger.info("[DI-REGISTRO] Erros estruturais encontrados no xml.");
				Elements errors = element.getElementsByAttribute(document, "#corpo > fieldset > table > tbody > tr");
				logger.info("Quantidade de elementos " + errors.size());
				List<String> treatedErrors = new ArrayList<>();
				String occurrence = "";
				String field = "";
				String validation = "";
				int index = 1;
				// Rows are read from index 2 onward; only rows holding a nested table produce a
				// message.
				for (int i = 2; i < errors.size(); i++) {
					Element element = null;
					try {
						element = errors.get(i);
					} catch (Exception e) {
					}
					boolean containsTable = StringUtils
							.isNotEmpty(this.element.getValueByAttribute(element, "select", "table"));
					if (StringUtils.isEmpty(occurrence)) {
						occurrence = this.element.getValueByAttribute(element, "select",
								"td[style=text-indent: 30px; vertical-align: top;]");
					}
					if (containsTable) {
						// The field name is taken from the deepest indentation present, trying
						// 90px, then 60px, then 30px.
						if (!StringUtils.isEmpty(this.element.getValueByAttribute(element, "select",
								"td[style=text-indent: 90px; vertical-align: top;]"))) {
							field = " Campo: " + this.element.getValueByAttribute(element, "select",
									"td[style=text-indent: 90px; vertical-align: top;]");
						} else if (!StringUtils.isEmpty(this.element.getValueByAttribute(element, "select",
								"td[style=text-indent: 60px; vertical-align: top;]"))) {
							field = " Campo: " + this.element.getValueByAttribute(element, "select",
									"td[style=text-indent: 60px; vertical-align: top;]");
						} else if (!StringUtils.isEmpty(this.element.getValueByAttribute(element, "select",
								"td[style=text-indent: 30px; vertical-align: top;]"))) {
							field = " Campo: " + this.element.getValueByAttribute(element, "select",
									"td[style=text-indent: 30px; vertical-align: top;]");
						} else {
							field = "";
						}

						if (StringUtils.isEmpty(this.element.getValueByAttribute(element, "select", "table tr td"))) {
							validation = "";
						} else {
							validation = " Motivo: "
									+ this.element.getValueByAttribute(element, "select", "table tr td");
						}

						// With index 1, field " Campo: X" and validation " Motivo: Y", the message
						// is "Erro de estrutura xml. Problema 1 -  Campo: X  Motivo: Y" after HTML
						// entities are unescaped.
						String message = StringEscapeUtils.unescapeHtml4(
								"Erro de estrutura xml. Problema " + index + " - " + field + " " + validation);
						logger.info("[DI-REGISTRO] " + message);
						treatedErrors.add(message);
						field = "";
						occurrence = "";
						index++;
					}
				}

				// Every parsed row becomes its own error; if none were parsed, one generic error
				// is recorded instead, and both cases return -1.
				if (!treatedErrors.isEmpty()) {
					for (String error : treatedErrors) {
						util.addError(error);
					}
					return -1;
				}

				String message = "Erros estruturais encontrados no xml.";
				util.addError(message);
				return -1;
			}

			// The new transmission number is taken from onclick attributes, trying Consultar, then
			// Co, then any onClickButtonConsulta button; each is searched for a run of 10 digits.
			if (StringUtils.isEmpty(transmissionNumber)) {
				String regex;
				int length;
				String string = element.getValueByAttribute(document, "onclick", "input[value=Consultar]");

				if (StringUtils.isEmpty(string)) {
					string = element.getValueByAttribute(document, "onclick", "input[value=Co]");
				}
				regex = "\\d{10}";
				length = 10;
				transmissionNumber = util.getValueInString(string, regex, length);

				if (StringUtils.isEmpty(transmissionNumber)) {
					string = element.getValueByAttribute(document, "onclick", "input[onclick*=onClickButtonConsulta]");
					regex = "\\d{10}";
					length = 10;
					transmissionNumber = util.getValueInString(string, regex, length);
				}

				// When no selector yields a number, the declaration cannot be tracked, so an error
				// is recorded and -1 returned.
				if (StringUtils.isEmpty(transmissionNumber)) {
					String message = "Erro ao tentar recuperar o número de transmissão para registro da DI.";
					logger.error("[DI-REGISTRO] " + message);
					util.addError(message);
					return -1;
				}
			}

			util.addMessage(Property.NUM_TRANSMISSAO_INI_KEY.getValue(), transmissionNumber.replaceAll("-", ""));

			if (exibeDialog) {
				DialogThreads.setMessage(navigationContext.getThreadNumber(),
						"Consultando transmissão " + transmissionNumber + " da DI ...");
			}

			formParameters = new ArrayList<>();
			formParameters.add(new BasicNameValuePair("nrTransmissao", transmissionNumber));
			// Queries the diagnostic for the transmission number in hand, so its status can be
			// checked for ongoing processing.
			post(WebSolution.MAIN_URL + "importacaoweb-7/ConsultarDiagnostico.do", util.getBuilder(formParameters));
			new SiscomexWebGetPost(getResponse().getStatusLine().getStatusCode(), navigationContext, "REGISTRO");
			valida = SiscomexWebGetPost.valida();
			if (valida == -1)
				return valida;

			document = getResponseDocument();

			try {
				String numberDi = element.getValueByAttribute(document, "select",
						"#registrarDiagnostico > table > tbody > tr:nth-child(1) > td > label > b");
				if (!StringUtils.isEmpty(numberDi)) {
					numberDi = numberDi.replaceAll("/", "");
					numberDi = numberDi.replaceAll("-", "");
					util.addMessage(Property.NUM_DI_INI_KEY.getValue(), numberDi);
				}
			} catch (Exception e) {
			}

			// A "Protocolo Em Processamento" heading in the diagnostic table means the server has
			// not finished, so the result is re-checked later instead of going on now.
			boolean hasProtocolProcessing = element
					.getValueByAttribute(document, "select",
							"#registrarDiagnostico > table:nth-child(6) > tbody > tr:nth-child(1) > td > h1")
					.contains("Protocolo Em Processamento");
			if (hasProtocolProcessing) {
				logger.info(
						"INFO SFW - A DI está com status Protocolo em Processamento (aguardando 15 segundos antes de consultar novamente).");

				// Each pass through here counts one attempt for this workspace; past
				// MAX_TENTATIVAS an error is recorded and -1 returned.
				if (!podeTentarNovamente(navigationContext.getChildWorkspaceFolder().getAbsolutePath())) {
					logger.info("INFO SFW - Já foram feitas " + MAX_TENTATIVAS
							+ " tentativas de recuperação do protocolo. Tentativas encerradas.");
					util.addError("Foram feitas " + MAX_TENTATIVAS
							+ " tentativas de recuperação do processamento da DI, mas ela continua com status Protocolo em Processamento.");
					return -1;
				}

				// The workspace is added to SiscomexWebContext's running-process count before
				// either follow-up action is queued; both exits returning 0 do this.
				SiscomexWebContext.addQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());

				// The same sendToRegister and downloadResponse flags are passed on, with a 15 *
				// 1000 = 15000 ms delay.
				WebSolution.putRequest(new SiscomexWebActionThread(
						new CheckProcessingProtocolDeclarationAction(sendToRegister, downloadResponse),
						navigationContext, 15 * 1000));
				return 0;
			}
		}

		// Reached after the impediment "yes" path or after a diagnostic query with no processing
		// status; the last response page is handed to the registering step.
		SiscomexWebContext.addQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());
		Document document = getResponseDocument();
		WebSolution.putRequest(new SiscomexWebActionThread(
				new SendToRegisterDeclarationAction(document, sendToRegister, downloadResponse), navigationContext));
		return 0;
	}

	// Counts one more attempt for the given workspace and tells whether the limit is not yet exceeded
	private boolean podeTentarNovamente(String caminhoArquivo) {
		// A missing key starts at 0 and is incremented, so the first call stores 1 and returns
		// true, the tenth stores 10 and returns true, the eleventh stores 11 and returns false.
		if (!controleDeTentativas.containsKey(caminhoArquivo)) {
			controleDeTentativas.put(caminhoArquivo, 0);
		}

		controleDeTentativas.put(caminhoArquivo, controleDeTentativas.get(caminhoArquivo) + 1);

		return controleDeTentativas.get(caminhoArquivo) <= MAX_TENTATIVAS;
	}

}

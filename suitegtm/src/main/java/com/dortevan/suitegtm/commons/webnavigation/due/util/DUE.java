/*
 * Interprets replies from the Portal Único web service and records their outcome through Utils.
 * The public processResponse maps the status to a case and passes the body to getResponse.
 * getResponse turns JSON, or XML converted to JSON, into a DUEResponseHeader or a DUEResponseList.
 * The private processResponse overload then checks severity and message: errors go to addError and
 * addCodeError and are thrown, while a success message makes processSuccess store the returned
 * fields under the response section. getXML loads a request file as one string, and getMethod and
 * getUrlWs read the config section of the given Wini.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.util;

import com.google.gson.Gson;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumConfig;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumParamsConfig;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumResponse;
import com.dortevan.suitegtm.commons.webnavigation.due.parseobjects.DUEResponse;
import com.dortevan.suitegtm.commons.webnavigation.due.parseobjects.DUEResponseHeader;
import com.dortevan.suitegtm.commons.webnavigation.due.parseobjects.DUEResponseList;
import com.dortevan.suitegtm.commons.webnavigation.due.parseobjects.Detail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ini4j.Wini;
import org.json.JSONObject;
import org.json.XML;

public class DUE {

	private static Logger logger = Logger.getLogger(DUE.class);

	/**
	 * Both severities are compared case-insensitively, and either one makes a reply count as an
	 * error, so INFO is reported the same way as ERROR.
	 */
	private static String SEVERITY_ERROR = "ERROR";

	private static String SEVERITY_INFO = "INFO";

	/**
	 * Substring matched case-sensitively against the reply message; only an exact lowercase match
	 * sends the reply to processSuccess.
	 */
	private static String SUCCESS = "realizada com sucesso";

	/**
	 * Public label appended to the message thrown when a successful reply carries no number.
	 */
	public static String GET_NAME = "Du-e";

	public static void processResponse(final Integer status, final String response, final Wini wini) throws Exception {

		// A null status is thrown before anything is recorded through utils, unlike the
		// unknown-status branch, which records its message first.
		if (status == null) {
			throw new Exception("Não foi possível recuperar o status de processamento ao Portal Único.");
		}

		// Errors and response values from this call are handed to this object through addError,
		// addCodeError and addMessage.
		final Utils utils = Utils.getInstance(wini);

		// Maps each handled status to a case number from 1 to 10 and is rebuilt on every call. For
		// example, 422 gives 7, while 302 is absent, so key is null and the switch takes case 0.
		final HashMap<Integer, Integer> statusCodes = new HashMap<Integer, Integer>();
		statusCodes.put(200, 1);
		statusCodes.put(201, 2);
		statusCodes.put(400, 3);
		statusCodes.put(401, 4);
		statusCodes.put(403, 5);
		statusCodes.put(404, 6);
		statusCodes.put(422, 7);
		statusCodes.put(500, 8);
		statusCodes.put(503, 9);
		statusCodes.put(504, 10);

		final Integer key = statusCodes.get(status);

		// unmapped status codes fall through to the default branch
		switch (key == null ? 0 : key) {
		// Every mapped status, success or error alike, takes the same route: the body is parsed,
		// and the overload decides from severity and message. An error status therefore fails only
		// if its body says so.
		case 1:
			try {
				final DUEResponse dueResponse = getResponse(response);
				processResponse(dueResponse, wini);
			} catch (final Exception e) {
				// Rewrapping keeps only the message text, so callers always get a plain Exception
				// whatever type was thrown inside.
				throw new Exception(e.getMessage());
			}
			break;
		case 2:
			try {
				final DUEResponse dueResponse = getResponse(response);
				processResponse(dueResponse, wini);
			} catch (final Exception e) {
				throw new Exception(e.getMessage());
			}
			break;
		case 3:
			try {
				final DUEResponse dueResponse = getResponse(response);
				processResponse(dueResponse, wini);
			} catch (final Exception e) {
				throw new Exception(e.getMessage());
			}
			break;
		case 4:
			try {
				final DUEResponse dueResponse = getResponse(response);
				processResponse(dueResponse, wini);
			} catch (final Exception e) {
				throw new Exception(e.getMessage());
			}
			break;
		case 5:
			try {
				final DUEResponse dueResponse = getResponse(response);
				processResponse(dueResponse, wini);
			} catch (final Exception e) {
				throw new Exception(e.getMessage());
			}
			break;
		case 6:
			try {
				final DUEResponse dueResponse = getResponse(response);
				processResponse(dueResponse, wini);
			} catch (final Exception e) {
				throw new Exception(e.getMessage());
			}
			break;
		case 7:
			try {
				final DUEResponse dueResponse = getResponse(response);
				processResponse(dueResponse, wini);
			} catch (final Exception e) {
				throw new Exception(e.getMessage());
			}
			break;
		case 8:
			try {
				final DUEResponse dueResponse = getResponse(response);
				processResponse(dueResponse, wini);
			} catch (final Exception e) {
				throw new Exception(e.getMessage());
			}
			break;
		case 9:
			try {
				final DUEResponse dueResponse = getResponse(response);
				processResponse(dueResponse, wini);
			} catch (final Exception e) {
				throw new Exception(e.getMessage());
			}
			break;
		case 10:
			try {
				final DUEResponse dueResponse = getResponse(response);
				processResponse(dueResponse, wini);
			} catch (final Exception e) {
				throw new Exception(e.getMessage());
			}
			break;
		// Reached only when the status is not a map key. The message is recorded via addError
		// before the throw so that the caller's error list also shows it.
		default:
			final String message = "A resposta informada não é conhecida pelo portal único.";
			utils.addError(message);
			throw new Exception(message);
		}
	}

	/**
	 * Returns null for an empty body and also when Gson fails on both target types; the overload
	 * turns that null into its "could not recover" exception. A body starting with "<" is first
	 * converted to JSON, so XML and JSON replies share the Gson path.
	 */
	private static DUEResponse getResponse(String response) throws Exception {
		if (StringUtils.isEmpty(response)) {
			return null;
		}

		if (response.trim().startsWith("<")) {
			JSONObject soapDatainJsonObject = XML.toJSONObject(response);
			if (response != null) {
				// Unwraps an "error" wrapper first and then a "pucomexReturn" object, so both a
				// bare pucomexReturn element and one nested inside error reduce to the inner
				// object.
				if (!soapDatainJsonObject.isNull("error")) {
					soapDatainJsonObject = soapDatainJsonObject.getJSONObject("error");
				}
				if (!soapDatainJsonObject.isNull("pucomexReturn")) {
					soapDatainJsonObject = soapDatainJsonObject.getJSONObject("pucomexReturn");
				}
				response = soapDatainJsonObject.toString();
			}
		}

		try {
			final Gson gson = new Gson();
			try {
				// If the JSON does not fit DUEResponseHeader, Gson throws and the list form is
				// tried instead; the order matters, because the header form wins whenever both
				// would parse.
				return gson.fromJson(response, DUEResponseHeader.class);
			} catch (final Exception e) {
				return gson.fromJson(response, DUEResponseList.class);
			}
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Needs a non-null reply whose due value is non-empty, otherwise it throws. Values are
	 * recorded in order (due, ruc, document, date, access key), so a failure on the date leaves
	 * the earlier entries already recorded.
	 */
	private static void processSuccess(final DUEResponse dueResponse, final Wini wini) throws Exception {

		final Utils utils = Utils.getInstance(wini);

		if (dueResponse == null) {
			throw new Exception("Não foi possível recuperar a resposta da transmissão.");
		}

		if (dueResponse instanceof DUEResponseHeader) {
			final DUEResponseHeader dueResponseHeader = (DUEResponseHeader) dueResponse;
			final String due = dueResponseHeader.getDue();
			final String ruc = dueResponseHeader.getRuc();
			final String cpf = dueResponseHeader.getCpf();
			final String cnpj = dueResponseHeader.getCnpj();
			String date = dueResponseHeader.getDate();
			final String chaveAcesso = dueResponseHeader.getChaveDeAcesso();

			if (StringUtils.isEmpty(due)) {
				throw new Exception("A transmissão foi realizada com sucesso, porém não foi possível recuperar o Número da " + GET_NAME + ".");
			} else {
				if (!StringUtils.isEmpty(due)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DUE.getTag(), due);
				}
				if (!StringUtils.isEmpty(ruc)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.RUC.getTag(), ruc);
				}
				// A cpf takes precedence over a cnpj, so at most one value is stored under the
				// DOCUMENT key.
				if (!StringUtils.isEmpty(cpf)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DOCUMENT.getTag(), cpf);
				} else if (!StringUtils.isEmpty(cnpj)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DOCUMENT.getTag(), cnpj);
				}
				if (!StringUtils.isEmpty(date) && !StringUtils.isEmpty(date)) {
					// The date must arrive as "yyyy-MM-dd HH:mm:ss" and is stored as "dd/MM/yyyy
					// HH:mm:ss". Text that does not parse throws ParseException, which the caller
					// records and rethrows.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date d = sdf.parse(date);
					sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					date = sdf.format(d);
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DATE.getTag(), date);
				}
				if(!StringUtils.isEmpty(chaveAcesso)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.CHAVE_ACESSO.getTag(), chaveAcesso);
				}
			}
		}

		if (dueResponse instanceof DUEResponseList) {
			final DUEResponseList dueResponsList = (DUEResponseList) dueResponse;
			final String due = dueResponsList.getDue();
			final String ruc = dueResponsList.getRuc();
			final String cpf = dueResponsList.getCpf();
			final String cnpj = dueResponsList.getCnpj();
			String date = dueResponsList.getDate();
			final String chaveAcesso = dueResponsList.getChaveDeAcesso();

			if (StringUtils.isEmpty(due)) {
				throw new Exception("A transmissão foi realizada com sucesso, porém não foi possível recuperar o Número da " + GET_NAME + ".");
			} else {
				if (!StringUtils.isEmpty(due)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DUE.getTag(), due);
				}
				if (!StringUtils.isEmpty(ruc)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.RUC.getTag(), ruc);
				}
				if (!StringUtils.isEmpty(cpf)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DOCUMENT.getTag(), cpf);
				} else if (!StringUtils.isEmpty(cnpj)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DOCUMENT.getTag(), cnpj);
				}
				// This branch repeats the header branch for the list form of the reply.
				if (!StringUtils.isEmpty(date)) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date d = sdf.parse(date);
					sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					date = sdf.format(d);
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DATE.getTag(), date);
				}
				if(!StringUtils.isEmpty(chaveAcesso)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.CHAVE_ACESSO.getTag(), chaveAcesso);
				}
			}
		}
	}

	/**
	 * Throws on a null reply. A reply that is neither an error nor carries the success phrase
	 * returns without recording anything, so the caller treats it as success with no response
	 * fields.
	 */
	private static void processResponse(final DUEResponse dueResponse, final Wini wini) throws Exception {

		final Utils utils = Utils.getInstance(wini);

		if (dueResponse == null) {
			throw new Exception("Não foi possível recuperar a resposta da transmissão.");
		}

		if (dueResponse instanceof DUEResponseHeader) {
			final DUEResponseHeader dueResponseHeader = (DUEResponseHeader) dueResponse;

			// An empty code is recorded as "-" so that the code list always gets an entry for each
			// error.
			final String code = StringUtils.isEmpty(dueResponseHeader.getCode()) ? "-" : dueResponseHeader.getCode();
			dueResponseHeader.getDetail();
			dueResponseHeader.getField();
			final String message = dueResponseHeader.getMessage();
			dueResponseHeader.getPath();
			final String severity = dueResponseHeader.getSeverity();
			dueResponseHeader.getTag();
			final String token = dueResponseHeader.getToken();

			if (!StringUtils.isEmpty(token)) {
				// Logs only that a token arrived, not its value.
				logger.info("[TOKEN] recebido");
			}

			// The severity is checked before the success phrase, so a reply marked ERROR or INFO
			// fails even if its message also contains the phrase.
			if (SEVERITY_ERROR.equalsIgnoreCase(severity) || SEVERITY_INFO.equalsIgnoreCase(severity)) {
				utils.addError(message);
				utils.addCodeError(code);
				throw new Exception(message);
			}

			if (message != null && message.contains(SUCCESS)) {
				try {
					// The return skips the list check below; any processSuccess failure is
					// recorded via addError and rethrown with its message.
					processSuccess(dueResponseHeader, wini);
					return;
				} catch (final Exception e) {
					utils.addError(e.getMessage());
					throw new Exception(e.getMessage());
				}
			}
		}
		if (dueResponse instanceof DUEResponseList) {
			final DUEResponseList dueResponsList = (DUEResponseList) dueResponse;

			final String code = StringUtils.isEmpty(dueResponsList.getCode()) ? "-" : dueResponsList.getCode();
			dueResponsList.getField();
			final String message = dueResponsList.getMessage();
			dueResponsList.getPath();
			final String severity = dueResponsList.getSeverity();
			dueResponsList.getTag();
			final String token = dueResponsList.getToken();

			if (!StringUtils.isEmpty(token)) {
				logger.info("[TOKEN] recebido");
			}

			// Matched case-insensitively through toUpperCase, so any casing of the phrase switches
			// to per-error processing of detail.
			if (message != null && message.toUpperCase().contains("PROBLEMAS ENCONTRADOS")) {
				final Detail detail = dueResponsList.getDetail();
				if (detail != null) {
					List<com.dortevan.suitegtm.commons.webnavigation.due.parseobjects.Error> errors = detail.getError();
					if (errors != null && !errors.isEmpty()) {
						boolean hasError = false;
						// Each entry with severity ERROR or INFO contributes one message and one
						// code, with "-" standing in for an empty code; entries with other
						// severities are skipped.
						for(com.dortevan.suitegtm.commons.webnavigation.due.parseobjects.Error error : errors) {
							final String codeError = StringUtils.isEmpty(error.getCode()) ? "-" : error.getCode();
							final String messageError = error.getMessage();
							final String severityError = error.getSeverity();
							error.getTag();
							if (SEVERITY_ERROR.equalsIgnoreCase(severityError) || SEVERITY_INFO.equalsIgnoreCase(severityError)) {
								utils.addError(messageError);
								utils.addCodeError(codeError);
								hasError = true;
							}
						}
						// Thrown once after the loop so that every qualifying entry is recorded
						// first. With no qualifying entries, a missing detail or an empty list,
						// the method returns normally.
						if(hasError) {
							throw new Exception("Problemas encontrados e listados no .ini de retorno.");
						}
					}
				}
			} else {
				// Same severity-then-success order as the header branch for list replies without
				// the problems phrase.
				if (SEVERITY_ERROR.equalsIgnoreCase(severity) || SEVERITY_INFO.equalsIgnoreCase(severity)) {
					utils.addError(message);
					utils.addCodeError(code);
					throw new Exception(message);
				}
				if (message != null && message.contains(SUCCESS)) {
					try {
						processSuccess(dueResponsList, wini);
						return;
					} catch (final Exception e) {
						utils.addError(e.getMessage());
						throw new Exception(e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Reads the file as UTF-8 and joins the lines with nothing between them, so "<a>" and "<b/>"
	 * on two lines become "<a><b/>". Returns null on any IOException, including a missing file,
	 * and "" for an empty file.
	 */
	public static String getXML(final String path) {
		try {
			String xml = "";
			final File fileDir = new File(path);

			final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileDir), "UTF8"));
			String sCurrentLine;

			while ((sCurrentLine = in.readLine()) != null) {
				xml += sCurrentLine;
			}
			in.close();

			// The full file content is written to the info log.
			logger.info("XML_1: " + xml);
			if (!StringUtils.isEmpty(xml)) {
				// Removes a single leading "?" only, for example "?<x/>" becomes "<x/>"; a second
				// "?" would remain.
				final String first = xml.substring(0, 1);
				logger.info("FIRST_LETTER_XML: " + first);
				if ("?".equalsIgnoreCase(first)) {
					xml = xml.substring(1, xml.length());
					logger.info("XML_3: " + xml);
				}
			}
			return xml;
		} catch (final IOException e) {
			return null;
		}
	}

	/**
	 * Returns the method option from the config section exactly as the Wini holds it, with no
	 * default applied.
	 */
	public static String getMethod(final Wini wini) {
		return wini.get(EnumConfig.CONFIG.getTag(), EnumParamsConfig.METHOD.getTag());
	}

	/**
	 * Falls back to the built-in default address when the url option is empty or absent, and logs
	 * whichever address is used.
	 */
	public static String getUrlWs(final Wini wini) {
		final String urlIni = wini.get(EnumConfig.CONFIG.getTag(), EnumParamsConfig.URL.getTag());
		final String urlWs = StringUtils.isEmpty(urlIni) ? "https://val.portalunico.siscomex.gov.br" : urlIni;
		logger.info("URL INFORMADA: " + urlWs);
		return urlWs;
	}
}

/*
 * Helpers for the Siscomex web import. An instance is bound to a context's child INI file and
 * records errors and messages there; the other methods format and parse strings. getInstance
 * decides how errors are written. With hasListError set, they go to numbered LINHA.n keys under
 * LISTA_ERRO. Otherwise a single error key is written, once, into the section given at creation.
 * getBuilder reports encoding failures through addError, so a failed form encoding is both logged
 * and written to the INI file. getPeriodsByMonth splits a dd/MM/yyyy range into month periods, and
 * the rest pad numbers, apply masks, pretty-print XML and convert to and from hex.
 */
package com.dortevan.suitegtm.importit.siscomexweb.util;

import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwPeriodo;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MaskFormatter;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;

public class SiscomexWebUtil {

	private static Logger logger = LogManager.getLogger(SiscomexWebUtil.class);
	/**
	 * Set at creation; addError uses it to choose which addErrorFile overload writes the message.
	 */
	private boolean iniHasListError;
	/**
	 * Section used by addErrorFile(String) and addMessage; the two-argument getInstance leaves it
	 * null and accepts only list mode.
	 */
	private String section;
	public static final String STATUS_ERROR = "-1";
	public static final String LIST_ERROR = "LISTA_ERRO";
	public static final String LINE_ERROR = "LINHA";
	public static final String FORMAT_LI = "##/#######-#";
	public static final String FORMAT_DSI = "##/#######-#";
	public static final String FORMAT_DI = "##/#######-#";
	public static final String FORMAT_NCM = "####.##.##";
	public static final String FORMAT_NUM_TRANSMISSION = "#########-#";
	public static final String FORMAT_CNPJ = "##.###.###/####-##";
	public static final String FORMAT_CPF = "###.###.###-##";
	public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
	/**
	 * Each number pattern matches its mask filled with digits, e.g. "12/3456789-0", which is 12
	 * characters long and matches the LENGTH_NUMBER_ constants.
	 */
	public static final String REGEX_NUMBER_LI = "\\d{2}/\\d{7}-\\d{1}";
	public static final String REGEX_NUMBER_DI = "\\d{2}/\\d{7}-\\d{1}";
	public static final String REGEX_NUMBER_DSI = "\\d{2}/\\d{7}-\\d{1}";
	public static final String REGEX_NUMBER_TRANSMISSION = "\\d{9}-\\d{1}";
	public static final String REGEX_DATE = "\\d{1,2}/\\d{1,2}/\\d{4}";
	public static final int LENGTH_NUMBER_LI = 12;
	public static final int LENGTH_NUMBER_DI = 12;
	public static final int LENGTH_NUMBER_DSI = 12;
	public static final int LENGTH_DATE = 10;
	public static final String EMPTY = "";
	private SiscomexWebContext webContext;

	/**
	 * Logs and returns null when there is neither list mode nor a section name, because the
	 * single-key error path needs a section to write into.
	 */
	public static SiscomexWebUtil getInstance(SiscomexWebContext context, boolean hasListError, String sectionName) {

		/*
		 * Se HasListError for == TRUE ele vai adicionar no HashMap LISTA_ERRO
		 * direto
		 */
		if (!hasListError && StringUtils.isEmpty(sectionName)) {
			logger.error("Favor adicionar o parâmetro section na instância desse objeto.");
			return null;
		}

		SiscomexWebUtil instance = new SiscomexWebUtil();
		instance.iniHasListError = hasListError;
		instance.section = sectionName;
		instance.webContext = context;
		return instance;
	}

	/**
	 * No section is given here, so only list mode is accepted; hasListError false logs and yields
	 * null.
	 */
	public static SiscomexWebUtil getInstance(SiscomexWebContext context, boolean hasListError) {

		/*
		 * Se HasListError for == TRUE ele vai adicionar no HashMap LISTA_ERRO
		 * direto
		 */
		if (!hasListError) {
			logger.error("Favor adicionar o parâmetro section na instância desse objeto.");
			return null;
		}

		SiscomexWebUtil instance = new SiscomexWebUtil();
		instance.iniHasListError = hasListError;
		instance.webContext = context;
		return instance;
	}

	/**
	 * On failure, returns null after recording the error through addError, so callers must check
	 * for null before sending.
	 */
	public UrlEncodedFormEntity getBuilder(List<NameValuePair> formParameters) {
		UrlEncodedFormEntity encodedFormEntity = null;

		try {
			encodedFormEntity = new UrlEncodedFormEntity(formParameters);
		} catch (Exception e) {
			String message = "Erro ao tentar converter parâmetros a serem enviados na requisição. Detalhe erro:"
					+ e.getMessage();
			addError(message);
		}
		return encodedFormEntity;

	}

	/**
	 * Adds the section only when it is missing; the call matters only for its effect on wini.
	 */
	public void createSectionFile(Wini wini, String section) {
		Profile.Section sectionProfile = wini.get(section);
		if (sectionProfile == null) {
			sectionProfile = wini.add(section);
		}
	}

	public void addError(String message) {
		logger.error(message);
		if (iniHasListError) {
			addErrorFile(LIST_ERROR, LINE_ERROR, message);
		} else {
			addErrorFile(message);
		}
		return;
	}

	/**
	 * Writes to the first free numbered key. If key.1 has a value, it probes key.2, key.3 and so
	 * on until one is absent: with LINHA.1 and LINHA.2 set, the message goes to LINHA.3. The file
	 * is stored after the addition.
	 */
	private void addErrorFile(String section, String key, String message) {
		String value;
		SiscomexWebContext context = webContext;
		Wini wini = context.getChildWini();

		createSectionFile(wini, section);

		Profile.Section sectionProfile = wini.get(section);
		if (sectionProfile == null) {
			return;
		}

		value = wini.get(section, key + ".1");

		// An empty or absent key.1 counts as free, and the message goes straight into it.
		if (!StringUtils.isEmpty(value)) {
			int index = 2;
			while (true) {
				value = wini.get(section, key + "." + index);
				if (value == null) {
					key = key + "." + index;
					sectionProfile.add(key, message);
					break;
				}
				index++;
			}
		} else {
			key = key + "." + 1;
			sectionProfile.add(key, message);
		}

		try {
			wini.store();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first error is kept: if the section already has a non-empty error key, later
	 * messages are logged by addError but not written here.
	 */
	private void addErrorFile(String message) {
		SiscomexWebContext context = webContext;
		Wini wini = context.getChildWini();

		Profile.Section sectionProfile = wini.get(section);
		String error = null;
		// A missing section leaves sectionProfile null; the exception is swallowed, error stays
		// null and the write below goes ahead.
		try {
			error = sectionProfile.get(Property.ERROR_INI_KEY.getValue());
		} catch (Exception e) {
		}

		if (StringUtils.isNotEmpty(error)) {
			return;
		}
		try {
			wini.add(section, Property.ERROR_INI_KEY.getValue(), message);
			wini.store();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}

	/**
	 * Writes tag=message into this instance's section and stores the file at once; storage
	 * failures are only logged.
	 */
	public void addMessage(String tag, String message) {
		SiscomexWebContext context = webContext;
		Wini wini = context.getChildWini();
		try {
			wini.add(section, tag, message);
			wini.store();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * The pattern supplies the literal characters, e.g. FORMAT_NCM with "12345678" gives
	 * "1234.56.78". If the mask rejects the value, its plain toString is returned instead of
	 * failing.
	 */
	public String format(String pattern, Object value) {
		String str;
		if (value == null) {
			return null;
		}
		try {
			MaskFormatter mask = new MaskFormatter(pattern);
			mask.setValueContainsLiteralCharacters(false);
			str = mask.valueToString(value);
		} catch (ParseException e) {
			return value.toString();
		}
		return str;
	}

	/**
	 * Slides a window of exactly length characters across string and returns the first window that
	 * fully matches regex. For example, with REGEX_NUMBER_DI and LENGTH_NUMBER_DI, "DI
	 * 12/3456789-0 ok" yields "12/3456789-0". Returns an empty string when nothing matches, or
	 * when string is null or too short and the loop throws.
	 */
	public String getValueInString(String string, String regex, int length) {
		int lengthString = length;
		// Reducing length by one makes the loop stop after the last window that fits: a
		// 14-character string with a 12-character window gives j = 0, 1, 2.
		--length;
		String value = "";

		try {
			for (int j = 0; j != string.length() - length; ++j) {
				String stringToWalk = string.subSequence(j, j + lengthString).toString();
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(stringToWalk);
				if (matcher.matches()) {
					value = stringToWalk;
					return value;
				}
			}
		} catch (Exception e) {
			return value;
		}

		return value;
	}

	/**
	 * Splits an inclusive dd/MM/yyyy range into consecutive month periods, numbered from 1 via
	 * setOrder. For 15/11 to 10/01 of the next year, it yields 15/11–30/11, 01/12–31/12 and
	 * 01/01–10/01. Only the first period starts mid-month, and only the last ends early. Empty
	 * input gives an empty list; unparsable or reversed dates throw.
	 */
	public List<TrSwPeriodo> getPeriodsByMonth(String start, String end) throws Exception {
		List<TrSwPeriodo> periods = new ArrayList<TrSwPeriodo>();
		if (StringUtils.isEmpty(start)) {
			return periods;
		}

		if (StringUtils.isEmpty(end)) {
			return periods;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date startDate = null;
		Date endDate = null;

		try {
			startDate = sdf.parse(start);
			endDate = sdf.parse(end);
		} catch (ParseException ex) {
			throw new Exception("A Data de início ou de fim estão inválidas.");
		}

		if (startDate.after(endDate)) {
			throw new Exception("A data inicial não pode ser depois da data final.");
		}

		// Date getters count years from 1900 and months from zero, hence the +1900 and +1.
		int startDay = startDate.getDate();
		int endDay = endDate.getDate();
		int startMonth = startDate.getMonth() + 1;
		int endMonth = endDate.getMonth() + 1;
		int startYear = startDate.getYear() + 1900;
		int endYear = endDate.getYear() + 1900;

		int indexOrder = 1;
		// startYear avança dentro do laço interno, ao passar do último mês do ano
		while (startYear <= endYear) {
			int m = 0;

			// Months run to December in years before the end year, and to endMonth in the end
			// year.
			if (endYear > startYear) {
				m = 12;
			} else {
				m = endMonth;
			}

			int index = 0;
			// The previous year's last pass leaves the month counter at 13, so it restarts at
			// January.
			if (startMonth > 12) {
				startMonth = 1;
			}
			for (; startMonth <= m; indexOrder++) {
				if (index > 0) {
					startDay = 1;
				}

				String startPeriod = startDay >= 0 && startDay <= 9 ? "0".concat(String.valueOf(startDay))
						: String.valueOf(startDay);
				startPeriod = startPeriod + "/";
				startPeriod = startPeriod + (startMonth >= 0 && startMonth <= 9 ? "0".concat(String.valueOf(startMonth))
						: String.valueOf(startMonth));
				startPeriod = startPeriod + "/";
				startPeriod = startPeriod + String.valueOf(startYear);

				int totalDays = 0;
				// The end year's last month is cut at endDay; other months end on their full
				// length, with February depending on the leap year.
				if (startMonth == m && startYear == endYear) {
					totalDays = endDay;
				} else {
					totalDays = getDaysOfMoth(startMonth, startYear);
				}

				String endPeriod = totalDays >= 0 && totalDays <= 9 ? "0".concat(String.valueOf(totalDays))
						: String.valueOf(totalDays);
				endPeriod = endPeriod + "/";
				endPeriod = endPeriod + (startMonth >= 0 && startMonth <= 9 ? "0".concat(String.valueOf(startMonth))
						: String.valueOf(startMonth));
				endPeriod = endPeriod + "/";
				endPeriod = endPeriod + String.valueOf(startYear);
				index++;
				// Going past the current year's last month advances startYear, which ends the for
				// loop and lets the outer while take the next year.
				if (++startMonth > m) {
					startYear++;
					startDay = 1;
					index = 0;
				}
				TrSwPeriodo period = new TrSwPeriodo(startPeriod, endPeriod);
				period.setOrder(indexOrder);
				periods.add(period);
			}
		}

		return periods;
	}

	/**
	 * February's length follows GregorianCalendar.isLeapYear; months outside 1 to 12 have no entry
	 * in the map.
	 */
	private static int getDaysOfMoth(int month, int year) {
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
	 * Builds a dd-MM-yy_HHhmmmsss stamp from the current local time, with every field zero-padded
	 * to two digits and the year counted from 2000.
	 */
	public String getStandardDate() {
		Date date = new Date();
		int day = date.getDate();
		int month = date.getMonth() + 1;
		int year = date.getYear() - 100;
		int hours = date.getHours();
		int minutes = date.getMinutes();
		int seconds = date.getSeconds();
		String sDay = String.valueOf(day);
		String sMonth = String.valueOf(month);
		String sYear = String.valueOf(year);
		String sHours = String.valueOf(hours);
		String sMinutes = String.valueOf(minutes);
		String sSeconds = String.valueOf(seconds);
		if (day < 10) {
			sDay = "0" + sDay;
		}
		if (month < 10) {
			sMonth = "0" + sMonth;
		}
		if (year < 10) {
			sYear = "0" + sYear;
		}
		if (hours < 10) {
			sHours = "0" + sHours;
		}
		if (minutes < 10) {
			sMinutes = "0" + sMinutes;
		}
		if (seconds < 10) {
			sSeconds = "0" + sSeconds;
		}
		return sDay + "-" + sMonth + "-" + sYear + "_" + sHours + "h" + sMinutes + "m" + sSeconds + "s";
	}

	/**
	 * Turns a decimal string into a fixed-width digit string without separators. It counts the
	 * digits after the comma, drops dots and commas, pads the decimals with zeros up to decimal,
	 * then pads the left up to length. For length 10, decimal 3 and "1.234,5": one decimal becomes
	 * "1234500", then "0001234500". A value without a comma is taken as already carrying decimal
	 * places, so no zeros are appended.
	 */
	public String formatValueToMdb(int length, int decimal, String value) {
		if (StringUtils.isEmpty(value)) {
			return EMPTY;
		}

		int quantityDecimal = 0;

		try {
			if (value.indexOf(",") == -1) {
				throw new Exception();
			}
			quantityDecimal = value.substring(value.indexOf(",") + 1, value.length()).length();
		} catch (Exception e) {

			quantityDecimal = decimal;
		}

		value = value.replaceAll("\\.", EMPTY);
		value = value.replaceAll("\\,", EMPTY);

		while (quantityDecimal < decimal) {

			value = value + "0";
			quantityDecimal++;
		}

		while (value.length() < length) {
			value = "0" + value;
		}
		return value;
	}

	/**
	 * Strips the dots, slashes and hyphens used by the FORMAT_ masks, e.g. "12/3456789-0" becomes
	 * "1234567890".
	 */
	public String removeFormatting(String value) {
		value = value.replaceAll("\\.", EMPTY);
		value = value.replaceAll("/", EMPTY);
		value = value.replaceAll("-", EMPTY);
		value = value.replaceAll("", EMPTY);
		value = value.replaceAll("", EMPTY);
		value = value.replaceAll("", EMPTY);
		value = value.replaceAll("", EMPTY);
		return value;
	}

	/**
	 * Re-indents an XML string with two spaces per level and trims the result.
	 */
	public static String xmlFormater(String xml) throws TransformerException {
		// Remove os espaços em branco entre as tags antes de reindentar
		xml = xml.replaceAll(">\\s+", ">");
		// Whitespace before closing tags is also dropped, so only the transformer's indentation
		// remains; this also trims whitespace at the edges of text content.
		xml = xml.replaceAll("\\s+</", "</");
		Source xmlInput = new StreamSource(new StringReader(xml));
		StringWriter stringWriter = new StringWriter();
		StreamResult xmlOutput = new StreamResult(stringWriter);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// Bloqueia a resolução de DTDs e entidades externas
		try {
			// A factory that does not support these attributes throws IllegalArgumentException,
			// which is ignored so the transform still runs.
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (IllegalArgumentException e) {
		}
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(xmlInput, xmlOutput);
		return xmlOutput.getWriter().toString().trim();
	}

	/**
	 * Appends each char's hex code with no padding, so chars below 0x10 give one digit and chars
	 * above 0xFF give more than two. Only chars from 0x10 to 0xFF come back unchanged through
	 * hexToString.
	 */
	public static String stringToHex(String stringValue) {
		StringBuffer stringBuffer = new StringBuffer();
		char[] ch = stringValue.toCharArray();

		for (int i = 0; i < ch.length; i++) {
			String hexString = Integer.toHexString(ch[i]);
			stringBuffer.append(hexString);
		}

		return stringBuffer.toString();
	}

	/**
	 * Reads the input two hex digits at a time, each pair becoming one char, e.g. "4142" gives
	 * "AB"; the input length must be even.
	 */
	public static String hexToString(String hexValue) {
		StringBuilder stringBuilder = new StringBuilder();
		char[] charArray = hexValue.toCharArray();
		for (int i = 0; i < charArray.length; i = i + 2) {
			String exit = "" + charArray[i] + "" + charArray[i + 1];

			char c = (char) Integer.parseInt(exit, 16);
			stringBuilder.append(c);
		}
		return stringBuilder.toString();
	}
}

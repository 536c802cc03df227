/*
 * Static helpers for formatting and parsing import-licence numbers, dates and decimal values
 * handled by the SISCOMEX import integration. Callers get the shared instance through getInstance
 * and then use its methods, none of which depend on each other except getPeriodsByMonth, which
 * relies on getDaysOfMoth for month lengths. Month-length and current-date values come from
 * java.util calendar classes and deprecated Date getters.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.util;

import com.dortevan.suitegtm.legacy.commons.utils.TrSwPeriodo;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.enumeration.TrSwSiscomexImpStatusLI;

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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrSwSiscomexImpUtil {
	
	private static Logger logger = LogManager.getLogger(TrSwSiscomexImpUtil.class);
	private static TrSwSiscomexImpUtil instance = null;
	private static boolean iniHasListError = false;
	
	public static final String STATUS_ERROR = "-1";
	public static final String LIST_ERROR = "LISTA_ERRO";
	public static final String LINE_ERROR = "LINHA";
	
	public static final String FORMAT_LI 	= "##/#######-#";
	public static final String FORMAT_DSI	= "##/#######-#";
	public static final String FORMAT_DI	= "##/#######-#";
	public static final String FORMAT_NCM	= "####.##.##";
	public static final String FORMAT_NUM_TRANSMISSION	= "#########-#";
	public static final String FORMAT_CNPJ = "##.###.###/####-##";
	public static final String FORMAT_CPF = "###.###.###-##";
	
	public static final String ENCODING_ISO_8859_1	= "ISO-8859-1";
	
	public static final String REGEX_NUMBER_LI 	= "\\d{2}/\\d{7}-\\d{1}";
	public static final String REGEX_NUMBER_DI	= "\\d{2}/\\d{7}-\\d{1}";
	public static final String REGEX_NUMBER_DSI = "\\d{2}/\\d{7}-\\d{1}";
	public static final String REGEX_NUMBER_TRANSMISSION = "\\d{9}-\\d{1}";
	
	public static final String REGEX_DATE = "\\d{1,2}/\\d{1,2}/\\d{4}";
	
	/**
	 * Each of these widths is the printed length of the matching "##/#######-#" mask and of the
	 * strings its regex accepts, so getValueInString can use them as the window size.
	 */
	public static final int LENGTH_NUMBER_LI	= 12;
	public static final int LENGTH_NUMBER_DI	= 12;
	public static final int LENGTH_NUMBER_DSI	= 12;
	
	/**
	 * Ten is the width of "dd/MM/yyyy"; REGEX_DATE also accepts shorter one-digit day or month
	 * forms, which a fixed 10-character window only catches when padded or followed by other
	 * characters.
	 */
	public static final int LENGTH_DATE	= 10;
	
	
	public static final String EMPTY = "";
	
	/**
	 * Returns null and logs an error when the flag is false; otherwise lazily creates a single
	 * shared instance and records the flag in a static field shared by every caller.
	 */
	public static TrSwSiscomexImpUtil getInstance(boolean hasListError) {
		if(!hasListError) {
			logger.error("Favor adicionar o parâmetro section na instância desse objeto.");
			return null;
		}
		
		if(instance == null) {
			instance = new TrSwSiscomexImpUtil();
		}
		
		iniHasListError = hasListError;
		
		return instance;
	}
	
	/**
	 * With literal characters excluded, the value's characters fill only the '#' slots and the
	 * mask inserts the separators, e.g. "1234567890" with FORMAT_LI gives "12/3456789-0"; an
	 * unparseable value is returned through toString unchanged.
	 */
	public String format(String pattern, Object value) {
		
		if(value == null) return null;
		
		try {
		    MaskFormatter mask = new MaskFormatter(pattern);
		    mask.setValueContainsLiteralCharacters(false);
		    return mask.valueToString(value);
		} catch ( java.text.ParseException e ) {
		    return value.toString();
		}
	}
	

	/**
	 * Slides a window of the given width across the string and returns the first window that fully
	 * matches the regex, e.g. "LI 12/3456789-0" with width 12 yields "12/3456789-0"; no match
	 * gives an empty string.
	 */
	public String getValueInString(String string, String $REGEX, int length) {
		
		int j = 0;
		
		int lengthString = length;
		// foi diminuido 1 para poder comparar os elementos de forma correta no metodo.
		length--;
		
		String value = EMPTY;
		
		try {
			// The decremented length makes the loop run string.length()-length+1 windows; a string
			// shorter than the width, or a null string, throws inside the try and ends with the
			// empty result.
			for(j=0;j!=(string.length()-length);j++) {
				String stringToWalk = string.subSequence(j, (j+lengthString))+EMPTY;
				
				Pattern pattern = Pattern.compile($REGEX);
		        Matcher matcher = pattern.matcher(stringToWalk);
		        if (matcher.matches()) {
		        	value = stringToWalk;
		        	break;
		        }
			}
		} catch (Exception e) {
			// string menor que o tamanho procurado: retorna vazio
		}
		
		return value;
	}
	
	/**
	 * Splits a dd/MM/yyyy range into one period per calendar month, numbered from 1; empty inputs
	 * give an empty list and an unparseable or reversed range throws.
	 */
	public List<TrSwPeriodo> getPeriodsByMonth(String dtInicio, String dtFim) throws Exception {
		List<TrSwPeriodo> periods = new ArrayList<TrSwPeriodo>();
		
		if(StringUtils.isEmpty(dtInicio)) return periods;
		if(StringUtils.isEmpty(dtFim)) return periods;

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		Date s = null;
		Date e = null;

		try{
			s = sdf.parse(dtInicio);
			e = sdf.parse(dtFim);
		}catch(ParseException ex){
			throw new Exception("A Data de início ou de fim estão inválidas.");
		}

		if(s.after(e)){
			throw new Exception("A data inicial não pode ser depois da data final.");
		}

		int startDay = s.getDate();
		int endDay = e.getDate();
		int startMonth = s.getMonth()+1;
		int endMonth = e.getMonth()+1;
		int startYear = s.getYear()+1900;
		int endYear = e.getYear()+1900;
		
		// Example: 15/11/2023 to 10/02/2024 yields 15/11-30/11/2023, 01/12-31/12/2023,
		// 01/01-31/01/2024 and 01/02-10/02/2024 with orders 1 to 4.
		int indexOrder = 1;

		while(startYear <= endYear){
			
			int m = 0;
			// Years before the last run through December; the final year stops at the end month.
			if(endYear > startYear){
				m = 12;
			}else{
				m = endMonth;
			}
			
			int i = 0;
			
			// After the last month of a year startMonth is 13, so it restarts at January for the
			// next year.
			if(startMonth > 12) startMonth = 1;
			
			while(startMonth <= m){
				
				if(i>0) startDay = 1;
				
				String startPeriod = (startDay>=0  && startDay<=9) ? "0"+String.valueOf(startDay) : String.valueOf(startDay);
				startPeriod+= "/";
				startPeriod+= (startMonth>=0  && startMonth<=9) ? "0"+String.valueOf(startMonth) : String.valueOf(startMonth);
				startPeriod+= "/";
				startPeriod+= String.valueOf(startYear);

				int totalDays = 0;

				// Only the final month of the range ends on the requested end day; every other
				// month ends on its last calendar day.
				if(startMonth == m && startYear == endYear){
					totalDays = endDay;
				}else{
					totalDays = getDaysOfMoth(startMonth, startYear);
				}

				String endPeriod = (totalDays>=0  && totalDays<=9) ? "0"+String.valueOf(totalDays) : String.valueOf(totalDays);
				endPeriod+= "/";
				endPeriod+= (startMonth>=0  && startMonth<=9) ? "0"+String.valueOf(startMonth) : String.valueOf(startMonth);
				endPeriod+= "/";
				endPeriod+= String.valueOf(startYear);
				i++;				
				startMonth++;
				if(startMonth>m){					
					i = 0;
					// o proximo ano sempre comeca no dia 1
					startDay = 1;
					startYear++;					
				}

				TrSwPeriodo period = new TrSwPeriodo(startPeriod, endPeriod);
				period.setOrder(indexOrder);
				periods.add(period);
				
				indexOrder++;
			}
		}
		return periods;
	}	
	
	/**
	 * Month must be 1 to 12; February gets 29 days when GregorianCalendar reports a leap year.
	 */
	private static int getDaysOfMoth(int month, int year){
		HashMap<Integer, Integer> days = new HashMap<Integer, Integer>();
		days.put(1, 31);
		GregorianCalendar cal = new GregorianCalendar();
		boolean isLeapYear = cal.isLeapYear(year);
		if(isLeapYear){
			days.put(2, 29);
		}else{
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
	 * Metodo que retorna uma string padronizada no formato dia-mes-ano_horas
	 */
	@SuppressWarnings("deprecation")
	public String getStandardDate() {
		String standard;
	    Date date = new Date();
		
		int day = date.getDate();
		int month = date.getMonth() + 1;
		// getYear counts from 1900, so subtracting 100 gives a two-digit year for 2000 to 2099,
		// e.g. "05-03-24_09h07m03s".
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
		
		if(day < 10)
			sDay = "0" + sDay;
		if(month < 10)
			sMonth = "0" + sMonth;
		if(year < 10)
			sYear = "0" + sYear;
		if(hours < 10)
			sHours = "0" + sHours;
		if(minutes < 10)
			sMinutes = "0" + sMinutes;
		if(seconds < 10)
			sSeconds = "0" + sSeconds;
		
		standard = sDay + "-" + sMonth + "-" + sYear + "_" + sHours + "h" + sMinutes + "m" + sSeconds + "s";
		return standard;
	}

	/**
	 * Turns a decimal string into a zero-padded digit string with an implied decimal point, e.g.
	 * "1.234,5" with length 10 and decimal 2 gives "0000123450".
	 */
	public String formatValueToMdb(int length, int decimal, String value) {
		
		if(StringUtils.isEmpty(value)) return EMPTY;
		
		int quantityDecimal = 0;
		
		try {
			// Without a comma the value is assumed to carry the required decimals already, so no
			// zeros are appended; extra decimals beyond the requested count are kept, not cut.
			if(value.indexOf(",") == -1) throw new Exception();
			
			quantityDecimal = value.substring(value.indexOf(",")+1, value.length()).length();
		}catch(Exception e) {
			quantityDecimal = decimal;
		}
		
		value = value.replaceAll("\\.", EMPTY);
		value = value.replaceAll("\\,", EMPTY);
		
		while(quantityDecimal < decimal) {
			value+="0";
			quantityDecimal++;
		}
		
		while(value.length() < length) {
			value = "0"+value;
		}
		
		return value;
	}
	
	/**
	 * Removes the dot, slash and hyphen separators used by the masks above, so formatted numbers
	 * return to plain digits; a null value throws.
	 */
	public String removeFormatting(String value) {
		
		value = value.replaceAll("\\.", EMPTY);
		value = value.replaceAll("\\/", EMPTY);
		value = value.replaceAll("\\-", EMPTY);
		
		value = value.replaceAll("", EMPTY);
		value = value.replaceAll("", EMPTY);
		value = value.replaceAll("", EMPTY);
		value = value.replaceAll("", EMPTY);
		
		return value;
	}
	
	/**
	 * Case-insensitive lookup of the status text among the enum constants, returning its code;
	 * unknown or null status is returned unchanged.
	 */
	public String getCodeStatusLi(String status) {
		TrSwSiscomexImpStatusLI[] s = TrSwSiscomexImpStatusLI.values();
		for (TrSwSiscomexImpStatusLI enumStatusLi : s) {
			if(enumStatusLi.getStatus().equalsIgnoreCase(status)) {
				status = enumStatusLi.getCode();
				break;
			}
		}
		return status;
	}
	
}

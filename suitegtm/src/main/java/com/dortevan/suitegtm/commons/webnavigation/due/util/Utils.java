/*
 * Provides helpers for the web-navigation flow: an error log kept in an INI file, building form
 * entities, masking and unmasking values, padding numbers, time stamps and text searches. Call
 * getInstance before any error or message method, because every write goes to the static Wini it
 * stores. Each later call swaps that file for every holder of the single shared instance. addError
 * and addCodeError log through log4j, then append a numbered line key to the Errors or CodeErrors
 * section and save the file after each entry. The other helpers only transform the strings they
 * are given.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.util;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;

import java.text.Normalizer;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MaskFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;

public class Utils extends AbstractWebAction<WebContext> {
                
         private static Logger logger = Logger.getLogger( Utils.class );
         /**
          * Lazily created single instance that every getInstance call returns.
          */
         private static Utils instance = null;
         public static final String STATUS_ERROR = "-1"; 
         public static final String LIST_ERROR = "Errors";
         public static final String LIST_CODE_ERROR = "CodeErrors";
         public static final String LINE_ERROR = "line";
         public static final String FORMAT_CNPJ = "##.###.###/####-##";
         public static final String FORMAT_CPF = "###.###.###-##";
         public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
         public static final String REGEX_DATE = "\\d{1,2}/\\d{1,2}/\\d{4}";
         public static final int LENGTH_DATE = 10;
    	
    	/**
    	 * Target of every error and message write; it is replaced on each getInstance call, not
    	 * only the first.
    	 */
    	private static Wini iniFile;
    	
    	/**
    	 * Builds the instance only once, but rebinds iniFile on every call, so the most recent
    	 * caller's file receives all later errors.
    	 */
    	public static Utils getInstance( Wini wini) {
	    		if( instance == null ) {
	    			instance = new Utils( );
	    		}
	    		iniFile = wini;
	    		return instance;
    	}

    	/**
    	 * Any failure is recorded through addError, and the method returns null, so callers must
    	 * check the result before sending it.
    	 */
    	public UrlEncodedFormEntity getBuilder( List<NameValuePair> formParameters ) {
    		UrlEncodedFormEntity uefEntity = null;
    		try {
				uefEntity = new UrlEncodedFormEntity(formParameters);
			} catch (Exception e) {
				String message = "Erro ao tentar converter parâmetros a serem enviados na requisição. Detalhe erro:" + e.getMessage();
				addError( message );
			}
    		
    		return uefEntity;
    	}
    	
    	/**
    	 * Create section in file 
    	 * @param wini
    	 * @param section
    	 */
    	public void createSectionFile( Wini wini, String section) {
    		// Adds the section only when it is missing, so repeated calls never duplicate it. It
    		// does not save the file; addErrorFile's store call does that.
    		Profile.Section s = wini.get(section);
    		if(s == null){
    			s  = wini.add( section );
    		}
    	}
    	
    	public void addError( String message ) {    		
    		logger.error(message);
    		addErrorFile( LIST_ERROR ,LINE_ERROR,message);
    	}
    	
    	public void addCodeError( String code ) {    		
    		logger.error(code);
    		addErrorFile( LIST_CODE_ERROR ,LINE_ERROR,code);
    	}
    	
    	/**
    	 * Add Error in file on line (LINE_ERROR)
    	 * @param section
    	 * @param key
    	 * @param message
    	 */
    	private void addErrorFile( String section, String key, String message ) {
    		// Keys are numbered from key.1 upward, so entries never overwrite each other. If
    		// line.1 and line.2 exist, the loop checks line.2, finds line.3 missing and adds the
    		// message there.
    		Profile.Section s;
    		int index;
    		//Verifica se seção existe no arquivo
    		createSectionFile(iniFile, section);
    		s = iniFile.get( section );
    		if( s == null ) {
    			return;
    		}
    		// Newlines are stripped so that each message stays on one INI line.
    		message = message.replace("\n", "");
    		//Verifica se chave existe.
    		String get = iniFile.get( section,key+".1");
    		
    		//verifica se chave existe.
    		if( !StringUtils.isEmpty(get)) {
    			// Numbering continues from 2 because the check above already found key.1 filled.
    			index = 2;
    			while( true ) {
    	    		get = iniFile.get( section,key+"."+index );
    	    		
    	    		if( get == null ) {
    	    				key = key +"."+index;
    	    				s.add( key , message );
    	    				break;
    	    		}
    	    		index++;
    	    	}
    		} else {
    			s.add( key+".1", message );
    		}  		
    		
    		// The file is saved after every entry; a failed save is only printed, and the entry
    		// stays in memory.
    		try {
    			iniFile.store();
    		} catch (Exception e2) {
    			e2.printStackTrace();
    		}
    	}
    	
    	public void addMessage( String section, String tag, String message ) {
    		try {
    	    	// Adds the tag under the section, creating the section if needed, then saves. Any
    	    	// failure is only logged.
    	    	iniFile.add(section, tag, message);
    	        iniFile.store();//Save  
        	} catch ( Exception ex ) {
        		logger.error(ex.getMessage());
        	}
    	}
    	
    	/**
    	 * 
         * Change a value to accord with a specific mask
         * @param pattern mask with format new value
         * @param value Value in that change
         * @return Value changed
         */
        public String format( String pattern, Object value ) {
        
          if( value == null ) {
              return null;
          }
                                       
          try {
        	  MaskFormatter mask = new MaskFormatter( pattern );
              // The value holds only the placeholder characters, and the mask inserts the
              // literals. For example, 11 digits with FORMAT_CPF give the pattern ###.###.###-##
              // filled in.
              mask.setValueContainsLiteralCharacters( false );
              return mask.valueToString( value );
          } catch( ParseException pe ) {
              // A value that does not fit the mask is returned unchanged as its toString.
              return value.toString( );
          }
        } 
       
       
       /**
        * Return a substring in string original regex
        * @param string string original with many substring to match
        * @param regex regex with character representation
        * @param length length substring
        * @return
        */
       public String getValueInString( String string ,String regex, int length ) {
    	   // Slides a window of the given length across the string and returns the first window
    	   // that matches the regex entirely. A 14-character string with LENGTH_DATE 10 is tested
    	   // at offsets 0 to 4, which is five windows.
    	   int lengthString = length;
    	   length--;
    	   String value = "";
    	   try {
	    	   // The loop stops after offset string.length() - length. A string shorter than the
	    	   // window makes subSequence throw, and the catch returns "".
	    	   for( int j = 0; j != string.length()-length; j++) {	    		   
	    		 String stringToWalk = (String) string.subSequence( j, lengthString+j);	    		   
	    		 Pattern pattern = Pattern.compile( regex );
	    		 Matcher matcher = pattern.matcher(stringToWalk);
	    	           
	    		 if( matcher.matches() ) {
	    	        	value = stringToWalk;
	    	        	break;
	    		 }
	    	   }
    	   } catch ( Exception ex ) {
    		   return value;
    	   }
    	   return value;
       }
      
       
       /**
        * Function return date formatted standard.
        * @return
        */
       public String getStandardDate() {
    	   // Builds a timestamp of the form dd-MM-yy_HHhmmmsss from the current local time.
    	   Date date = new Date( );
       	
    	   int day = date.getDate();
    	   int month = date.getMonth()+1;
    	   // getYear counts years from 1900, so subtracting 100 gives a two-digit year from 2000
    	   // on. A getYear of 105 yields 5, which is padded to "05".
    	   int year = (date.getYear() - 100);
    	   int hours = date.getHours();
    	   int minutes = date.getMinutes();
    	   int seconds = date.getSeconds();
    	   String sDay = String.valueOf(day);
    	   String sMonth = String.valueOf(month);
    	   String sYear = String.valueOf(year);
    	   String sHours = String.valueOf(hours);
    	   String sMinutes = String.valueOf(minutes);
    	   String sSeconds = String.valueOf(seconds);

    	   if( day < 10 ) sDay = "0"+sDay;
    	   if( month < 10 ) sMonth = "0"+sMonth;
    	   if( year < 10 ) sYear = "0"+sYear;
    	   if( hours < 10 ) sHours = "0"+sHours;
    	   if( minutes < 10 ) sMinutes = "0"+sMinutes;
    	   if( seconds < 10 ) sSeconds = "0"+sSeconds;

    	   return sDay + "-" + sMonth + "-" + sYear + "_" + sHours + "h" + sMinutes + "m" + sSeconds + "s" ;
       }
       
       /**
        * Turns a decimal string with a comma into a zero-padded digit string with a fixed number
        * of implied decimals. For "1.234,5" with length 10 and decimal 2, one decimal is found,
        * the separators are dropped to give "12345", one zero is appended to give "123450", and
        * the left padding gives "0000123450".
        */
       public String formatValueToMdb( int length , int decimal , String value  ) {
    	   if( StringUtils.isEmpty( value)) return "";
    	   
    	   int quantityDecimal = 0;
  
    	   try {
	    	   // With no comma, the value is treated as already carrying all decimals, so only the
	    	   // left padding applies.
	    	   if( value.indexOf(",")==-1 ) throw new Exception();
	    	   
	    	   quantityDecimal = value.substring( value.indexOf(",") + 1, value.length() ).length();
    	   } catch( Exception ex ) {
    		   quantityDecimal= decimal;
    	   }
     	   value = value.replaceAll("\\.","");
    	   value = value.replaceAll("\\,","");

    	   for( ; quantityDecimal < decimal; quantityDecimal++ ) {
       		   value = value + "0";
    	   }
    	   // A value already longer than length is returned without being cut.
    	   for( ; value.length() < length; ) { 
    		   value = "0"+value;
    	   }

    	   return value;
       }
       
       /**
        * Strips dots, slashes and hyphens, turning a masked value such as a CNPJ or CPF back into
        * digits.
        */
       public String removeFormatting( String value ) {
    	   String result = "";
    	   try {
	    	   value = value.replaceAll("\\.","");
	    	   value = value.replaceAll("/","");
	    	   value = value.replaceAll("-","");
	    	   value = value.replaceAll("","");
	    	   value = value.replaceAll("","");
	    	   value = value.replaceAll("","");
	    	   value = value.replaceAll("","");
	    	   
	    	   result = value;
    	   } catch ( Exception ex ) {
    		   result = value;
    	   }
    	   
    	   return result;
       }
       
       
         @Override
         protected int doAction( WebContext navigationContext ) 
                         throws WebNavigationException {
        	
                 return 0;
         }

         /**
          * Returns out unchanged when it is already filled, so chained calls keep the first match.
          * Otherwise it behaves like the three-argument version.
          */
         public String getDateByPieceOfString(String value, String contains, String dataToReturn, String out) {
        	 if (!StringUtils.isEmpty(out)) {
        		 return out;
        	 }
        	 value = removeAccents(value.toUpperCase());
        	 contains = removeAccents(contains.toUpperCase());
        	 if (value.contains(contains)) {
        		 return dataToReturn;
        	 }
        	 return "";
         }
         
         public String getDateByPieceOfString(String value, String contains, String dataToReturn) {
        	 // The comparison ignores case and accents: "São" matches "SAO" because both sides
        	 // become upper-case ASCII first.
        	 value = removeAccents(value.toUpperCase());
        	 contains = removeAccents(contains.toUpperCase());
        	 if (value.contains(contains)) {
        		 return dataToReturn;
        	 }
        	 return "";
         }
         
         public String removeAccents(String str) {
        	 // NFD splits an accented letter into its base letter plus a combining mark, and the
        	 // mark is then removed as non-ASCII. Any other non-ASCII character is dropped as
        	 // well.
        	 return  Normalizer.normalize( str, Normalizer.Form.NFD ).replaceAll( "[^\\p{ASCII}]", "" );
         }
         
         /**
          * Returns the first run of consecutive digits: "abc123def45" gives "123". With no digits
          * the result is "", and a null message ends in the catch with "".
          */
         public String getPartInString(String message){
        	 boolean findPart = false;
        	 String part = "";
        	 try {
        		 char[] chars = message.toCharArray();
            	 if(chars != null){
        			for(int i = 0; i< chars.length; i++){
        				char letter = chars[i];
        				if(Character.isDigit(letter)){
        					findPart = true;
        					part = part + letter;
        				}else{
        					if(findPart){
        						return part;
        					}
        				}
        			}
            	 }
        	 } catch (Exception ex) {
        		return part;
        	 }
        	 return part;
         }
         
}

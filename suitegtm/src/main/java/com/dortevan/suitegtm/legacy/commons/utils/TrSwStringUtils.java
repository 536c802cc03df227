/*
 * Static helpers that substitute defaults for null, pad, filter, reverse and replace text, merge
 * and search vectors of strings, shift month or year periods written as MM/YYYY or YYYYMM, and
 * format durations. The methods hold no state and can be called in any order. Several reuse NVL to
 * turn null into a fallback, and getVectorStringTokenizer relies on isEmpty. Many methods return
 * their input unchanged on null or empty input, and several catch any exception and return null
 * instead of throwing.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import java.util.StringTokenizer;
import java.util.Vector;

public class TrSwStringUtils {
	
	/**
	 * Only null triggers the fallback, so an empty string is returned as it is.
	 */
	public static String NVL(String valorVerificado, String valorRetornado) {
	
		if(valorVerificado != null) {
			return valorVerificado;
		}
		
		return valorRetornado;
	}

	/**
	 * A non-null value goes through toString, so 42L gives "42".
	 */
	public static String NVL(Long valorLongVerificado, String valorRetornado) {
	
		if(valorLongVerificado != null) {
			return valorLongVerificado.toString();
		}
		
		return valorRetornado;
	}	

	/**
	 * The replacement is returned only on an exact match. A null variavel returns null even when
	 * valorComparar is also null.
	 */
	public static String iif(String variavel, String valorComparar, String retornoComparacaoVerdadeira){
		if (variavel == null)
			 return variavel;
		
		if (variavel.equals(valorComparar)) {
			return retornoComparacaoVerdadeira;
		}else{		
			return variavel;
		}
	}	
	
	
	/**
	 * Pads up to i_tamanho with c_caracter. 'D' appends on the right and any other c_local
	 * prepends, so ("7",'0','E',3) gives "007". Null or empty input yields i_tamanho fill
	 * characters, or "" when i_tamanho is zero or less.
	 */
	public static String PreencheString(String p_st_stringaserpreenchida, char c_caracter, char c_local, int i_tamanho){
		int i_total = 0, contador = 0; String preenchimento = null;
		
		if(p_st_stringaserpreenchida == null || 
				p_st_stringaserpreenchida.equals("") ) {
			preenchimento = new String();
			for (contador=0;contador <= i_tamanho-1;contador++){
				preenchimento += c_caracter;	
			} 
			
			return preenchimento;
		}
		
		if (p_st_stringaserpreenchida.length() >= i_tamanho) {
			// The substring spans the whole length, so input longer than i_tamanho is returned
			// whole rather than truncated.
			return p_st_stringaserpreenchida.substring(0, p_st_stringaserpreenchida.length());	
		}else{
			i_total = i_tamanho - p_st_stringaserpreenchida.length();
			preenchimento = new String();
			for (contador=0;contador <= i_total-1;contador++){
				preenchimento += c_caracter;	
			}
			if (c_local == 'D') {
				return (p_st_stringaserpreenchida + preenchimento);
			}else{
				return (preenchimento + p_st_stringaserpreenchida);
			}
		}
	}
	
	/**
	 * Appends into vetor itself, so the caller's vector is modified. A new vector is created only
	 * when vetor is null and vetorSomar has elements, which means null plus an empty vector
	 * returns null.
	 */
	public static Vector<Object> ConcatenaVetores(Vector<Object> vetor, Vector<Object> vetorSomar){
		try{
			
			int contador = 0;
			
			if(vetorSomar == null) {
				return vetor;
			}
			
			for (contador = 0;contador<=vetorSomar.size()-1;contador++) {
			  if (vetor == null) {
				vetor = new Vector<Object>();
			  }
			  vetor.addElement(vetorSomar.elementAt(contador));
			}
			return vetor;
		}catch(Exception e){
			return null;
		}
	}	

	/**
	 * Adds each element of vetorSomar not already in vetor, comparing as strings. Because vetor
	 * grows as it goes, repeats inside vetorSomar are also dropped. A non-String element raises
	 * ClassCastException, which is caught and turned into null.
	 */
	public static Vector<Object> ConcatenaVetoreSemRepeticao(Vector<Object> vetor, Vector<Object> vetorSomar){
		try{
			String temp = "";
			String aux= "";
			boolean jaCadastrado = false;
			int contador = 0;
			
			if(vetorSomar == null) {
				return vetor;
			}
			
			for (contador = 0;contador<=vetorSomar.size()-1;contador++) {
			  if (vetor == null) {
				vetor = new Vector<Object>();
			  }

			  jaCadastrado = false;
			  temp = (String)vetorSomar.elementAt(contador);
			  
			  for(int contadorDestino = 0;  contadorDestino <= vetor.size()-1; contadorDestino++){
				aux   = (String)vetor.elementAt(contadorDestino);
				
				// NVL here makes a null entry compare equal to "".
				temp = NVL(temp, "");
				aux = NVL(aux, "");
				if(temp.equals(aux)){
					jaCadastrado = true;
				}
			  }
			  if(!jaCadastrado){
				vetor.addElement(temp);
			  }
			}
			return vetor;
		}catch(Exception e){
			return null;
		}
		
	}
	
	/**
	 * p_st_Valor is treated as a set of characters to remove, not as a substring, so ("12.345-6",
	 * ".-") gives "123456".
	 */
	public static String StringSemDeterminadoValor(String p_st_String, String p_st_Valor){
		String st_StringDeRetorno = null;
		int i_Posicao = 0;
		if (p_st_String == null) {
			return p_st_String;
		}else if (p_st_String.equals("")) {
			return p_st_String;
		} else if (p_st_Valor == null) {
			return p_st_String;
		} else if (p_st_Valor.equals("")) {
			return p_st_String;
		} else {
			st_StringDeRetorno = new String();
			for (i_Posicao=0; i_Posicao <= p_st_String.length()-1; i_Posicao++){
				if (p_st_Valor.indexOf(p_st_String.charAt(i_Posicao)) < 0){
					st_StringDeRetorno += p_st_String.substring(i_Posicao, i_Posicao+1);
				}
			}
		}	
		return st_StringDeRetorno;
	}
	
	/**
	 * Keeps only characters that appear in p_st_Valor, so ("(11) 98-7", "0123456789") gives
	 * "11987".
	 */
	public static String StringSoComDeterminadoValor(String p_st_String, String p_st_Valor){
		
		try{
		
			int  i_contador = 0;
			String st_TempArmazenaDados = null;
			
			if (p_st_String == null) {
				return p_st_String;
			}else if (p_st_String.equals("")) {
				return p_st_String;
			} else if (p_st_Valor == null) {
				return p_st_String;
			} else if (p_st_Valor.equals("")) {
				return p_st_String;
			}
			else{
				st_TempArmazenaDados = new String();
				for (i_contador = 0; i_contador <= p_st_String.length()-1; i_contador++){
					if(p_st_Valor.indexOf(p_st_String.substring(i_contador, i_contador+1)) >= 0){
						st_TempArmazenaDados+= p_st_String.substring(i_contador, i_contador+1);
					}
				}
			}		
			return st_TempArmazenaDados;
		}catch(Exception e){
			return null;
		}
		
	}	

	/**
	 * Builds the result from the last char backwards, so "abc" gives "cba".
	 */
	public static String StringRevertida(String p_st_String){
		try{
		  
		  int  i_contador = 0;
		  String st_TempArmazenaDados = null;
		  
		  if (p_st_String == null) {
			return p_st_String;
		  }else if (p_st_String.equals("")) {
			return p_st_String;
		  }
		  else{
			st_TempArmazenaDados = new String();
			for (i_contador = p_st_String.length() - 1; i_contador >= 0; i_contador--){
			  st_TempArmazenaDados += p_st_String.substring(i_contador, i_contador+1);
			}
		  }		
		  return st_TempArmazenaDados;
		}catch(Exception e){
		  return null;
		}  
	}	

	/**
	 * A null value matches a null element. Elements are cast to String without a catch, and the
	 * scan continues past a match.
	 */
	public static boolean ValorEstaEmVetor(String p_st_Valor, Vector<Object> p_ve_Vetor){
		boolean b_ValorEmVetor = false;
		
		if(p_ve_Vetor == null)
			return b_ValorEmVetor;
		
		for (int i_ContadorVetor = 0; i_ContadorVetor <= p_ve_Vetor.size()-1; i_ContadorVetor++){
			String st_ParaComparar = (String)p_ve_Vetor.elementAt(i_ContadorVetor);
			
			if(p_st_Valor == null){
				if(st_ParaComparar == null){
					b_ValorEmVetor = true;
				}
			}else if(p_st_Valor.equals(st_ParaComparar)){
				b_ValorEmVetor = true;
			}
		}
		return b_ValorEmVetor;
	}
	
	/**
	 * Replaces every non-overlapping occurrence from left to right. A null search or replacement
	 * string counts as "", and an empty search string returns the input unchanged.
	 */
	public static String SubstituiStringEmString(String p_st_String, String p_st_StringProcurado, String p_st_StringSubstituto){
		p_st_StringProcurado = NVL(p_st_StringProcurado,"");
		p_st_StringSubstituto = NVL(p_st_StringSubstituto,"");		
	  
		String st_AuxTemp = null;
		String st_Aux = null;
		String st_Retorno = null;

		int i_Tamanho = p_st_StringProcurado.length();
		int i_Posicao = 0;
		
		if (p_st_String == null){
			return p_st_String;
		}else if(p_st_StringProcurado.equals(p_st_StringSubstituto)) {
			return p_st_String;
		}else if (i_Tamanho <= 0) {
		  	return p_st_String;
		}else if (p_st_String.indexOf(p_st_StringProcurado) <= -1){
			return p_st_String;
		}else{
			st_AuxTemp = p_st_String;
			st_Aux = "";
			st_Retorno	=	"";
			i_Posicao = st_AuxTemp.indexOf(p_st_StringProcurado);
	    
			// Example for ("a-b-c","-","+"): the match at 1 gives "a+" with "b-c" left, then
			// "a+b+" with "c" left, and the tail makes "a+b+c".
			while(i_Posicao >= 0){
				st_Aux = st_AuxTemp.substring(0, i_Posicao + i_Tamanho);
				// Scanning resumes after each match, so inserted replacement text is never
				// searched again. This lets "a" be replaced with "aa" without looping.
				st_AuxTemp = st_AuxTemp.substring(i_Posicao + i_Tamanho, st_AuxTemp.length()); 
				st_Retorno += st_Aux.substring(0, i_Posicao) + p_st_StringSubstituto;
				i_Posicao = st_AuxTemp.indexOf(p_st_StringProcurado);	
			}
			st_Retorno	+=	st_AuxTemp;
       }
       return st_Retorno;
	}
	

	/**
	 * Returns a status code: 0 for a null array, 1 for an empty one, 2 when the first element is
	 * null or "", and 3 when it has text. Only element 0 is examined.
	 */
	public static int isVazio(String[] p_st_Valor) throws Exception{
		int i_return = -1;
	
	    try{
			if (p_st_Valor == null){
				return 0;
			}else if (p_st_Valor.length <= 0){
				return 1;
			}else if (p_st_Valor[0] == null){
				return 2;
			}else if (!p_st_Valor[0].equals("")){
				return 3;
			}else{
				return 2;
			}   
	  }catch(Exception e){
	  	return i_return;
    }
	}

	/**
	 * Picks the format by looking for "/". "MM/YYYY" becomes "01/MM/YYYY", and "YYYYMM" becomes
	 * "YYYYMM01".
	 */
	public static String getPrimeiroDiaMesAtual(String p_st_periodo){
		
		if(p_st_periodo == null){
			return null;
		}
		
		if(p_st_periodo.indexOf("/") >= 0){
			p_st_periodo = "01/"+p_st_periodo;
		}else{
			p_st_periodo = p_st_periodo + "01";
		}
		
		return p_st_periodo;
	}
	

	/**
	 * Month 12 rolls over to month 1 of the next year, so input 12/Y gives 01/01/(Y+1), and YYYY05
	 * gives YYYY0601 in the compact form.
	 */
	public static String getPrimeiroDiaMesSeguinte(String p_st_periodo){
		String st_novo_periodo 	= "";
		int i_mes_corrente 		= 0;
		int i_mes_seguinte 		= 0;
		int i_ano 				= 0;
		
		try{
			// Null input throws a NullPointerException here, and a bad number makes parseInt
			// throw. Both are caught, and null is returned.
			if(p_st_periodo.indexOf("/") >= 0){
				StringTokenizer tok_periodo = new StringTokenizer(p_st_periodo,"/");
				i_mes_corrente 	= Integer.parseInt(tok_periodo.nextToken());
				i_ano 			= Integer.parseInt(tok_periodo.nextToken());
				
				if(i_mes_corrente == 12){
					i_mes_seguinte 	= 1;
					i_ano++;
				}else{
					i_mes_seguinte = i_mes_corrente + 1;
				}
				
				st_novo_periodo = "01/";
				
				// Single-digit months get a leading zero to keep two-digit output.
				if(i_mes_seguinte < 10){
					st_novo_periodo += "0"+Integer.toString(i_mes_seguinte)+"/"+Integer.toString(i_ano);	
				}else{
					st_novo_periodo += Integer.toString(i_mes_seguinte)+"/"+Integer.toString(i_ano);
				}
			}else{
				i_ano 			= Integer.parseInt(p_st_periodo.substring(0,4));
				i_mes_corrente 	= Integer.parseInt(p_st_periodo.substring(4,6));
				
				if(i_mes_corrente == 12){
					i_mes_seguinte 	= 1;
					i_ano++;
				}else{
					i_mes_seguinte = i_mes_corrente + 1;
				}
				
				st_novo_periodo = Integer.toString(i_ano);
				
				if(i_mes_seguinte < 10){
					st_novo_periodo += "0"+Integer.toString(i_mes_seguinte)+"01";	
				}else{
					st_novo_periodo += Integer.toString(i_mes_seguinte)+"01";
				}
			}
		}catch(Exception e){
			return null;
		}
		
		return st_novo_periodo;
	}
	

	/**
	 * Prefixes a year string with day and month, giving "01/01/YYYY".
	 */
	public static String getPrimeiroDiaAnoAtual(String p_st_periodo){
		
		if(p_st_periodo == null){
			return null;
		}
		
		p_st_periodo = "01/01/" + p_st_periodo;
		
		
		return p_st_periodo;
	}
	

	public static String getPrimeiroDiaAnoSeguinte(String p_st_periodo){
		
		if(p_st_periodo == null){
			return null;
		}
		
		// Non-numeric input throws NumberFormatException, which is not caught here.
		int i_ano_seguinte = Integer.parseInt(p_st_periodo);
		i_ano_seguinte++;
		
		p_st_periodo = "01/01/" + Integer.toString(i_ano_seguinte);
		
		
		return p_st_periodo;
	}
	
		
	/**
	 * Drops a zero fraction from the float's text form, so 5.0f gives "5" while 5.25f stays
	 * "5.25". Text in scientific notation (containing "E"), and text without ".", such as NaN, is
	 * returned untouched.
	 */
	public static String RetiraParteDecimalVazia(float p_l_num){
	
		String num = p_l_num+""; String decimal = null;
		
		try{
			
			if(num.indexOf(".") == -1 || num.indexOf("E") >= 0){
				return num;
			}
			
			decimal = num.substring(num.indexOf(".")+1);
			
			if(Long.parseLong(decimal) > 0){
				return num;
			}else{
				return num.substring(0,num.indexOf("."));
			}
			
		}catch(Exception e){
			return null;
		}
	}
	/**
	 * Whitespace-only text counts as empty.
	 */
	public static boolean isEmpty(String conteudo){
		boolean retorno = false;
		if(conteudo == null){
			retorno = true;
		}
		else if(conteudo.trim().equals("")){
			retorno = true;
		}
		return retorno;
	}
	
	/**
	 * Only null counts as empty for a Float; zero does not.
	 */
	public static boolean isEmpty(Float conteudo){
		boolean retorno = false;
		if(conteudo == null){
			retorno = true;
		}
		return retorno;
	}
	
	/**
	 * Each character of separador is a delimiter, with "," as the default. Empty tokens are
	 * skipped. Blank input gives an empty vector, never null.
	 */
	public static Vector<Object> getVectorStringTokenizer(String value, String separador){
		Vector<Object> retorno = new Vector<Object>();
		
		if(!isEmpty(value)){
			StringTokenizer tokenizerValue = new StringTokenizer(value, NVL(separador, ","));
		
			while(tokenizerValue.hasMoreElements()){
				retorno.add(tokenizerValue.nextToken());
			}
		}
		
		return retorno;
	}
	

	
	/**
	 * Truncates to whole seconds, and hours do not wrap at 24. For example, 90061000 ms is 90061
	 * s, which gives "25:01:01".
	 */
	public static String formataTempo(long milissegundos, boolean exibeSegundos){
		long totalSegundos = milissegundos / 1000;
		long horas = totalSegundos / 3600;
		long minutos = (totalSegundos % 3600) / 60;
		long segundos = totalSegundos % 60;
		
		if(exibeSegundos){
			return String.format("%02d:%02d:%02d", horas, minutos, segundos);
		}
		return String.format("%02d:%02d", horas, minutos);
	}
	
}

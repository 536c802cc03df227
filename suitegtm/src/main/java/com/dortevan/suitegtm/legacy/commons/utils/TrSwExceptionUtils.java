package com.dortevan.suitegtm.legacy.commons.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Classe responsavel do conjunto de metodos uteis para trabalhar com excecoes.
 */
public final class TrSwExceptionUtils {

	/**
	 * Construtor da classe.
	 */
	private TrSwExceptionUtils() {}

	public static String getStackTrace(Throwable throwable) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
		return stringWriter.getBuffer().toString();
	}
	
	/**
	 * Obtem o Throwable mais filho na lista de causas.
	 * 
	 * @param throwable a execao a ser analisada.
	 * 
	 * @return throwable se nao houver causas ou o filho caso contrario.
	 */
	public static Throwable getInnermostThrowable(Throwable throwable) {
		Throwable result = throwable;
		while(result.getCause() != null && !result.getCause().equals(throwable)) {
			result = result.getCause();
		}
		
		return result;
	}
	
	/**
	 * Obtem o Throwable da classe especifica desejada, analisando juntamente com
	 * a lista de causas da mesma execao.
	 * 
	 * @param exception     a execao a ser analisada.
	 * @param targetClass   a classe da causa a ser buscada.
	 * 
	 * @return a causa caso encontre ou nulo caso contrario.
	 */
	public static Throwable getCauseSpecificThrowable(Exception exception, Class<?> targetClass) {
		Throwable currentThrowable = exception;
		
		while (!currentThrowable.getClass().equals(targetClass)) {
			currentThrowable = currentThrowable.getCause();
			if (currentThrowable == null)
				return null;
		}
		
		return currentThrowable;
	}
	
	/**
     * Reflete uma descriçao formatada em colunas de todas as causas da mensagem desta excecao.
     *
     * @param throwable    a excecao a ser analizada.
     * @param level        nível atual para definir o nivel de separaçao da causa.
     *
     * @return descricao das causas.
     */
    public static String getCauseGroupOfMessage(Throwable throwable, int level) {
        String result = "";
 
        int nivelCausaLado = level > 0 ? level : 1;
       
        if(throwable.getCause() != null && !throwable.getCause().equals(throwable)) {
        	result = String.format("%" + nivelCausaLado + "s", " ") + "Causa[" + nivelCausaLado + "]: " + throwable.getCause().getMessage();
        	result += getCauseGroupOfMessage(throwable.getCause(), nivelCausaLado + 1);
        }          
       
        return result;
    }
    
  
	/** 
	 * Obtem a descriçao da mensagem ou a causa ou o toString do objeto
	 *
	 * @param exception    a excecao a ser analizada.
	 *
	 * @return descriçao simples da excecao
	 */
	public static String getSimpleDescription(Throwable exception) {
		String retorno = null;
		if (exception != null) 
		{
			retorno = exception.getMessage();
			if (retorno == null)
				retorno = exception.getLocalizedMessage();
			if (retorno == null) {
				String causa = getCauseGroupOfMessage(exception, 1);
				if (!causa.isEmpty())
					retorno = "Exceção sem descrição. Causas raiz [" + getCauseGroupOfMessage(exception, 1) +"]";
			}
			if (retorno == null)
				retorno = exception.toString();
		}
		return retorno;
	}
}

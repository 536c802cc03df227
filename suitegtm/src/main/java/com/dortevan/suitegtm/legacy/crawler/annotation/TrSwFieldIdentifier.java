package com.dortevan.suitegtm.legacy.crawler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tag para marcar atributos para serem considerados no log de identificação dos resultados.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface TrSwFieldIdentifier {

	/**
	 * Label do atributo que ira preceder a ocorrência da concatenação do log na exibição em console.
	 * @return String representando a label.
	 */
	String label() default "";
	
	/**
	 * Índice do atributo em relação a todos os campos para definir a ordem de exibição no log.
	 * @return Posição do campo para ordenação da exibição.
	 */
	int fieldOrder();
	
	/**
	 * Indica se o atributo através do seu método GET será exibido na concatenação do log em console.
	 * @return true para atributos que serão exibidos e false para ignorar o atributo na exibição.
	 */
	boolean showAttribute() default false;
	
	/**
	 * Indica ao iterador se o VALOR CONCATENADO na mesma linha do mesmo atributo deve possuir quebra de linha ao final.
	 * @return true para definir quebra de linha ao final do VALOR CONCATENADO do atributo.
	 */
	boolean hasBreakLine() default true;
	
	/**
	 * String para delimitar e distinguir os valores uma ocorrência de iteração da anotação da outra.
	 * @return String representando o separador de VALORES CONCATENADOS de mesmo ATRIBUTO.
	 */
	String valueSeparator() default " - ";
	
	/**
	 * String para delimitar e distinguir as diversas ocorrências dos valores de mesmo ATRIBUTO em iterações.
	 * @return String representando o separador de VALORES CONCATENADOS de mesmo ATRIBUTO.
	 */
	String attributeSeparator() default " : ";
}

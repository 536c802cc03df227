package com.dortevan.suitegtm.legacy.crawler.util;

import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class TrSwCrawlerObjectUtils {

	private TrSwCrawlerObjectUtils() {
		// construtor p/ uso exclusivo
	}

    /**
     * Verifica se dois objetos são diferentes
     * Diferente do método equals, este método não irá alterar o método equals de uma Classe
     * Valores BigDecimal são comparados por meio de compareTo
     *
     * @param objA
     * @param objB
     * @return
     */
    public static boolean isDifferent(final Object objA, final Object objB) {
        // Null-safe inequality: two nulls are equal, and exactly one null is different.
        boolean isDifferent;
        if (objA == null && objB == null) {
            isDifferent = false;
        } else {
            isDifferent = objA == null && objB != null;
            if (!isDifferent) {
                isDifferent = objA != null && objB == null;
            }
            if (!isDifferent) {
                // compareTo ignores scale, so 1.0 and 1.00 count as equal here, while equals would
                // call them different.
                if (objA instanceof BigDecimal && objB instanceof BigDecimal) {
                    isDifferent = ((BigDecimal) objA).compareTo((BigDecimal) objB) != 0;
                } else {
                    // objA is non-null here because both null checks above failed.
                    isDifferent = !objA.equals(objB);
                }
            }
        }
        return isDifferent;
    }

    /**
     * Cópia profunda p/ Array de objetos
     *
     * @param object
     * @return
     */
	public static Object[] cloneArray(final Object[] object) throws TrSwCrawlerSystemException {
		// The top level is copied first, so elements not handled below stay shared with the input.
		// A null array throws NullPointerException.
		final Object[] result = Arrays.copyOf(object, object.length); // Cópia rasa

		try {
			for (int i = 0; i < result.length; i++) {
				final Object obj = result[i];
				if (obj instanceof Object[]) {
					result[i] = cloneArray((Object[]) obj); // Cópia profunda
				} else if (obj instanceof Map) {
					// The map's class needs an accessible no-argument constructor, or the failure
					// is wrapped in TrSwCrawlerSystemException. Only one level is copied; keys and
					// values stay shared.
					final Map<?, ?> cloneMap = (Map<?, ?>) obj.getClass()
							.newInstance();

					cloneMap.putAll((Map) obj);
					result[i] = cloneMap;
				} else if (obj instanceof Collection) {
					final Collection<?> cloneCollection = (Collection<?>) obj.getClass()
							.newInstance();
					cloneCollection.addAll((Collection) obj);
					result[i] = cloneCollection;
				}
				// "Outras" estruturas Java não serão tratadas em nível profundo, isto é, serão armazenadas na variável
				// de retorno conforme a versão superficial
			}
		} catch (final InstantiationException iexcep) {

			throw new TrSwCrawlerSystemException("Falha ao instanciar classe!", iexcep);
		} catch (final IllegalAccessException iaexcep) {

			throw new TrSwCrawlerSystemException("Acesso ilegal!", iaexcep);
		}

		return result;
	}

    /**
     * Verifica se o Object está vazio, como por exemplo ("" ou coleções vazias)
     * Itens de Map e de Array também são verificados
     *
     * @param object
     * @return
     */
    public static boolean isEmpty(final Object object) {
        // Empty means null, "", an empty StringBuffer/StringBuilder, an empty collection or map,
        // or a zero-length array, primitive arrays included. " " is not empty, and any other
        // object is empty only when null.
        boolean empty;

        if (object instanceof String) {
            empty = StringUtils.isEmpty((String) object);
        } else if (object instanceof StringBuffer) {
            empty = ((StringBuffer) object).length() == 0;
        } else if (object instanceof StringBuilder) {
            empty = ((StringBuilder) object).length() == 0;
        } else if (object instanceof Collection && ((Collection) object).isEmpty()) {
            empty = true;
        } else if (object instanceof Map && ((Map) object).isEmpty()) {
        	// Uso da classe Map após uso do objeto Collection
            empty = true;
        } else if (object != null && object.getClass().isArray()) {
            empty = Array.getLength(object) == 0;
        } else {
            empty = object == null;
        }

        return empty;
    }

    /**
     * Caso o objeto analisado seja nulo (vazio), este atribuirá um valor default
     * Este método auxiliará na re-utilização de código p/ evitar NullPointerException
     *
     * @param obj
     * @param objDefault Valor padrão, caso o objeto analisado seja vazio
     * @return O próprio objeto, ou o valor padrão, de acordo com o caso
     */
	public static <T> T ifNull(final T obj, final T objDefault) {

		// isEmpty is used, so "" or an empty list is replaced by the default too, not only null.
		if (isEmpty(obj)) {
			return objDefault;
		}
		return obj;
	}

    /**
     * Verifica se dois objetos são iguais
     *
     * @param objA
     * @param objB
     * @return
     */
    public static boolean equals(final Object objA, final Object objB) {
        // Unlike isDifferent, BigDecimal goes through equals here, so 1.0 and 1.00 are not equal.
        return Objects.equals(objA, objB);
    }

    /**
     * Retorna uma lista para efetuar iteração
     * Se o objeto de entrada for nulo será retornada uma lista vazia para uso
     * 
     * @param list
     * @return
     */
	public static <T> List<T> listToIterate(final List<T> list) {
		
		// Regras para definir o uso da lista de retorno ou a nova lista criada
		final List<T> result;
		
		// Callers may iterate without a null check. A non-null list is returned as is, so changes
		// to it reach the caller's list.
		if (list == null) {
			result = new ArrayList<>(0);	// Cria uma nova lista vazia
		} else {
			result = list;	// Usa a lista original
		}
		
		return result;
	}
}

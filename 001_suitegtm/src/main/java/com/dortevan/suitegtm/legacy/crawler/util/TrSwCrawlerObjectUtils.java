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
    // Utility class
  }

  /**
   * Null-safe inequality: two nulls are equal, and exactly one null is different. BigDecimals
   * compare by value, so 1.0 and 1.00 are not different even though equals() would call them
   * unequal.
   */
  public static boolean isDifferent(Object objA, Object objB) {
    boolean isDifferent;
    if (objA == null && objB == null) {
      isDifferent = false;
    } else {
      isDifferent = (objA == null && objB != null);
      if (!isDifferent) {
        isDifferent = (objA != null && objB == null);
      }
      if (!isDifferent) {
        if (objA instanceof BigDecimal && objB instanceof BigDecimal) {
          isDifferent = (((BigDecimal) objA).compareTo((BigDecimal) objB) != 0);
        } else {
          // Both operands are non-null here, since every null combination was settled above.
          isDifferent = !objA.equals(objB);
        }
      }
    }
    return isDifferent;
  }

  /**
   * Faz o clone de array de objetos com os objetos Map e Collection.
   *
   * @param object
   * @return Duplica o objeto passado por parâmetro.
   * @throws TrSwCrawlerSystemException
   */
  public static Object[] cloneArray(Object[] object) throws TrSwCrawlerSystemException {
    // Top-level copy. Nested arrays are copied recursively, and Maps and Collections are refilled
    // into new instances of the same class. Any other element is shared with the source.
    final Object[] result = Arrays.copyOf(object, object.length);

    try {
      for (int i = 0; i < result.length; i++) {
        final Object obj = result[i];

        if (obj instanceof Object[]) {
          result[i] = cloneArray((Object[]) obj);
        } else if (obj instanceof Map<?, ?>) {
          // The element's runtime class needs an accessible no-arg constructor, and failures
          // surface as TrSwCrawlerSystemException.
          final Map<?, ?> cloneMap = (Map<?, ?>) obj.getClass().newInstance();
          cloneMap.putAll((Map) obj);
          result[i] = cloneMap;
        } else if (obj instanceof Collection) {
          final Collection<?> cloneCollection = (Collection<?>) obj.getClass().newInstance();
          cloneCollection.addAll((Collection) obj);
          result[i] = cloneCollection;
        }
      }

      return result;
    } catch (InstantiationException iexcep) {
      throw new TrSwCrawlerSystemException("Falha ao instanciar classe!");
    } catch (IllegalAccessException iaexcep) {
      throw new TrSwCrawlerSystemException("Acesso ilegal!");
    }
  }

  /**
   * Verifica se um objeto é nulo ou vazio.
   *
   * @param object Objeto a ser verificado.
   * @return Indica que o objeto existe e não é vazio; ou é nulo ou está em branco.
   */
  public static boolean isEmpty(Object object) {
    // Null counts as empty, but a whitespace-only String does not. Any type not listed below is
    // empty only when null.
    boolean empty;
    if (object instanceof String) {
      empty = StringUtils.isEmpty((String) object);
    } else if (object instanceof StringBuffer) {
      empty = ((StringBuffer) object).length() == 0;
    } else if (object instanceof StringBuilder) {
      empty = ((StringBuilder) object).length() == 0;
    } else if (object instanceof Collection<?> && ((Collection<?>) object).isEmpty()) {
      empty = true;
    } else if (object instanceof Map<?, ?> && ((Map<?, ?>) object).isEmpty()) {
      empty = true;
    } else if (object != null && object.getClass().isArray() && Array.getLength(object) == 0) {
      empty = true;
    } else {
      empty = (object == null);
    }
    return empty;
  }

  /**
   * If <code>obj</code> is <code>null</code> or empty, returns <code>objDefault</code>. Otherwise,
   * returns <code>obj</code>.
   *
   * @param <T> Generic type
   * @param obj A <code>T</code> object, or <code>null</code>.
   * @param objDefault A <code>T</code> object, or <code>null</code>.
   * @return If <code>obj</code> is <code>null</code> or empty, returns <code>objDefault</code>.
   *         Otherwise, returns <code>obj</code>.
   */
  public static <T> T ifNull(T obj, T objDefault) {
    // Empty strings, collections, maps and arrays are replaced as well, not only null.
    if (isEmpty(obj)) {
      return objDefault;
    } else {
      return obj;
    }
  }

  /**
   * Compares two objects for equality. It will not throw an exception if either of the objects are
   * <code>null</code>. Equality is determined by the objects' equals method.
   *
   * @param objA one object to compare for equality. May be <code>null</code>
   * @param objB another object to compare for equality. May be <code>null</code>
   */
  public static boolean equals(Object objA, Object objB) {
    return Objects.equals(objA, objB);
  }

  /**
   * Garante que uma lista, por menos que seja, pode ser iterada. Ou seja, caso a lista seja nula, ela será
   * instanciada como <i>Array List</i> de tamanho 0.
   *
   * @param list
   */
  public static <T> List<T> listToIterate(List<T> list) {
    List<T> result = list;

    // A non-null list comes back as the same instance, while null yields a fresh empty list on
    // each call.
    if (list == null) {
      result = new ArrayList<T>(0);
    }
    return result;
  }
}

package com.dortevan.suitegtm.legacy.crawler.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Permite serializar a partir dos principais propósitos passados a seguir:<br>
 *
 * 1) Converter o objeto Java para uma representação em String Json <br>
 *
 * 2) Converter uma String Json para sua representação Java
 *
 */

public class TrSwCrawlerSerializaJsonUtils {

  /**
   * Responsável por montar um objeto a partir de uma String em formato Json.
   *
   * @param classe
   * @param stringJson
   * @return Objeto completo a partir da String Json recebida como parâmetro.
   * @throws JsonParseException
   * @throws JsonMappingException
   * @throws IOException
   */

  public static Object jsonToObjeto(Class<?> classe, String stringJson) throws JsonParseException,
      JsonMappingException,
      IOException {
    ObjectMapper mapper = new ObjectMapper();
    // A JSON null for a primitive field leaves the Java default (0, false) instead of failing.
    mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
    return mapper.readValue(stringJson, classe);
  }

  /**
   * Responsável por montar um JSON baseado no objeto passado por parâmetro, omitindo valores nulos.
   * O charset recebido não é utilizado.
   *
   * @param objeto
   * @param charset
   * @return Uma String Json a partir de uma instância de Objeto.
   * @throws JsonParseException
   * @throws JsonMappingException
   * @throws IOException
   */

  public static String objetoToJson(Object objeto, Charset charset) throws JsonParseException,
      JsonMappingException, IOException {
    // The charset argument is ignored, and the result is a Java String. A new mapper is built on
    // every call.
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    // Null bean properties are omitted. Together with the previous setting, map entries with null
    // values are dropped as well.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    return mapper.writeValueAsString(objeto);
  }

}

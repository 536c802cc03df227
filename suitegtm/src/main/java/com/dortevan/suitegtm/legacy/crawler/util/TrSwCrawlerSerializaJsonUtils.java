package com.dortevan.suitegtm.legacy.crawler.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * Jackson helpers. Each call builds a fresh ObjectMapper, so no configuration carries over between
 * calls. Null input returns null instead of throwing.
 */
public class TrSwCrawlerSerializaJsonUtils {

    public static <T> List<T> jsonToArray(Class<T> classOnWhichArrayIsDefined, String stringJson)
            throws IOException, ClassNotFoundException {

        if (stringJson == null) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();

        // Builds the array class from its binary name so Jackson can bind a JSON array. For
        // example, Foo becomes "[Lcom.x.Foo;". Element types must be non-array reference types.
        Class<T[]> arrayClass = (Class<T[]>) Class.forName("[L" + classOnWhichArrayIsDefined.getName() + ";");
        T[] objects = mapper.readValue(stringJson, arrayClass);

        // The returned list is fixed-size and backed by the array.
        return Arrays.asList(objects);
    }

    /**
     * This overload still fails on unknown properties. A JSON null for a primitive field leaves
     * the field's default value instead of failing.
     */
    public static Object jsonToObjeto(Class<?> classe, String stringJson)
            throws JsonParseException, JsonMappingException, IOException {
        if (stringJson == null) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();
        /*
         * Configura para que o deserializador ignore propriedades NULL em os tipos primitivos
         */
        mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);

        return mapper.readValue(stringJson, classe);
    }

    /**
     * Desserializa um Json em um Objeto
     *
     * @param classe                 Classe do objeto gerado
     * @param stringJson             Json para desserialização
     * @param acceptUnknowProperties Propriedades desconhecidas serão aceitas?
     * @return Objeto desserializado
     * @throws IOException
     */
    public static Object jsonToObjeto(Class<?> classe, String stringJson, boolean acceptUnknowProperties) throws IOException {

        Object result = null;
        // When acceptUnknowProperties is false, this delegates to the two-argument overload, which
        // rejects unknown properties.
        if (acceptUnknowProperties) {

            if (stringJson == null) {
                return null;
            }

            ObjectMapper mapper = new ObjectMapper();

            /*
             * Configura para que o deserializador ignore propriedades NULL em os tipos primitivos
             */
            mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);

            /*
             * Configura o conversor p/ "ignorar" campos desconhecidos
             */
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            result = mapper.readValue(stringJson, classe);

        } else {
            result = jsonToObjeto(classe, stringJson);
        }

        return result;
    }

    /**
     * Fields with null values and map entries with null values are left out of the output. The
     * charset argument is never used; the result is a Java String.
     */
    public static String objetoToJson(Object objeto, Charset charset)
            throws JsonParseException, JsonMappingException, IOException {
        if (objeto == null) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();

        /*
         * Negligenciará a propriedade Map caso tenha algum valor do tipo Null
         */
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        /*
         * Nunca inclui campos que possuem valores Null
         */
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        /*
         * O charset não tem influência na serialização
         */

        return mapper.writeValueAsString(objeto);
    }    
}

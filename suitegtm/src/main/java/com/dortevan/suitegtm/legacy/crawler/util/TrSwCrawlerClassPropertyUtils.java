package com.dortevan.suitegtm.legacy.crawler.util;

import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.BeansException;

/**
 * Static reflection helpers. The private constructor keeps the class from being instantiated.
 */
public class TrSwCrawlerClassPropertyUtils {

    private TrSwCrawlerClassPropertyUtils() {
    }

    /**
     * Simple getter over a Bean
     *
     * @param instance
     * @param propertyName
     * @return
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public static Object getProperty(final Object instance, final String propertyName) throws
            IllegalAccessException,
            InvocationTargetException,
            NoSuchMethodException {
        Object objectValue = null;
        // A null instance yields null instead of throwing. PropertyUtils also accepts nested and
        // indexed names such as "a.b" or "list[0]".
        if (instance != null) {
            objectValue = PropertyUtils.getProperty(instance, propertyName);    // Obtém valor
        }
        return objectValue;
    }

    /**
     * Simple getter over a Field
     *
     * @param instance
     * @param field
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public static Object getProperty(final Object instance, final Field field) throws
            IllegalArgumentException,
            IllegalAccessException {
        Object objectValue = null;
        if (instance != null && field != null) {
            // Private fields need this or field.get throws IllegalAccessException. The Field
            // object stays accessible afterwards.
            if (!field.isAccessible()) {
                field.setAccessible(true);  // Muda o escopo para utiliza-lo
            }
            objectValue = field.get(instance);  // Captura o valor
        }
        return objectValue;
    }

    /**
     * Simple setter over a Bean
     *
     * @param bean
     * @param name
     * @param value
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static void setProperty(final Object bean, final String name, final Object value) throws
            IllegalAccessException,
            InvocationTargetException {
        // Unlike the Field overload, BeanUtils converts the value to the property's type, so "12"
        // can be set on an int property.
        BeanUtils.setProperty(bean, name, value);
    }

    /**
     * Simple setter over a field
     *
     * @param instance
     * @param field
     * @param value
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static void setProperty(final Object instance, final Field field, final Object value) throws
            IllegalAccessException,
            InvocationTargetException {

        // The field must not be null. There is no guard here, unlike the getter overload.
        if (!field.isAccessible()) {
            field.setAccessible(true);  // Muda o escopo para utiliza-lo
        }
        field.set(instance, value); // Atribui o valor
    }

    /**
     *
     * @param bean
     * @return
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public static Map<String, ?> describe(final Object bean) throws
            IllegalAccessException,
            InvocationTargetException,
            NoSuchMethodException {
        // BeanUtils.describe converts every readable property value to a String, keyed by property
        // name.
        return BeanUtils.describe(bean);
    }

    /**
     * Verifica se um objeto possui uma Anotation
     *
     * @param instance
     * @param annotationClass
     * @return
     */
    public static boolean hasAnnotation(final Object instance, final Class<? extends Annotation> annotationClass) {
        boolean result = false;
        if (instance != null) {
            // Only the runtime class is inspected, so a proxy reports its own class's annotations,
            // not the target's.
            result = instance.getClass().getAnnotation(annotationClass) != null;
        }
        return result;
    }

    /**
     * Captura todos os atributos existentes em um objeto que possuem uma Annotation informada
     *
     * @param instance
     * @param annotationClass
     * @return Lista com todos os atributos que estejam anotados com a Annotation especificada
     */
    public static List<Field> fieldWithAnnotation(final Object instance, final Class<? extends Annotation> annotationClass) {
        List<Field> listOfFields = new ArrayList<>();

        // The instance is tested with isEmpty, so an empty string or empty collection also yields
        // an empty list, not just null.
        if (!TrSwCrawlerObjectUtils.isEmpty(instance)) {
            Class<?> clazz = null;

            // A Spring AOP proxy does not declare the target's fields, so the target class is
            // used. If the target cannot be obtained, the proxy class is used instead.
            if (instance instanceof Advised) {  // Significa que o objeto é um Proxy
                try {
                    clazz = ((Advised) instance).getTargetSource().getTarget().getClass();
                } catch (Exception e) {
                    // Em caso de falha, usa a própria classe do proxy
                    clazz = instance.getClass();
                }
            } else {
                clazz = instance.getClass();
            }

           listOfFields = fieldWithAnnotation(clazz, annotationClass);
        }

        return listOfFields;
    }

    /**
     * Captura todos os atributos existentes em um objeto que possuem uma Annotation informada
     *
     * @param cls Classe do objeto
     * @param annotationClass Anotação utilizada para a busca
     * @return Lista com todos os atributos que estejam anotados com a Annotation especificada
     */
    public static List<Field> fieldWithAnnotation(final Class<?> cls, final Class<? extends Annotation> annotationClass) {
        List<Field> result = new ArrayList<>();

        if (!TrSwCrawlerObjectUtils.isEmpty(cls)) {
            // getDeclaredFields includes private fields but not inherited ones, and its order is
            // not guaranteed.
            for (Field field : cls.getDeclaredFields()) {
                if (field.getAnnotation(annotationClass) != null) {
                    result.add(field);
                }
            }
        }

      return result;
    }

    /**
     * Cria um novo objeto do tipo informado na entrada e copia as propriedades comuns do objeto origem p/ ele
     *
     * @param <T> Tipo do componente que será instanciado para servir de alvo para cópia
     * @param source
     * @param target
     * @param classToObtainProps      
     * @param ignoredProperties Lista com o nome dos atributos que não devem ser copiados
     * @return Um objeto do tipo informado com as propriedades copiadas
     * @throws TrSwCrawlerSystemException
     */
    public static <T> T copyProperties(final Object source, final Class<T> target, final Class<?> classToObtainProps, final List<String> ignoredProperties) throws TrSwCrawlerSystemException {
        // A null target class returns null. A null or empty source returns a fresh default
        // instance. The target needs an accessible no-argument constructor.
        T result = null;
        if (!TrSwCrawlerObjectUtils.isEmpty(target)) {
            try {
                result = target.newInstance();

                if (!TrSwCrawlerObjectUtils.isEmpty(source)) {
                    String[] ignoredPropsArray = null;
                    
                    // An empty list is treated like null, meaning nothing is ignored.
                    if (!TrSwCrawlerObjectUtils.isEmpty(ignoredProperties)) {
                        ignoredPropsArray = new String[ignoredProperties.size()];
                        ignoredProperties.toArray(ignoredPropsArray);
                    }
                    // Spring copies only properties readable on the source and writable on the
                    // target with assignable types. The copy is shallow: referenced objects are
                    // shared.
                    org.springframework.beans.BeanUtils.copyProperties(source, result, ignoredPropsArray);
                }
            } catch (BeansException | InstantiationException | IllegalAccessException | UnsupportedOperationException e) {
                throw new TrSwCrawlerSystemException(e);
            }
        }
        return result;
    }

    /**
     * Obtem o tipo base de uma propriedade
     * Este método está preparado para realizar o processamento de propriedades aninhadas, aceitando a seguinte nomenclatura:
     * property1.property2. ... .propertyN
     *
     * @param instance
     * @param propertyName
     * @return
     * @throws TrSwCrawlerSystemException
     */
    public static Class<?> getPropertyType(final Object instance, final String propertyName) throws TrSwCrawlerSystemException {
    	
        Class<?> propertyType = null;
        // A null instance returns null. The checked reflection failures are rethrown wrapped in
        // TrSwCrawlerSystemException.
        if (instance != null) {
            try {
                propertyType = PropertyUtils.getPropertyType(instance, propertyName);
                
            } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            	throw new TrSwCrawlerSystemException(e);
            } 
        }
        return propertyType;
    }

    /**
     *
     * @param type
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public static Object createInstanceFromType(final Type type) throws InstantiationException, IllegalAccessException {
        // The type must be a Class. A ParameterizedType such as List<String> throws
        // ClassCastException.
        return Class.class.cast(type).newInstance();
    }

    /**
     * Invoca um método informado em um objeto
     *
     * @param method       Nome do método que deverá ser invocado
     * @param objectValue  Valor que será repassado como parâmetro (valor a ser definido)
     * @param objectCaller Objeto que possui o método que será invocado (converter)
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public static void invokeMethod(final String method, final Object objectValue, final Object objectCaller) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The lookup uses the runtime class of objectValue. A null value throws
        // NullPointerException, and setX(Object) is not found for a String value. Use the overload
        // taking the class in those cases.
        invokeMethod(method, objectValue, objectValue.getClass(), objectCaller);
    }

    /**
     * Invoca um método informado em um objeto
     *
     * @param method           Nome do método que deverá ser invocado
     * @param objectValue      Valor que será repassado como parâmetro (valor a ser definido)
     * @param objectValueClass Classe referente a entrada (método método upperBoundDate(Date objectValue))
     * @param objectCaller     Objeto que possui o método que será invocado (converter)
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public static void invokeMethod(final String method, final Object objectValue, final Class<?> objectValueClass, final Object objectCaller) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // getMethod finds only public methods, inherited ones included, and needs an exact
        // parameter type match.
        Method setMethod = objectCaller.getClass().getMethod(method, objectValueClass);
        setMethod.invoke(objectCaller, objectValue);   // Invoca o método
    }

    /**
     * Obtém os tipos genéricos do retorno do método informado
     *
     * @param obj        Objeto que possui o método
     * @param methodName Nome do método
     * @return Tipos genéricos do retorno do método
     * @throws Exception
     */
    public static Type[] getGenericTypeMethodReturn(Object obj, final String methodName, Class<?>... parameterTypes) throws Exception {

        // The target is unwrapped so the method and its generic return type are read from the
        // target's class, not the proxy's.
        if (obj instanceof Advised) {
            obj = ((Advised) obj).getTargetSource().getTarget();    // Se a classe é um proxy (Cglib)
        }

        Method method = obj.getClass().getMethod(methodName, parameterTypes);   // Obtém o método conforme os parâmetros passados
        // This throws ClassCastException when the return type is not parameterized, e.g. String or
        // a raw List. For Map<String, Integer> the result is [String, Integer].
        ParameterizedType type = (ParameterizedType) method.getGenericReturnType();

        // A linha abaixo primeiro pega o método, verifica o tipo de retorno, depois pega os atributos genéricos e define seu tipo
        return type.getActualTypeArguments();   // Porém indiferente do método, pegará sempre atributos genéricos do retorno do método
    }

    /**
     * Verifica se um atributo possui uma anotação específica
     *
     * @param clazz      Classe base para avaliação
     * @param fieldName  Nome do atributo
     * @param annotation Annotation buscada, por exemplo, @NotNull
     * @return true se o atributo possuir a anotação informada
     */
    public static boolean fieldHasAnnotation(Class<?> clazz, String fieldName, Class<? extends Annotation> annotation) {
        boolean result = false;

        // Only fields declared directly on clazz are checked. Inherited fields always give false.
        final Field[] classFields = clazz.getDeclaredFields();
        for (Field field : classFields) {
            if (field.getName().equals(fieldName) && field.isAnnotationPresent(annotation)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Solução para cópia profunda de objetos via serialização
     * 
     * @param instance
     * @return
     */
    public static Object deepClone(Serializable instance) {

        // Every object reachable from instance must be Serializable, or SerializationUtils throws
        // SerializationException.
        return SerializationUtils.clone(instance);
    }

    /**
     * Captura todos os atributos de uma classe mais os advindos de sua hierarquia
     * 
     * @param cls Classe a ser investigada
     * @return Array com todos os atributos da classe e sua hierarquia
     */
    public static Field[] getAllFields(Class<?> cls) {

    	// Includes fields of every access level from the class and all its superclasses.
    	return FieldUtils.getAllFields(cls);
    }
    
    /**
     * Captura um atributo específico de uma classe
     * 
     * @param cls Classe que pocssui o campo
     * @param fieldName Nome do atributo
     * @return Atributo quando encontrado
     */
    public static Field getField(Class<?> cls, String fieldName) {

    	// forceAccess makes private and inherited fields reachable and accessible. Returns null
    	// when no field has that name.
    	return FieldUtils.getField(cls, fieldName, true);
    }
}

/*
 * Runtime, type-level marker that tells TrSwCommonsWebResponseBody how to build a structured
 * response: JSON and XML are deserialized from the text, and any other value keeps the given
 * instance.
 */
package com.dortevan.suitegtm.legacy.crawler.response;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME) 
public @interface TrSwCommonsWebResponseStructureTypeAnnotation {
	
    public enum Type {
    	
    	NONE, 
    	XML, 
    	JSON, 
    	HTML,
 		TEXT   	
    }
	
	Type type() default Type.NONE;
	
}

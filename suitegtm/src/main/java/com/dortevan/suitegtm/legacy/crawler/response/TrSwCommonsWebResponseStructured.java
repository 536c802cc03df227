/*
 * Base class for typed response objects, with a reflective renderer that turns an instance into a
 * readable text report. Fields that carry TrSwFieldIdentifier are printed in fieldOrder. Plain
 * values print as label plus bean property, collections print element by element, and nested
 * structured objects are rendered by recursing into their own renderer. Labels and line rules come
 * from TrSwCrawlerFieldsUtils.
 */
package com.dortevan.suitegtm.legacy.crawler.response;

import com.dortevan.suitegtm.legacy.crawler.annotation.TrSwFieldIdentifier;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerFieldsUtils;

import java.lang.reflect.Field;
import java.util.Collection;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class TrSwCommonsWebResponseStructured {
	
	private static Logger logger = LogManager.getLogger(TrSwCommonsWebResponseStructured.class);
	
	/**
	 * Subclasses must supply toString, because the renderer appends it for nested child objects.
	 */
	@Override
	public abstract String toString();
	
	@SuppressWarnings("unchecked")
	public String getDetailedMessage(Object object, int level){
		
		TrSwCrawlerFieldsUtils fieldUtils = new TrSwCrawlerFieldsUtils();
		// Only fields declared on the runtime class itself are scanned, so annotated fields
		// inherited from a superclass are not printed.
		Field[] fields = fieldUtils.getAnnotatedFields(this.getClass().getDeclaredFields(), TrSwFieldIdentifier.class);	
		
		int quantityFields = fields.length;
		
		Field [] fieldWithAnnotation = new Field[quantityFields];
		
		StringBuffer detailMessage = new StringBuffer();
		
		for(Field field: fields) {
			 TrSwFieldIdentifier annotation = field.getAnnotation(TrSwFieldIdentifier.class);
		     // fieldOrder is one-based and must run 1..n with no gaps or repeats: orders 1, 2, 3
		     // fill slots 0, 1, 2, and an order above n throws ArrayIndexOutOfBoundsException.
		     int i = annotation.fieldOrder();
		     fieldWithAnnotation[i-1] = field;
		}
		
		String levelIdent = "";
		
		for(Field field: fieldWithAnnotation) {
			
			String fieldName = field.getName(); 
			String fieldLabel = "";
			
			field.setAccessible(true);
			Object childObject;
			
			try {
				// Values are read from the argument while the field list comes from this
				// instance's class, and the recursive calls below pass the same instance for both.
				childObject = field.get(object);
				
				// A field counts as nested only when its type's direct superclass is this class; a
				// subclass two levels down goes to the plain-value branch and is printed through
				// BeanUtils.
				if (field.getType().getSuperclass()==TrSwCommonsWebResponseStructured.class || childObject instanceof java.util.Collection) {
					
				}else {
					fieldLabel = fieldUtils.getLabelField(field, fieldName);
					// Runs before isBreakLine on the same helper instance, whose state that check
					// can read.
					fieldUtils.getLineRules(field);
					
					if(!fieldUtils.isBreakLine()) {
						detailMessage.append(levelIdent);
					}
					
					detailMessage.append(fieldLabel+BeanUtils.getProperty(object, fieldName));
					detailMessage.append(fieldUtils.getLineRules(field));
					
					// Cleared so that the nested-object handling below skips a field that was
					// already printed, and any reflection or property error also clears it so the
					// field is skipped.
					childObject = null;
				}
			
			}catch(Exception e) {
				childObject = null;
			}
			
			if(childObject!=null) {
				
				if(childObject instanceof java.util.Collection) {
					
					Collection<Object> childArray = (Collection<Object>) childObject;
					for(Object childValue : childArray) {
						
						fieldLabel = fieldUtils.getLabelField(field, fieldName);
						
						detailMessage.append(fieldLabel);
						detailMessage.append(childValue);
						detailMessage.append(fieldUtils.getLineRules(field));
					}
					
				}else {
					
					Field[] childFields = childObject.getClass().getDeclaredFields();
					
					try {
						//IMPRIME OS DOCUMENTOS
						for(Field childField : childFields) {
							
							String childFieldName = childField.getName(); 
							
							childField.setAccessible(true);
							// A nested object's fields are scanned without the annotation filter,
							// and only its collection and structured fields add text here.
							Object childInstance = childField.get(childObject);
							
							if (childInstance instanceof java.util.Collection) {
								
								Collection<Object> childCollection = (Collection<Object>) childInstance;
								
								fieldLabel = fieldUtils.getLabelField(childField, childFieldName);
								
								detailMessage.append(fieldLabel);
								
								for(Object lista : childCollection) {
									
									if (lista instanceof TrSwCommonsWebResponseStructured) {
										
										//Ultrapassar instancia - Real get de acordo com a instância!
										TrSwCommonsWebResponseStructured realResponse = (TrSwCommonsWebResponseStructured) lista;
										// Recurses one level deeper with the element as both
										// receiver and argument.
										String temp = realResponse.getDetailedMessage(lista, level+1);
										
										detailMessage.append(temp);
										
									}else {
										
										detailMessage.append(lista);
										detailMessage.append(fieldUtils.getLineRules(field));
								   }
								}
							} else if (childInstance instanceof TrSwCommonsWebResponseStructured) {
								
								//Ultrapassar instancia - Real get de acordo com a instância!
								TrSwCommonsWebResponseStructured realResponse = (TrSwCommonsWebResponseStructured) childInstance;								
								String temp = realResponse.getDetailedMessage(childInstance, level+1);
								detailMessage.append(temp);
								
							}
						}
						
					} catch (Exception e1) {
						// An error stops the scan of the remaining child fields, but the child's
						// own toString is still appended below.
						logger.error(e1.getMessage(), e1);
					}
					
					if(!"".equals(childObject.toString()) && childObject.toString()!=null) {
						detailMessage.append(childObject.toString());
						detailMessage.append(fieldUtils.getLineRules(field));
					}
				}
			}
		
		}
		
		return detailMessage.toString();
		
	}
	
	
	public String getDetailedMessage(Object object){
		
		return getDetailedMessage(object, 0);
		
	}
	
}

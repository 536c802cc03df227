package com.dortevan.suitegtm.legacy.crawler.util;

import com.dortevan.suitegtm.legacy.crawler.annotation.TrSwFieldIdentifier;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

/**
 * The break-line flag holds the result of the last getLineRules call. Read it right after that
 * call and do not share one instance across threads.
 */
public class TrSwCrawlerFieldsUtils {

    private boolean isBreakLine;

    public boolean isBreakLine() {
        return isBreakLine;
    }

    public void setBreakLine(boolean isBreakLine) {
        this.isBreakLine = isBreakLine;
    }

    public TrSwCrawlerFieldsUtils() {
        setBreakLine(false);
    }

    /**
     *
     * @param fields Array contendo atributos
     * @param annotationClass Anotação que se deseja pesquisar
     * @return Array contendo atributos de um ou mais tipos
     */
    public Field[] getAnnotatedFields(Field[] fields, Class annotationClass) {
        List<Field> listFields = new LinkedList<Field>();

        for (Field field : fields) {
            // Keeps the input order of the matching fields.
            if (field.isAnnotationPresent(annotationClass)) {
                listFields.add(field);
            }
        }

        return listFields.toArray(new Field[listFields.size()]);
    }

    /**
     *
     * @param field Attribute
     * @param attributeName Attribute Name
     * @return Field label with its separator, or empty when there is none
     */
    public String getLabelField(Field field, String attributeName) {
        // Without TrSwFieldIdentifier the result is the empty string and no separator is added.
        String fieldLabel = "";
        boolean hasAnnotationDeclared = false;

        if (field.isAnnotationPresent(TrSwFieldIdentifier.class)) { // Se anotation existe
            hasAnnotationDeclared = true;
        }

        // showAttribute overrides label. Example: label "Nome", showAttribute true, attributeName
        // "name", attributeSeparator ":" gives "name:".
        if (hasAnnotationDeclared) {

            // Se for diferente de vazio (Null Object)
            if (!"".equals(
                field.getAnnotation(TrSwFieldIdentifier.class)
                    .label()
            )) {
                // Atribuir label da anotation
                fieldLabel = field.getAnnotation(TrSwFieldIdentifier.class).label();
            }

            // Se igual a true
            if (field.getAnnotation(TrSwFieldIdentifier.class).showAttribute()) {
                // Mostrar atributo
                fieldLabel = attributeName;
            }

            // The separator is only appended when some label was chosen. An empty label with
            // showAttribute false stays "".
            if (!"".equals(fieldLabel)) {
                // Se for diferente de vazio (Null Object)
                // Atribuir separador da anotation (attributeSeparator)
                fieldLabel = fieldLabel + field.getAnnotation(TrSwFieldIdentifier.class).attributeSeparator();
            }

        }
        return fieldLabel;
    }

    /**
     * The field must carry TrSwFieldIdentifier, or getAnnotation returns null and this throws
     * NullPointerException. This call also updates isBreakLine.
     */
    public String getLineRules(Field field) {
        String fieldLineRules = "";

        // Se houver quebra de linha
        // Usar o separador de linha do sistema
        // Caso contrário
        // Usar o separador de valores da anotation
        if (field.getAnnotation(TrSwFieldIdentifier.class).hasBreakLine()) {
            // This is the platform separator, e.g. "\n" on Unix and "\r\n" on Windows.
            fieldLineRules = System.getProperty("line.separator");
            setBreakLine(true);
        } else {
            fieldLineRules = field.getAnnotation(TrSwFieldIdentifier.class).valueSeparator();
            setBreakLine(false);
        }

        return fieldLineRules;

    }
}

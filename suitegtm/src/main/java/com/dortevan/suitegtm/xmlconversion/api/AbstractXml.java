package com.dortevan.suitegtm.xmlconversion.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.XML;

/**
 * Base para conversão de cada tipo de XML a ser tratado no objeto
 * especializado correspondente.
 * 
 */

public class AbstractXml<T> {

	/**
	 * Endereço absoluto do arquivo a ser carregado
	 */
	private String pathToXml;

	public AbstractXml(String pathToXml) {
		this.pathToXml = pathToXml;
	}

	/**
	 * Acessa o arquivo, lê o conteúdo XML e tenta convertê-lo para o objeto
	 * especializado contendo as mesmas tag´s e valores
	 * 
	 * @throws Exception
	 */
	private Object xmlToObject() throws Exception {
		// A null or empty path is refused before any file is opened.
		if (StringUtils.isEmpty(this.pathToXml)) {
			throw new Exception("Arquivo inválido ou não foi especificado.");
		}

		FileInputStream inputStream = new FileInputStream(new File(pathToXml));

		StringBuilder builder = new StringBuilder();
		int ptr = 0;
		while ((ptr = inputStream.read()) != -1) {
			builder.append((char) ptr);
		}
		inputStream.close();

		String xml = builder.toString();
		// Tag names become JSON keys, so subclass fields must carry the same names as the tags
		// they are filled from.
		final JSONObject xmlJSONObj = XML.toJSONObject(xml);
		if (xmlJSONObj == null) {
			throw new Exception("Erro ao tentar converter arquivo xml para json");
		}
		String json = xmlJSONObj.toString();
		System.out.println(json);

		Gson gson = new GsonBuilder().registerTypeAdapterFactory(new ArrayAdapterFactory()).create();
		Object object = null;
		try {
			// The runtime class is the target, so each subclass is filled as itself; the result is
			// a new instance, and this object's fields are left as they were.
			Class<?> clazz = this.getClass();
			object = gson.fromJson(json, clazz);
		} catch (Exception e) {
			// Only the message of the Gson failure is carried into the new exception.
			throw new Exception("Erro ao tentar converter xml para objeto: " + e.getMessage());
		}

		return object;
	}

	/**
	 * Retorna a instancia desse objeto populado com as mesmas tag´s e respectivos
	 * valores
	 * 
	 * @throws Exception
	 */
	public Object getObject() throws Exception {
		return this.xmlToObject();
	}

}

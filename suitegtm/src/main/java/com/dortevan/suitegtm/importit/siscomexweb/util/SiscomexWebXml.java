/*
 * Builds DOM XML documents and writes them to a file or a string. A static map keeps one builder
 * per reference key, so separate calls with the same file path or name share a document.
 * generateNullTags decides whether elements with an empty name or value are still created; when it
 * is false, put returns null for them. Typical use is put(String) for the root, then put(key,
 * value) or put(parent, name) for children, addValueToElement to attach them, and finally store or
 * storeToString.
 */
package com.dortevan.suitegtm.importit.siscomexweb.util;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SiscomexWebXml {
	/**
	 * Keyed by the reference string, which is a file's absolute path in the File overloads; a
	 * plain static HashMap shared by all callers.
	 */
	private static HashMap<String, SiscomexWebXml> instance = new HashMap<String, SiscomexWebXml>();
	private Document doc;
	private boolean generateNullTags;

	public static SiscomexWebXml getInstance(boolean generateNullTags, File instanceReference) {
		return getInstance(generateNullTags, instanceReference.getAbsolutePath(), false);
	}
	
	public static SiscomexWebXml getInstance(boolean generateNullTags, File instanceReference, boolean forceCreate) {
		return getInstance(generateNullTags, instanceReference.getAbsolutePath(), forceCreate);
	}

	/**
	 * An existing entry is reused, keeping its original generateNullTags, unless forceCreate
	 * replaces it with a fresh empty document. Returns null when no DocumentBuilder can be
	 * configured.
	 */
	public static SiscomexWebXml getInstance(boolean generateNullTags, String instanceReference, boolean forceCreate) {

		if (!instance.containsKey(instanceReference) || forceCreate) {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = null;
			try {
				docBuilder = docFactory.newDocumentBuilder();
				Document doc = docBuilder.newDocument();
				boolean nullTags = generateNullTags;
				instance.put(instanceReference, new SiscomexWebXml(doc, nullTags));
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return null;
			}
		}
		return (SiscomexWebXml) instance.get(instanceReference);
	}

	public SiscomexWebXml(Document doc, boolean generateNullTags) {
		this.doc = doc;
		this.generateNullTags = generateNullTags;
	}

	/**
	 * Appends the element as the document root. A DOM document accepts only one root element, so a
	 * second call fails, and the error is rethrown as IllegalStateException.
	 */
	public Element put(String element) {
		Element rootElement = null;
		try {
			if (!this.generateNullTags) {
				if (StringUtils.isNotEmpty(element)) {
					rootElement = this.doc.createElement(element);
					this.doc.appendChild(rootElement);
				}
			} else {
				rootElement = this.doc.createElement(element);
				this.doc.appendChild(rootElement);
			}
		} catch (Exception localException) {
			throw new IllegalStateException(localException.getMessage(), localException);
		}
		return rootElement;
	}

	/**
	 * Unlike the root version, failures here are swallowed and yield null.
	 */
	public Element put(Element parent, String element) {
		Element rootElement = null;
		try {
			if (!this.generateNullTags) {
				if (StringUtils.isNotEmpty(element)) {
					rootElement = this.doc.createElement(element);
					parent.appendChild(rootElement);
				}
			} else {
				rootElement = this.doc.createElement(element);
				parent.appendChild(rootElement);
			}
		} catch (Exception localException) {
		}
		return rootElement;
	}

	/**
	 * Creates a detached key element holding value as text; it stays unattached until passed to
	 * addValueToElement. With generateNullTags true, an empty value gives an empty element.
	 */
	public Element put(String key, String value) {
		Element rootElement = null;
		try {
			if (!this.generateNullTags) {
				if (StringUtils.isNotEmpty(value)) {
					rootElement = this.doc.createElement(key);
					rootElement.appendChild(this.doc.createTextNode(value));
				}
			} else {
				rootElement = this.doc.createElement(key);
				rootElement.appendChild(this.doc.createTextNode(value));
			}
		} catch (Exception localException) {
		}
		return rootElement;
	}

	/**
	 * Any failed append, such as a null node from a skipped put, is silently ignored, so the
	 * skipped tag leaves no child.
	 */
	public void addValueToElement(Element element, Node node) {
		try {
			element.appendChild(node);
		} catch (Exception localException) {
		}
	}

	/**
	 * Writes the current document to path as UTF-8; any failure is rethrown as a plain Exception
	 * that keeps only the message.
	 */
	public void store(String path) throws Exception {
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty("encoding", "UTF-8");
			DOMSource source = new DOMSource(this.doc);

			StreamResult result = new StreamResult(new File(path));

			transformer.transform(source, result);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Same serialisation as store, but into memory, and the text is returned.
	 */
	public String storeToString() throws Exception {
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty("encoding", "UTF-8");
			DOMSource source = new DOMSource(this.doc);

			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);

			transformer.transform(source, result);
			return writer.toString();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Searches all descendants by tag name, not only the root's direct children.
	 */
	public boolean isElementExists(String tag) {
		NodeList nodeList = this.doc.getElementsByTagName(tag);
		return nodeList.getLength() != 0;
	}

	public NodeList getElementsByTagName(String tag) {
		return this.doc.getElementsByTagName(tag);
	}
	
	/**
	 * Shows the build sequence: a root, three text children, then store to a fixed local path. A
	 * store failure is ignored, and the success message prints regardless.
	 */
	public static void main(String[] args) throws TransformerException {
		SiscomexWebXml xml = getInstance(true, "x", false);
		Element element = xml.put("Joao");
		xml.addValueToElement(element, xml.put("Nome", "Joao"));
		xml.addValueToElement(element, xml.put("Sobrenome", "Silva"));
		xml.addValueToElement(element, xml.put("Idade","23"));
		try {
			String path = "C:\\AcmeSoft\\teste_joao.xml";
			xml.store(path);
		} catch (Exception e) {
		}
		System.out.println("Arquivo salvo com sucesso!");
	}
}

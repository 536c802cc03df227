/*
 * Builds one XML DOM document in memory through a shared instance and writes it to a file.
 * getInstance must run first, since every other method works on the static document it creates.
 * Passing isNewInstance as true discards the current document and starts a new one. The
 * element-creating methods follow the generateNullTags flag: when it is false, a blank name or
 * value creates nothing and the method returns null. Elements are nested by passing a parent to
 * put or addValueToElement, and store writes out the whole tree.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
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

public class XmlGeneratorUtils {
	private static XmlGeneratorUtils instance = null;
	/**
	 * Static, so every holder of the instance edits the same tree; it is replaced only when
	 * getInstance builds a new instance.
	 */
	private static Document document;
	private static boolean nullTagsEnabled;

	public static XmlGeneratorUtils getInstance(boolean generateNullTags, boolean isNewInstance) {
		if (true == isNewInstance) {
			instance = null;
		}

		if (instance == null) {
			instance = new XmlGeneratorUtils();
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = null;
			
			// If the parser cannot be configured, the new instance is still kept, but the earlier
			// document and flag stay in place.
			try {
				docBuilder = docFactory.newDocumentBuilder();

				document =  docBuilder.newDocument();
				nullTagsEnabled = generateNullTags;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	public Element put(String element) {
		Element rootElement = null;
		
		try {
			if (false == nullTagsEnabled) {
				if (StringUtils.isNotEmpty(element) ) {
					rootElement = document.createElement(element);
					// DOM allows a single document element, so this form builds the root; nested
					// elements use the parent overload.
					document.appendChild(rootElement);
				}				
			} else {
				rootElement = document.createElement(element);
				document.appendChild(rootElement);
			}
		} catch (Exception e) {
		}
		
		return rootElement;
	}

	public Element put(Element parent, String element) {
		Element rootElement = null;
		
		try {
			if (false == nullTagsEnabled) {
				if (StringUtils.isNotEmpty(element) ) {
					rootElement = document.createElement(element);
					parent.appendChild(rootElement);
				}				
			} else {
				rootElement = document.createElement(element);
				parent.appendChild(rootElement);
			}
		} catch (Exception e) {
		}
		
		return rootElement;
	}

	/**
	 * Creates a key element holding value as text but does not attach it; the caller adds it with
	 * addValueToElement.
	 */
	public Element put(String key, String value) {
		Element rootElement = null;
		
		try {
			if (false == nullTagsEnabled) {
				if (StringUtils.isNotEmpty(value) ) {
					rootElement = document.createElement(key);
					rootElement.appendChild(document.createTextNode(value));
				}				
			} else {
				rootElement = document.createElement(key);
				rootElement.appendChild(document.createTextNode(value));
			}
		} catch (Exception e) {
		}
		
		return rootElement;
	}

	public void addValueToElement(Element element, Node node) {
		try {
			element.appendChild(node);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Writes the document as UTF-8 XML to the file at path. Any failure is rethrown as a plain
	 * Exception that carries only the original message.
	 */
	public void store(String path) throws Exception{
		try {
			// write the content into xml file
			 TransformerFactory transformerFactory = TransformerFactory.newInstance();
		        Transformer transformer = transformerFactory.newTransformer();
		        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		        
		        DOMSource source = new DOMSource(document);		          
		        StreamResult result = new StreamResult(new File(path));		        
		        transformer.transform(source, result);
		} catch (Exception e){
			throw new Exception (e.getMessage());
		}
	}

	/**
	 * Searches the whole document, at any depth, for elements with that tag name.
	 */
	public boolean isElementExists(String tag) {
        NodeList nodeList = document.getElementsByTagName(tag);
        return nodeList.getLength() == 0? false:true; 
	}
	
	public NodeList getElementsByTagName(String tag){
		return document.getElementsByTagName(tag);
	}
	
	public static void main(String[] args) throws TransformerException {
	}
}

/*
 * Builds one DOM document through a shared instance and writes it out as UTF-8 XML. getInstance
 * creates the document, and with isNewInstance set it discards the previous one. The put overloads
 * create elements, addValueToElement attaches them, and store serializes the whole tree to a path.
 * nullTagsEnabled decides whether empty names or values still produce elements; when it is off,
 * the put methods return null for them. The document and the flag are static, so every holder of
 * the instance edits the same tree.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.util;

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
	//Help to generate XML in standard
	private static XmlGeneratorUtils instance = null;
	private static Document doc ;
	/**
	 * Set only when a new instance is built, so a call that reuses the instance ignores
	 * generateNullTags.
	 */
	private static boolean nullTagsEnabled;
	
	/**
	 * 
	 * @param generateNullTags Informar se for gerar tags nulas no xml
	 * @param isNewInstance
	 */
	public static XmlGeneratorUtils getInstance( boolean generateNullTags, boolean isNewInstance) {
		// Passing true drops the old instance, which gives a fresh empty document and a new flag
		// value.
		if(isNewInstance) {
			instance = null;
		}
		
		if( instance == null ) {
			instance = new XmlGeneratorUtils( );
			
  			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
  				DocumentBuilder docBuilder = null;
  			try {
  				docBuilder = docFactory.newDocumentBuilder();
  				doc = docBuilder.newDocument();
  				nullTagsEnabled = generateNullTags;
  			} catch (ParserConfigurationException e) {
  				e.printStackTrace();
  			}
		}
		return instance;
	}
	
	/**
	 * Appends the element as the document root. A DOM document accepts a single root, so call this
	 * once per fresh instance.
	 */
	public Element put( String element ) {
		Element rootElement = null;
		try {
			if( !nullTagsEnabled ) {
				if( StringUtils.isNotEmpty( element ) ) {
					rootElement = doc.createElement(element);
					doc.appendChild( rootElement );
				}
			} else {
				rootElement = doc.createElement(element);
				doc.appendChild( rootElement );
			}
		} catch( Exception ex ) {
		}
		return rootElement;
	}
	
	/**
	 * Creates the element under the given parent and returns it, so it can take children in turn.
	 */
	public Element put( Element e, String element ) {
		Element rootElement = null;
		try {
			if( !nullTagsEnabled ) {
				if( StringUtils.isNotEmpty( element ) ) {
					rootElement = doc.createElement(element);
					e.appendChild( rootElement );
				}
			} else {
				rootElement = doc.createElement(element);
				e.appendChild( rootElement );
			}
		} catch( Exception ex ) {
		}
		return rootElement;
	}
	
	/**
	 * Creates a detached element holding the value as text. The caller attaches it with
	 * addValueToElement.
	 */
	public Element put( String key, String value ) {
		Element rootElement = null;
		try {
			if( !nullTagsEnabled ) {
				if( StringUtils.isNotEmpty( value ) ) {
					rootElement = doc.createElement(key);
					rootElement.appendChild(doc.createTextNode(value));
				}
			} else {
				rootElement = doc.createElement(key);
				rootElement.appendChild(doc.createTextNode(value));
			}
		} catch( Exception ex ) {
		}
		return rootElement;
	}
	
	public void addValueToElement( Element element, Node node ) {
		try {
			element.appendChild( node );
		} catch( Exception ex) {
		}
	}
	
	
	/**
	 * Any failure is rethrown as a plain Exception that carries only the original message.
	 */
	public void store( String path ) throws Exception {
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DOMSource source = new DOMSource( doc );
			StreamResult result = new StreamResult( new File(path) );
			transformer.transform(source, result);
		} catch( Exception ex ){
			throw new Exception( ex.getMessage() );
		}
	}
	
	/**
	 * Searches only nodes already attached to the document, so elements from put(key, value) are
	 * not found until they are attached.
	 */
	public boolean isElementExists( String tag ) {
		NodeList nodeList = doc.getElementsByTagName( tag );
		return (nodeList.getLength() != 0);
	}
	
	public NodeList getElementsByTagName( String tag ) {
		return doc.getElementsByTagName( tag );
	}
	
	
	/**
	 * Shows the usual order of calls: fresh instance, root, keyed children attached to the root,
	 * then store.
	 */
	public static void main(String[] args) throws TransformerException {
		XmlGeneratorUtils xml = XmlGeneratorUtils.getInstance( true, true );
		Element element = xml.put("Joao");
		xml.addValueToElement( element , xml.put("Nome","Joao") );
		xml.addValueToElement( element , xml.put("Sobrenome","Silva") );
		xml.addValueToElement( element , xml.put("Idade","23") );
 
		try {
 
			String path = "C:\\FontesCVS\\Extrator\\ExtratorSYS\\Aplicativo\\teste_joao.xml";
			xml.store( path );
 
 		} catch (Exception e) {
		} 
		System.out.println("Arquivo salvo com sucesso!");
	}
}

package com.dortevan.suitegtm.legacy.crawler.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamResult;

public class TrSwCrawlerSerializaXmlUtils {

  /**
   * Informa encoding padrão.
   *
   * @see {@link TrSwCrawlerSerializaXmlUtils}
   * @param objeto
   * @return a representação em formato XML do objeto passado como parâmetro.
   */
  public static String objetoToXml(Object objeto) {
    return objetoToXml(objeto, StandardCharsets.UTF_8);
  }

  /**
   * Pega o objeto passado por parâmetro e gera sua representação em String XML.
   *
   * @param objeto
   * @param charset
   * @return a representação em formato XML do objeto passado como parâmetro.
   */
  public static String objetoToXml(Object objeto, Charset charset) {
    StringWriter out = new StringWriter();
    try {
      // The context comes from the runtime class, so a subclass is marshalled as itself, and a
      // null objeto throws NullPointerException. A new context is created on every call.
      JAXBContext context = JAXBContext.newInstance(objeto.getClass());
      Marshaller marsh = context.createMarshaller();
      // With a null charset the marshaller keeps its default encoding, which JAXB defines as
      // UTF-8.
      if (charset != null) {
        marsh.setProperty(Marshaller.JAXB_ENCODING, charset.name());
      }
      marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      // Output goes to characters, so the encoding only shows in the XML declaration.
      marsh.marshal(objeto, new StreamResult(out));
    } catch (JAXBException e) {
      // JAXB failures become unchecked here, unlike xmlToObjeto, which declares JAXBException.
      throw new IllegalStateException(e);
    }
    return out.toString();
  }

  public static void objetoToXml(Object objeto, File file) {
    objetoToXml(objeto, file, StandardCharsets.UTF_8);
  }

  /**
   * Serializa um Objeto em um arquivo XML.
   *
   * @param objeto
   * @param file
   */
  public static void objetoToXml(Object objeto, File file, Charset charset) {
    try {
      JAXBContext context = JAXBContext.newInstance(objeto.getClass());
      Marshaller marsh = context.createMarshaller();
      if (charset != null) {
        marsh.setProperty(Marshaller.JAXB_ENCODING, charset.name());
      }
      marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      marsh.marshal(objeto, file);
    } catch (JAXBException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   *
   * Serializa um Objeto no Writer passado por parâmetro.
   *
   * @param objeto
   * @param file
   * @param charset
   */
  public static void objetoToXml(Object objeto, Writer file, Charset charset) {
    try {
      JAXBContext context = JAXBContext.newInstance(objeto.getClass());
      Marshaller marsh = context.createMarshaller();
      if (charset != null) {
        marsh.setProperty(Marshaller.JAXB_ENCODING, charset.name());
      }
      marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      // The Writer does its own encoding, so the caller must make it match charset for the
      // declaration to be true.
      marsh.marshal(objeto, file);
    } catch (JAXBException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Informa encoding padrão.
   *
   * @see {@link TrSwCrawlerSerializaXmlUtils}
   * @param classe
   * @param stringXml
   * @throws JAXBException
   * @throws UnsupportedEncodingException
   */
  public static Object xmlToObjeto(Class<?> classe, String stringXml) throws JAXBException,
      UnsupportedEncodingException {
    return xmlToObjeto(classe, stringXml, StandardCharsets.UTF_8);
  }

  /**
   * Método genérico responsável por montar um objeto baseado na String Xml passada por parâmetro e
   * utilizando charset recebido na assinatura.
   *
   * @param classe
   * @param stringXml
   * @param charset
   * @throws JAXBException
   * @throws UnsupportedEncodingException
   */
  public static Object xmlToObjeto(Class<?> classe, String stringXml, Charset charset) throws JAXBException,
      UnsupportedEncodingException {
    JAXBContext context = JAXBContext.newInstance(classe);
    Unmarshaller unmarshaller = context.createUnmarshaller();
    // External entities are not resolved while reading the XML
    XMLInputFactory inputFactory = XMLInputFactory.newFactory();
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    try {
      // The text is encoded and decoded with the same charset, so characters it cannot represent
      // are replaced before parsing. With UTF-8 the text passes through unchanged.
      return unmarshaller.unmarshal(inputFactory.createXMLStreamReader(
          new InputStreamReader(new ByteArrayInputStream(stringXml.getBytes(charset)), charset)));
    } catch (XMLStreamException e) {
      // Stream errors are wrapped so callers handle only JAXBException.
      throw new JAXBException(e);
    }
  }

  /**
   * Faz a leitura do arquivo em diretório local.
   *
   * @param classe
   * @param fileXml
   * @throws JAXBException
   * @throws UnsupportedEncodingException
   */
  public static Object xmlToObjetoFromArq(Class<?> classe, String fileXml) throws JAXBException,
      UnsupportedEncodingException {
    InputStream input = null;
    try {
      input = new FileInputStream(fileXml);
    } catch (FileNotFoundException e) {
      // A missing file is reported as a JAXBException wrapping the FileNotFoundException.
      throw new JAXBException(e);
    }

    ByteArrayOutputStream result = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int length;
    try {
      while ((length = input.read(buffer)) != -1) {
        result.write(buffer, 0, length);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        input.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // The bytes are decoded with the platform default charset, then parsed through the UTF-8
    // overload.
    return xmlToObjeto(classe, result.toString());
  }

}

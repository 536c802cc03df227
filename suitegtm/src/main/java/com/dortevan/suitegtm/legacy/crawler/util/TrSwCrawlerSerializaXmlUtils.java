package com.dortevan.suitegtm.legacy.crawler.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JAXB helpers. A new JAXBContext is created on every call, and building one is costly, so callers
 * in loops pay that cost each time.
 */
public class TrSwCrawlerSerializaXmlUtils {

	private static Logger logger = LogManager.getLogger(TrSwCrawlerSerializaXmlUtils.class);

	/**
	 * Converte um objeto para XML
	 * 
	 * @param objeto Objeto p/ conversão
	 * @return XML gerado por meio do objeto informado
	 */
	public static String objetoToXml(final Object objeto) {

		return objetoToXml(objeto, StandardCharsets.UTF_8);
	}

	/**
	 * Converte um objeto para XML
	 * 
	 * @param objeto  Objeto p/ conversão
	 * @param charset Charset de saída (encoding)
	 * @return XML gerado por meio do objeto informado
	 */
	public static String objetoToXml(final Object objeto, final Charset charset) {
		// JAXB errors are logged and swallowed, so the returned string may be empty or partial.
		StringWriter out = new StringWriter();
		try {

			// objeto must be non-null, and its runtime class must be bindable by JAXB.
			JAXBContext context = JAXBContext.newInstance(objeto.getClass());
			Marshaller marsh = context.createMarshaller();

			if (charset != null) {
				// The charset only sets the encoding named in the XML declaration. The returned
				// String is Unicode, so the declaration matches only if the caller writes the
				// bytes in that same charset.
				marsh.setProperty(Marshaller.JAXB_ENCODING, charset.name());
			}

			marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marsh.marshal(objeto, new StreamResult(out));

		} catch (JAXBException e) {
			logger.error(e.getMessage(), e);
		}

		return out.toString();
	}

	/**
	 * Converte um objeto para XML
	 * 
	 * @param objeto Objeto p/ conversão
	 * @param file   Local onde será armazenado o XML gerado
	 */
	public static void objetoToXml(final Object objeto, final File file) {
		objetoToXml(objeto, file, StandardCharsets.UTF_8);
	}

	/**
	 * Converte um objeto para XML
	 * 
	 * @param objeto  Objeto p/ conversão
	 * @param file    Local onde será armazenado o XML gerado
	 * @param charset Charset de saída (encoding)
	 */
	public static void objetoToXml(final Object objeto, final File file, final Charset charset) {
		OutputStreamWriter osw = null;
		try {
			// The same charset drives the writer and the declared encoding, so the file bytes
			// match the declaration. A null charset makes this constructor throw; the exception is
			// caught, logged, and nothing is written.
			osw = new OutputStreamWriter(new FileOutputStream(file), charset);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// If the file cannot be opened, the method returns without writing anything.
			return;
		}

		try {
			JAXBContext context = JAXBContext.newInstance(objeto.getClass());
			Marshaller marsh = context.createMarshaller();

			if (charset != null) {
				marsh.setProperty(Marshaller.JAXB_ENCODING, charset.name());
			}

			marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marsh.marshal(objeto, osw);

		} catch (JAXBException e) {
			logger.error(e.getMessage(), e);
		}

		try {
			// The writer is closed even after a marshalling error, which can leave a partially
			// written file.
			osw.close();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Converte um objeto para XML
	 * 
	 * @param objeto  Objeto p/ conversão
	 * @param file    Local onde será armazenado o XML gerado
	 * @param charset Charset de saída (encoding)
	 */
	public static void objetoToXml(final Object objeto, final Writer file, final Charset charset) {
		try {
			// The caller owns the Writer; it is not closed here.
			JAXBContext context = JAXBContext.newInstance(objeto.getClass());
			Marshaller marsh = context.createMarshaller();

			if (charset != null) {
				marsh.setProperty(Marshaller.JAXB_ENCODING, charset.name());
			}

			marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			
			marsh.marshal(objeto, file);

		} catch (JAXBException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
    /**
     * Converte uma entrada XML para objeto
     * 
     * @param classe    Classe para operação de Unmarshal
     * @param stringXml XML para conversão
     * @return Objeto gerado
     * @throws JAXBException 
     * @throws UnsupportedEncodingException 
     */
	public static Object xmlToObjeto(final Class<?> classe, final String stringXml) throws JAXBException, UnsupportedEncodingException {

		return xmlToObjeto(classe, stringXml, StandardCharsets.UTF_8);
	}

	/**
	 * Converte uma entrada XML para objeto
	 * 
	 * @param classe    Classe para operação de Unmarshal
	 * @param stringXml XML para conversão
	 * @param charset   Charset de saída (encoding)
	 * @return Objeto gerado
	 * @throws JAXBException 
	 * @throws UnsupportedEncodingException 
	 */
	public static Object xmlToObjeto(final Class<?> classe, final String stringXml, final Charset charset) throws JAXBException, UnsupportedEncodingException {
		// stringXml must be non-null.
		JAXBContext context = JAXBContext.newInstance(classe);
		Unmarshaller unmarshaller = context.createUnmarshaller();

		// Leitura sem DTD nem entidades externas
		XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			// Encoding to bytes and decoding with the same charset returns the same text, except
			// that characters the charset cannot represent are replaced.
			XMLStreamReader reader = inputFactory.createXMLStreamReader(
				new InputStreamReader(new ByteArrayInputStream(stringXml.getBytes(charset)), charset));
			return unmarshaller.unmarshal(reader);
		} catch (XMLStreamException e) {
			// Stream errors are wrapped so that callers only have to handle JAXBException.
			throw new JAXBException(e);
		}
	}

    /**
     * Converte uma entrada XML para objeto
     *
     * @param classe    Classe para operação de Unmarshal
     * @param fileXml Arquivo XML para conversão
     * @return Objeto gerado
     * @throws JAXBException 
     * @throws UnsupportedEncodingException 
     */
	public static Object xmlToObjetoFromArq(final Class<?> classe, final String fileXml) throws JAXBException, UnsupportedEncodingException {

		InputStream input = null;
		try {
			// A missing file is both logged and rethrown as JAXBException.
			input = new FileInputStream(fileXml);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
			throw new JAXBException(e);
		}

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		int length;
		try {
			// Read errors are only logged, and whatever bytes were read before the error are still
			// parsed.
			while ((length = input.read(buffer)) != -1) {
				result.write(buffer, 0, length);
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		// The file bytes are decoded with the platform default charset and then re-encoded as
		// UTF-8. The file must be in the platform default charset for non-ASCII text to survive.
		return xmlToObjeto(classe, result.toString());
	}
}

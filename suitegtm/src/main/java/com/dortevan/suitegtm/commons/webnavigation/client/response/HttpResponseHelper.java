/*
 * Wraps one Apache HttpClient response and reads its entity at most once, caching the result as a
 * string, a temp file or a parsed jsoup document. getContentAsString sets a flag that it and
 * downloadContentToFile both check, so after a text read, later text reads return the cached
 * string and downloads return false. A temp file already set is read back in place of the entity
 * stream. Header and status helpers read the response directly.
 */
package com.dortevan.suitegtm.commons.webnavigation.client.response;

import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ContentType;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HttpResponseHelper {
	
	/**
	 * Fallback used when the Content-Type header names no charset.
	 */
	public static final String DEFAULT_CHARSET = "ISO-8859-1";
	public static final String TEMP_FILE_PREFIX = "debug_page_";
	
	private HttpResponse response;
	private URI baseUri;
	/**
	 * Set once reading starts, even if the read fails, so a failed read is never retried and
	 * content stays null.
	 */
	boolean initialized = false;
	String content = null;
	File contentTempFile = null;
	Document document = null;
	
	public HttpResponseHelper(HttpResponse response) {
		this(response, null);
	}
	
	public HttpResponseHelper(HttpResponse response, URI baseUri) {
		this.response = response;
		this.baseUri = baseUri;
	}

	public Charset getContentCharset() {
		Charset charset = ContentType.getOrDefault(response.getEntity()).getCharset();

		// For example, a bare "text/html" content type yields no charset and falls back to
		// ISO-8859-1.
		if(charset == null) {
			charset = Charset.forName(DEFAULT_CHARSET);
		}
		
		return charset;
	}
	
	public String getContentCharsetName() {
		return getContentCharset().displayName();
	}
	
	public String getContentAsString() {
		//Already read or no entity available
		if (initialized || response.getEntity() == null)
			return content;
			
		// Flagged before reading, so an IllegalStateException from an already consumed stream
		// leaves content null for this and every later call.
		initialized = true;
		InputStream is;
		
		try {
			// After downloadContentToFile has consumed the entity stream, the text comes from its
			// spooled temp file instead.
			if (contentTempFile != null) {
				is = new FileInputStream(contentTempFile);
			} else {
				is = response.getEntity().getContent();
			}

			StringWriter w = new StringWriter();
			// Bytes are decoded with the response charset, or ISO-8859-1 when none is declared.
			IOUtils.copy(is, w, getContentCharsetName());
			content = w.toString();
			is.close();
		
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			throw new UncheckedIOException("IO error while reading response: " + e.getMessage(), e);
		}
		return content;
	}
	/**
	 * Gets this page content as a temporary html file
	 * (this method should never be used in production environment, just in development 
	 *  for debugging and viewing the page contents)
	 * @return the temporary file
	 */
	public File getStringContentTempFile() {
		// Created once; later calls return the same file without rewriting it.
		if (contentTempFile == null) {
			try {
				contentTempFile = File.createTempFile(TEMP_FILE_PREFIX, ".html");
				FileWriter fileWriter = new FileWriter(contentTempFile);
				fileWriter.write(getContentAsString());
				fileWriter.close();
			} catch (IOException e) {
				System.err.println("IO error while reading response: " + e.getMessage());
				e.printStackTrace();
			}
		}
		return contentTempFile;
	}
	

	/**
	 * Returns false without copying anything when the text was already read or the response has no
	 * entity.
	 */
	public boolean downloadContentToFile(File destination) throws WebNavigationException {
		//Already read or no entity available
		if (initialized || response.getEntity() == null)
			return false;
			
		try {
			// The first call spools the entity byte by byte into a temp file; later calls copy
			// that same file, so one response can be saved to several destinations.
			if (contentTempFile == null) {
				InputStream is = response.getEntity().getContent();
				
				BufferedInputStream bisBinaryInput = new BufferedInputStream(is);
				contentTempFile = File.createTempFile(TEMP_FILE_PREFIX, ".dat"); 
				BufferedOutputStream bosFileOutput = new BufferedOutputStream( new FileOutputStream( contentTempFile ) );
				
				int inByte;
				while((inByte = bisBinaryInput.read()) != -1) {
					bosFileOutput.write( inByte );
				}
				bisBinaryInput.close();
				bosFileOutput.close();
			}
			
			// The false flag means the copy does not keep the source file's modification date.
			FileUtils.copyFile(contentTempFile, destination, false);
			return true;
			
		} catch (IOException e) {
			throw new WebNavigationException(MessageKey.SW_WEB_NAV_DOWNLOAD_CONTENT_TO_FILE_FAILED, e, new Object[]{baseUri});
		} 
		
	}
	
	
	
	/**
	 * @param headerName name of header {@link org.apache.http.HttpHeaders} for a list of common headers
	 * @return the FIRST header with the given name or null if not found
	 */
	public String getHeaderValue(String headerName) {
		// When a header repeats, such as two Set-Cookie lines, only the first value is returned.
		Header[] headers = response.getHeaders(headerName);
		if(ArrayUtils.isEmpty(headers))
			return null;
		else
			return headers[0].getValue();
	}
	
	/**
	 * 
	 * @return HTML document
	 */
	public Document getContentDocument() {
		if (document == null) {
			// The base URI, when given, lets jsoup resolve relative links in the document into
			// absolute ones.
			if (baseUri == null) {
				document = Jsoup.parse(this.getContentAsString());
			} else {
				document = Jsoup.parse(this.getContentAsString(), baseUri.toString());
			}
		}
		
		return document;
	}
	
	
	/**
	 * 
	 * @return e.g.: 200 - OK
	 */
	public String getStatusCodeAndPhrase() {
		StatusLine sl = response.getStatusLine();
		// A missing status line gives the literal text "null" rather than a null reference.
		if (sl == null)
			return "null";
		return sl.getStatusCode() + " - " + sl.getReasonPhrase();
	}

}

/*
 * Offline test helpers: load a saved HTML file into a jsoup Document, derive a number from a
 * dash-separated string, and write a string to a file.
 */
package com.dortevan.suitegtm.importit.siscomexweb.testutils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;

import org.jsoup.nodes.Document;

public class WebNavigationUtils {

	public static Document getTestDocument(String urlBase) {
		Document doc = new Document("");
		try {
			BufferedReader br = new BufferedReader(new FileReader(urlBase));
		    StringBuilder sb = new StringBuilder();
		    String line = br.readLine();
		    // Lines are joined without separators, so line breaks are dropped.
		    while (line != null) {
		        sb.append(line);
		        line = br.readLine();
		    }
		    doc.append(sb.toString());
		    br.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return doc;
	}
	
	public static String generateNrTransmissaoParam(String nrTransmissao) {
		// Splits at the last dash and subtracts the right part from the left: "1500-20" gives
		// 1480; without a dash, substring throws.
		BigInteger numLeft = new BigInteger(nrTransmissao.substring(0, nrTransmissao.lastIndexOf("-")));
		BigInteger numRight = new BigInteger(nrTransmissao.substring(nrTransmissao.lastIndexOf("-")+1));
		
		return numLeft.subtract(numRight).toString();
		
	}
	
	public static void writeStr2File(String fileContent, String basePath, String fileName) {
		try {
			// FileWriter replaces any existing file; IOException is printed, not rethrown.
			File f = new File(basePath + "/" + fileName);
			BufferedWriter bw = new BufferedWriter(new FileWriter(f));
			
			bw.write(fileContent);
			bw.close();
		}catch(IOException e2) {
			e2.printStackTrace();
		}
	}
}

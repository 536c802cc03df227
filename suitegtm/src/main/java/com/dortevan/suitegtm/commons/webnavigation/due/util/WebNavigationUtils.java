/*
 * Provides static helpers with no shared state for file input and output and for numeric string
 * handling in the web-navigation flow. getTestDocument loads a local HTML file into a jsoup
 * Document. writeStr2File writes a string to basePath/fileName. generateNrTransmissaoParam turns a
 * hyphenated number into the difference of its two parts.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;

import org.jsoup.nodes.Document;

public class WebNavigationUtils{
               
    /**
     * Reads the file at the given path and appends its text to an empty Document. Lines are joined
     * without separators. On any error the trace is printed and an empty or partly filled Document
     * is returned.
     */
    public static Document getTestDocument(String urlBase){
           Document doc = new Document("");
           
           try{
                  String line;
                  BufferedReader br = new BufferedReader( new FileReader( urlBase ) );
                  StringBuilder sb = new StringBuilder();
                  for (line = br.readLine(); line != null; line = br.readLine()) {
                        sb.append( line );
                  }
                  
                  doc.append( sb.toString() );
                  
                  br.close();
           }catch(Exception e){
                  e.printStackTrace();
           }
           return doc; 
    }
    
    public static String generateNrTransmissaoParam(String nrTransmissao){
           // Splits at the last hyphen and subtracts the right part from the left, so "1000-25"
           // gives "975". Input without a hyphen or with non-numeric parts throws.
           BigInteger numLeft = new BigInteger(nrTransmissao.substring(0, nrTransmissao.lastIndexOf("-")) );
           BigInteger numRight = new BigInteger(nrTransmissao.substring( nrTransmissao.lastIndexOf("-")+1 ));
           
           return numLeft.subtract(numRight).toString();
    }

    public static File writeStr2File(String fileContent, String basePath, String fileName) {
           File f = null;
           try{
        	  // FileWriter replaces any existing file and uses the platform default charset. The
        	  // method returns null when the write fails.
        	  f = new File(basePath + "/" + fileName);
        	  BufferedWriter writer = new BufferedWriter( new FileWriter( f ));
        	  writer.write(fileContent);
        	  writer.close();
           }catch(IOException e2){
        	  e2.printStackTrace();
        	  return null;
           }
           return f;
    }
}

/*
 * Lists the aliases of the certificates in the current Windows user's personal keystore, read
 * through the SunMSCAPI provider, and prints each one to standard output; main just runs that
 * listing. After a successful load the keystore stays in the ks field.
 */
package com.dortevan.suitegtm.commons.webnavigation;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Digital certificate helper class: lists the certificates of the Windows keystore.
 *
 */
public class DigitalCertificateHelper {
	
	//URL da página inicial da NFP
	public static final String URL_WELCOME_NFP = "https://www.nfp.fazenda.sp.gov.br/Inicio.aspx";
	
	//URL de entrada do certificado digital
	public static final String URL_CERT_LOGIN = "https://www.nfp.fazenda.sp.gov.br/logincertificado/logincertificado.aspx?provider=CATProvider";

	public CloseableHttpClient httpClient;
	public HttpClientContext httpClientContext;
	public KeyStore ks;
	
	public void listCertificates() {
		try {
			ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			// This provider takes a null stream and null password because its entries come from
			// the operating system store, not from a file.
			ks.load(null, null);
			
			Enumeration<String> aliasEnum = ks.aliases();
			while(aliasEnum.hasMoreElements()) {
				String aliasKey = aliasEnum.nextElement();
				// One alias per line, in the order the keystore enumerates them.
				System.out.println(aliasKey);
			}
		}catch(CertificateException cE) {
			System.err.println("Error in certificates API: " + cE.getMessage());
		}catch(IOException ioE) {
			System.err.println("IO error in certificates keystore access: " + ioE.getMessage());
		}catch(KeyStoreException ksE) {
			System.err.println("Error in certificates keystore: " + ksE.getMessage());
		}catch(NoSuchAlgorithmException aE) {
			System.err.println("Unrecognized security algorithm error: " + aE.getMessage());
		}catch(NoSuchProviderException pE) {
			// Raised by getInstance when no SunMSCAPI provider is registered in the running Java
			// installation.
			System.err.println("Keystore provider not found, check if SunMSCAPI is installed and registered with your java distribution: " + pE.getMessage());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
	                CertificateException, IOException {
		DigitalCertificateHelper dch = new DigitalCertificateHelper();
		dch.listCertificates();
	}

}

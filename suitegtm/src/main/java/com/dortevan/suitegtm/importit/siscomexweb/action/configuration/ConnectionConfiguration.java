package com.dortevan.suitegtm.importit.siscomexweb.action.configuration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds process-wide static state: the configuration file path, the storage flag and the cached
 * key/value map. Every caller shares it, so setting the path affects all later file operations.
 */
public class ConnectionConfiguration {

	private static String SYSTEM_CONFIGURATION_FILE = "";
	private static boolean storageconfig = false;
	private static LinkedHashMap<String, String> systemConfigurations = null;

	public final static Logger logger = LogManager.getLogger(ConnectionConfiguration.class);

	private static final String WINDOWS_PERSONAL_STORE = "Windows-MY";
	private static final String WINDOWS_DEFAULT_CERTIFICATE_PROVIDER = "SunMSCAPI";

	/**
	 * Operation 1 creates the file if absent and then reports existence through operation 3.
	 * Operation 2 deletes and recreates it. Any other value returns false.
	 */
	public static boolean createSystemConfigurationFile(int operation) throws IOException {
		/**
		 * Create configuration file to store the certificate and password if there is
		 * no one created or override the file if already exists
		 * 
		 * @param Operation to run on file: 1 to create, 2 to delete existing and
		 *                  recreate,3 to check only
		 * @return true if success and false if fail
		 */

		File temp = null;
		temp = new File(SYSTEM_CONFIGURATION_FILE);
		System.out.println(temp.getAbsolutePath());
		if (operation == 1) {
			// Create the file only if it is not there yet
			if (temp.exists() == false) {
				temp.createNewFile();
			}
			return createSystemConfigurationFile(3);
		} else if (operation == 2) {
			// Delete if exists
			if (temp.exists() == false) {
				return createSystemConfigurationFile(1);
			} else if (temp.delete()) {
				return createSystemConfigurationFile(1);
			}
		} else if (operation == 3) {
			return temp.exists();
		}
		return false;
	}

	/**
	 * A missing file yields an empty map, not an exception. Lines without '=' are ignored.
	 */
	private static LinkedHashMap<String, String> readSystemConfigurationFile() throws IOException {
		/**
		 * Read configuration file saved on disk
		 * 
		 * @return corresponding values of the key in the given file
		 */
		LinkedHashMap<String, String> configurations = new LinkedHashMap<String, String>();
		File temp = null;
		temp = new File(SYSTEM_CONFIGURATION_FILE);
		if (temp.exists()) {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(temp));
			String line = bufferedReader.readLine();
			while (line != null) {
				// Only key=value lines are taken
				if (line.contains("=")) {
					// The limit of 2 keeps any later '=' inside the value, so "a=b=c" gives key
					// "a" and value "b=c". A repeated key overwrites the value but keeps its first
					// position in the map.
					String[] config = line.split("=", 2);
					if (config.length == 1)
						configurations.put(config[0], "");
					else
						configurations.put(config[0], config[1]);
				}
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
		}
		return configurations;
	}

	/**
	 * Only an existing file is updated; when the file is absent, nothing is created and the result
	 * is false.
	 */
	public static boolean writeSystemConfigurationFile(Map<String, String> data) throws IOException {
		/**
		 * Write referenced values in the existing file, replacing lines of known keys
		 * and appending the missing ones, and save it on disk
		 * 
		 * @param the title of the value and the value itself in a map variable
		 * @return True if sucess and false if the file does not exist
		 */
		File temp = null;
		temp = new File(SYSTEM_CONFIGURATION_FILE);
		StringBuilder stringBuilder = new StringBuilder();
		if (temp.exists()) {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(temp));
			String line = bufferedReader.readLine();
			ArrayList<String> alreadyInTheFile = new ArrayList<>();
			while (line != null) {
				// Replace key=value lines whose key is in the given data
				if (line.contains("=")) {
					for (Map.Entry<String, String> entryData : data.entrySet()) {
						// A line is replaced when it contains the key anywhere, not only as its
						// prefix. The first matching entry in the map's iteration order wins.
						if (line.contains(entryData.getKey())) {
							line = entryData.getKey() + "=" + entryData.getValue();
							alreadyInTheFile.add(entryData.getKey());
							break;
						}
					}
				}
				stringBuilder.append(line + "\n");
				logger.info("Gravando linha: " + line);
				line = bufferedReader.readLine();
			}
			if (alreadyInTheFile.size() != data.size()) {
				// Keys that matched no line are appended after the existing content.
				for (Map.Entry<String, String> entryData : data.entrySet()) {
					// Check if the title is not in the file already to add to the final
					if (!alreadyInTheFile.contains(entryData.getKey())) {
						line = entryData.getKey() + "=" + entryData.getValue();
						stringBuilder.append(line + "\n");
					}
				}
			}
			bufferedReader.close();

			// The file is rewritten in full from the buffer, so the file is only changed here,
			// after all lines have been read.
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(temp));
			bufferedWriter.write(stringBuilder.toString());
			bufferedWriter.close();
			return true;
		}
		return false;
	}

	/**
	 * Looks in the Windows personal store through the SunMSCAPI provider, loaded without stream or
	 * password. Returns true only when an alias equals the name and its certificate is inside its
	 * validity window. Returns false when it is expired, not yet valid or absent. Validity
	 * failures of other aliases are ignored.
	 */
	public static boolean checkCertificateIsValid(String certificateName)
			throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException{
		logger.error("Validando certificado: " + certificateName);
		KeyStore ks =null;
		ks = KeyStore.getInstance(WINDOWS_PERSONAL_STORE, WINDOWS_DEFAULT_CERTIFICATE_PROVIDER );
		ks.load(null, null);
		Enumeration<String> aliasEnum = ks.aliases();
		X509Certificate cert = null;

		while (aliasEnum.hasMoreElements()) {
			String aliasKey = aliasEnum.nextElement();
			cert = null;
			try {
				cert = (X509Certificate) ks.getCertificate(aliasKey);
				cert.checkValidity();
				if (aliasKey.equals(certificateName)) {
					return true;
				}
			} catch (CertificateExpiredException e) {
				if (aliasKey.equals(certificateName)) {
					logger.error("Certificado " + aliasKey + " vencido em " + cert.getNotAfter().toString() + " ("
							+ cert.getIssuerDN().getName() + ")");
					return false;
				}
			} catch (CertificateNotYetValidException e) {
				if (aliasKey.equals(certificateName)) {
					logger.error("Certificado " + aliasKey + " fora do prazo em " + cert.getNotBefore().toString()
							+ " (" + cert.getIssuerDN().getName() + ")");
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the cached map only when the flag is set and the map is non-empty, otherwise null.
	 * Expects setSystemConfigurations to have loaded the map once the flag is true.
	 */
	public static Map<String, String> configurationBackupExist() {
		if (isStorageconfig() && !systemConfigurations.isEmpty()) {
			return systemConfigurations;
		}
		return null;
	}

	public static boolean isStorageconfig() {
		return storageconfig;
	}

	public static void setStorageconfig(boolean storageconfig) {
		ConnectionConfiguration.storageconfig = storageconfig;
	}

	public static LinkedHashMap<String, String> getSystemConfigurations() {
		return systemConfigurations;
	}

	/**
	 * Re-reads the file from disk on every call, replacing the cached map.
	 */
	public static void setSystemConfigurations() throws IOException {
		ConnectionConfiguration.systemConfigurations = ConnectionConfiguration.readSystemConfigurationFile();
	}

	public static void setSystemConfigurationFile(String systemConfigurationFile) {
		ConnectionConfiguration.SYSTEM_CONFIGURATION_FILE = systemConfigurationFile;
		logger.info("Setting system file:" + SYSTEM_CONFIGURATION_FILE);
	}

}

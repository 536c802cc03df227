/*
 * Carries the state of one Siscomex navigation: workspace folders, zip files, the child INI
 * configuration, login and error flags, the JSON parts and method name, and a lazily built import
 * service. Static synchronized methods keep a count of running processes per child workspace,
 * keyed by absolute path. The first get, add or subtract for a path creates a zero entry, and
 * subtract never goes below zero. A static collection of return zip files is shared by all
 * contexts. The clone method copies fields by reference, so the clones share the same collections,
 * files, INI object and service.
 */
package com.dortevan.suitegtm.importit.siscomexweb.context;

import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.service.TrSwSiscomexImpService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.ini4j.Wini;

/**
 * Classe para conter as informacoes do ambiente de rede.
 */
public class SiscomexWebContext extends AbstractWebNavigationContext {
	
	/**
	 * Keyed by absolute path string, and the File overloads convert to that form. Every access
	 * goes through a static synchronized method, so the class monitor guards it.
	 */
	private static HashMap<String, Integer> quantidadeProcessosEmExecucao = new HashMap<String, Integer>();
	
	/**
	 * Created lazily by its getter and static, so every context and every thread sees the same
	 * collection.
	 */
	private static Collection<File> actionReturnZipFileCollection; // Coleção que guarda o arquivo ZIP de retorno de cada thread.
	
	private File mainWorkspaceFolder;
	private File mainZipFile;
	private Collection<File> actionZipFileCollection;
	private File childZip;
	private File childWorkspaceFolder;
	private Wini childWini;
	private boolean isLoginDone = false;
	private String jsonParts;
	private String method;
	private boolean hasError = false;
	private String certificateDocument;
	private TrSwSiscomexImpService siscomexImpService;
	/**
	 * Kept so that clone can call the constructor with the same parameters.
	 */
	private String[] applicationParameters;
	
	public SiscomexWebContext(String... applicationParameters) {
		super(applicationParameters);
		this.applicationParameters = applicationParameters;
	}
	
	public File getMainZipFile() {
		return mainZipFile;
	}

	public void setMainZipFile(File mainZipFile) {
		this.mainZipFile = mainZipFile;
	}

	public File getMainWorkspaceFolder() {
		return mainWorkspaceFolder;
	}
	
	public void setMainWorkspaceFolder(File mainWorkspaceFolder) {
		this.mainWorkspaceFolder = mainWorkspaceFolder;
	}
	
	public Collection<File> getActionZipFileCollection() {
		return actionZipFileCollection;
	}
	
	public void setActionZipFileCollection(Collection<File> actionZipFileCollection) {
		this.actionZipFileCollection = actionZipFileCollection;
	}

	public File getChildZip() {
		return childZip;
	}
	
	public void setChildZip(File childZip) {
		this.childZip = childZip;
	}
	
	public File getChildWorkspaceFolder() {
		return this.childWorkspaceFolder;
	}
	
	public void setChildWorkspaceFolder(File childWorkspaceFolder) {
		this.childWorkspaceFolder = childWorkspaceFolder;
	}
	
	public Wini getChildWini() {
		return childWini;
	}

	public void setChildWini(Wini childWini) {
		this.childWini = childWini;
	}
	
	public boolean isLoginDone() {
		return isLoginDone;
	}

	public void setLoginDone(boolean isLoginDone) {
		this.isLoginDone = isLoginDone;
	}
	
	public String getJsonParts() {
		return jsonParts;
	}

	public void setJsonParts(String jsonParts) {
		this.jsonParts = jsonParts;
	}
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	public boolean isHasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	/**
	 * Built on the first call from the childWini file path and the certificate document, so both
	 * must be set beforehand. A null childWini raises a NullPointerException. Later changes to
	 * either value do not rebuild the cached service.
	 */
	public TrSwSiscomexImpService getSiscomexImpService() {
		if (siscomexImpService == null) {
			siscomexImpService = new TrSwSiscomexImpService(getChildWini().getFile().getAbsolutePath(), getCertificateDocument());
		}
		return siscomexImpService;
	}
	
	public String getCertificateDocument() {
		return certificateDocument;
	}

	public void setCertificateDocument(String document) {
		certificateDocument = document;
	}

	public static synchronized int getQuantidadeProcessosEmExecucao(File childWorkspaceFolder) {
		return getQuantidadeProcessosEmExecucao(childWorkspaceFolder.getAbsolutePath());
	}
	
	/**
	 * An unseen folder gets a zero entry and returns 0, so callers never receive null.
	 */
	public static synchronized int getQuantidadeProcessosEmExecucao(String childWorkspaceFolder) {
		if (!quantidadeProcessosEmExecucao.containsKey(childWorkspaceFolder)) {
			quantidadeProcessosEmExecucao.put(childWorkspaceFolder, 0);
		}
		return quantidadeProcessosEmExecucao.get(childWorkspaceFolder);
	}
	
	public static synchronized void addQuantidadeProcessosEmExecucao(File childWorkspaceFolder) {
		addQuantidadeProcessosEmExecucao(childWorkspaceFolder.getAbsolutePath());
	}
	
	/**
	 * Read-modify-write under the class lock. For example, a new path goes from no entry to 0 and
	 * then to 1.
	 */
	public static synchronized void addQuantidadeProcessosEmExecucao(String childWorkspaceFolder) {
		if (!quantidadeProcessosEmExecucao.containsKey(childWorkspaceFolder)) {
			quantidadeProcessosEmExecucao.put(childWorkspaceFolder, 0);
		}
		quantidadeProcessosEmExecucao.put(childWorkspaceFolder, quantidadeProcessosEmExecucao.get(childWorkspaceFolder) + 1);
	}
	
	public static synchronized void subtractQuantidadeProcessosEmExecucao(File childWorkspaceFolder) {
		subtractQuantidadeProcessosEmExecucao(childWorkspaceFolder.getAbsolutePath());
	}
	
	/**
	 * Decrements only a positive count. A value of 2 becomes 1, while 0 stays 0, so extra
	 * subtracts cannot make the count negative.
	 */
	public static synchronized void subtractQuantidadeProcessosEmExecucao(String childWorkspaceFolder) {
		if (!quantidadeProcessosEmExecucao.containsKey(childWorkspaceFolder)) {
			quantidadeProcessosEmExecucao.put(childWorkspaceFolder, 0);
		}
		if (quantidadeProcessosEmExecucao.get(childWorkspaceFolder) > 0) {
			quantidadeProcessosEmExecucao.put(childWorkspaceFolder, quantidadeProcessosEmExecucao.get(childWorkspaceFolder) - 1);
		}
	}
	
	/**
	 * Creation is synchronized, so concurrent first calls all get the same list instance.
	 */
	public static synchronized Collection<File> getActionReturnZipFileCollection() {
		if (actionReturnZipFileCollection == null) {
			actionReturnZipFileCollection = new ArrayList<File>();
		}
		return actionReturnZipFileCollection;
	}
	
	@Override
	public SiscomexWebContext clone() {
		SiscomexWebContext clone = new SiscomexWebContext(this.applicationParameters);
		
		clone.mainWorkspaceFolder = this.mainWorkspaceFolder;
		clone.mainZipFile = this.mainZipFile;
		// The reference is copied, so adding to the collection through either context changes
		// both.
		clone.actionZipFileCollection =  this.actionZipFileCollection;
		clone.childZip = this.childZip;
		clone.childWorkspaceFolder = this.childWorkspaceFolder;
		clone.childWini = this.childWini;
		clone.isLoginDone = this.isLoginDone;
		clone.jsonParts = this.jsonParts;
		clone.method = this.method;
		clone.hasError = this.hasError;
		clone.certificateDocument = this.certificateDocument;
		// Sharing the cached service means a clone reuses it instead of building a new one from
		// its own childWini.
		clone.siscomexImpService = this.siscomexImpService;
		clone.applicationParameters = this.applicationParameters;

		return clone;
	}

}

/*
 * Carries the state of one processing run between chained actions: the main workspace and zip, the
 * current child's zip, folder and ini, the zips produced for return, session tokens, the parsed
 * page, the web-service URL and the certificate-cancelled flag. Most members are plain get/set
 * pairs with no defaults, so a getter returns null until some action sets it. Two members behave
 * differently: the return-zip collection is created on first access, and the Portal Unico service
 * is built on demand from the current child ini and dropped whenever a new child ini is set.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.context;

import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.service.TrSwPortalUnicoService;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.util.TrSwPortalUnicoPerfilEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.ini4j.Wini;
import org.jsoup.nodes.Document;

public class WebContext  extends AbstractWebNavigationContext {

    private File mainWorkspaceFolder;

    private File mainZipFile;

    private Collection<File> actionZipFileCollection;

    /**
     * Filled by ZipChildFileToWorkspaceAction with one entry per rezipped child, and read by
     * ZipMainFileToWorkspaceAction.
     */
    private Collection<File> actionReturnZipFileCollection;

    private File childZip;

    private File childWorkspaceFolder;

    private Wini childWini;

    private Document document;

    private String token;

	private String xCSRFToken;

	private String xCSRFExpiration;

	/**
	 * Set by FindDueAction when the service reports a cancelled certificate authentication;
	 * ProcessChildZipAction checks it before doing any work for a child.
	 */
	private boolean certificateCanceled;

	private String urlWs;
    
    private TrSwPortalUnicoService portalUnicoService;


    public WebContext(final String... applicationParameters) {
        super(applicationParameters);
    }

    public File getMainZipFile() {
        return mainZipFile;
    }

    public void setMainZipFile(final File mainZipFile) {
        this.mainZipFile = mainZipFile;
    }

    public File getMainWorkspaceFolder() {
        return mainWorkspaceFolder;
    }

    public void setMainWorkspaceFolder(final File mainWorkspaceFolder) {
        this.mainWorkspaceFolder = mainWorkspaceFolder;
    }

    public Collection<File> getActionZipFileCollection() {
        return actionZipFileCollection;
    }

    public void setActionZipFileCollection(final Collection<File> actionZipFileCollection) {
        this.actionZipFileCollection = actionZipFileCollection;
    }

    public File getChildZip() {
        return childZip;
    }

    public void setChildZip(final File childZip) {
        this.childZip = childZip;
    }

    public File getChildWorkspaceFolder() {
        return childWorkspaceFolder;
    }

    public void setChildWorkspaceFolder(final File childWorkspaceFolder) {
        this.childWorkspaceFolder = childWorkspaceFolder;
    }

    public Wini getChildWini() {
        return childWini;
    }

    public void setChildWini(final Wini childWini) {
        this.childWini = childWini;
        // Dropping the service forces getPortalUnicoService to rebuild it from the new ini's path,
        // so a child never reuses the previous child's service.
        this.portalUnicoService = null;
    }

    public Collection<File> getActionReturnZipFileCollection() {
    	// Never returns null: an unset or null collection is replaced by an empty ArrayList that
    	// later calls reuse.
    	if(actionReturnZipFileCollection == null) {
    		actionReturnZipFileCollection = new ArrayList<File>();
    	}
        return actionReturnZipFileCollection;
    }

    public void setActionReturnZipFileCollection(final Collection<File> actionReturnZipFileCollection) {
        this.actionReturnZipFileCollection = actionReturnZipFileCollection;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

	public String getxCSRFToken() {
		return xCSRFToken;
	}

	public void setxCSRFToken(String xCSRFToken) {
		this.xCSRFToken = xCSRFToken;
	}

	public String getxCSRFExpiration() {
		return xCSRFExpiration;
	}

	public void setxCSRFExpiration(String xCSRFExpiration) {
		this.xCSRFExpiration = xCSRFExpiration;
	}

	public boolean isCertificateCanceled() {
		return certificateCanceled;
	}

	public void setCertificateCanceled(boolean certificateCanceled) {
		this.certificateCanceled = certificateCanceled;
	}

	public String getUrlWs() {
		return urlWs;
	}

	public void setUrlWs(String urlWs) {
		this.urlWs = urlWs;
	}
    
	/**
	 * Lazily creates the Portal Unico service from the child ini file.
	 */
	public TrSwPortalUnicoService getPortalUnicoService() {
		// Requires a child ini loaded from a file; with no child ini, or an ini that has no file,
		// this fails with a NullPointerException.
		if(portalUnicoService == null) {
	    	portalUnicoService = new TrSwPortalUnicoService(getChildWini().getFile().getAbsolutePath(), 
	    			TrSwPortalUnicoPerfilEnum.IMPEXP);
	    }
		return portalUnicoService;
	}
}

/*
 * Validates the main zip path given as application parameter 0 and creates an empty workspace
 * folder for it, storing both on the context for later actions. The path must match the pattern
 * given to the constructor, whose group 1 is the root folder and group 2 the file name. The
 * workspace is root + workspaceFolderName + / + name, and an existing one is deleted first, so it
 * always starts empty.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class CheckAndPrepareWorkspaceAction extends AbstractWebConfigurationAction<WebContext> {

	Pattern zipFilePathPattern;
	String workspaceFolderName;
	
	public CheckAndPrepareWorkspaceAction(final String zipFilePathPattern, final String workspaceFolderName) {
		// Matching ignores case.
		this.zipFilePathPattern = Pattern.compile(zipFilePathPattern, Pattern.CASE_INSENSITIVE);
		this.workspaceFolderName = workspaceFolderName;
	}

	@Override
	protected int doConfigurationAction(WebContext navigationContext) throws EnvironmentConfigurationException {
		
		String filePath = navigationContext.getApplicationParameter(0);
		
		if (StringUtils.isEmpty(filePath)) {
			throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_PARAMETER_EXPECTED);
		}
		
		// Backslashes become slashes so Windows paths fit the slash-only pattern. E.g.
		// C:\x\DUE\7\Gerado\abc.zip with the DUE pattern and folder Enviado gives group 1
		// C:/x/DUE/7/, group 2 abc and workspace C:/x/DUE/7/Enviado/abc/.
		filePath = filePath.replaceAll("\\\\", "/").trim();
		final Matcher expectedMatcher = zipFilePathPattern.matcher(filePath);
		
		if(!expectedMatcher.matches()) {
			throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_PARAMETER_EXPECTED_SYNTAX, filePath);
		}
		
		final File zipFile = new File(filePath);
		
		if(!zipFile.exists()) {
			throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_PARAMETER_NOT_EXISTS, filePath);
		}
	
	    // The main zip is stored before the folder steps, so it is already set on the context even
	    // if deleting or creating the folder below fails.
	    navigationContext.setMainZipFile(zipFile);
	    
	    final String rootFolder = expectedMatcher.group(1);
	    final String fileName = expectedMatcher.group(2);
	    final File workspaceFolder = new File(rootFolder + workspaceFolderName + "/" + fileName + "/");
	    
	    // An existing folder is deleted together with all its contents. forceMkdir then creates it
	    // along with any missing parent folders.
	    if (workspaceFolder.exists()) {
	    	try {
				FileUtils.deleteDirectory(workspaceFolder);
			} catch (IOException e) {
				throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FOLDER_DELETE_EXISTENT_FAILED, e, workspaceFolder);
			}
	    }
	    
	    try {
			FileUtils.forceMkdir(workspaceFolder);
		} catch (IOException e) {
			throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FOLDER_CREATION_FAILED, e, workspaceFolder);
		}
	    
	    navigationContext.setMainWorkspaceFolder(workspaceFolder);
		// 0 is the only result this action returns; every failure is reported by exception.
		return 0;
	}
}

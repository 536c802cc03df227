package com.dortevan.suitegtm.importit.siscomexweb.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckAndPrepareWorkspaceAction extends AbstractWebConfigurationAction<SiscomexWebContext>
{
	private Logger logger = null;
	Pattern zipFilePathPattern;
	String workspaceFolderName;
	
	public CheckAndPrepareWorkspaceAction(String zipFilePathPattern, String workspaceFolderName)
	{
		// Case-insensitive. The pattern must match the whole path after backslashes become
		// slashes, and capture the root folder in group 1 and the file name in group 2.
		this.zipFilePathPattern = Pattern.compile(zipFilePathPattern, Pattern.CASE_INSENSITIVE);
		this.workspaceFolderName = workspaceFolderName;
	}

	@Override
	protected int doConfigurationAction(SiscomexWebContext navigationContext) throws EnvironmentConfigurationException
	{
		// The logger is named after the running thread and fetched again on every run.
		this.logger = LogManager.getLogger(Thread.currentThread().getName());
		this.logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_CHECK_AND_PREPARE_WORKSPACE));
		
		// check parameter validity
		String filePath = navigationContext.getApplicationParameter(0);
		if (StringUtils.isEmpty(filePath)) throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_PARAMETER_EXPECTED);
		
		// verify if file's path expected syntax
		filePath = filePath.replaceAll("\\\\", "/").trim();
		Matcher expectedMatcher = this.zipFilePathPattern.matcher(filePath);
		if (!expectedMatcher.matches()) throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_PARAMETER_EXPECTED_SYNTAX, filePath);

		// check if file truly exists
		File zipFile = new File(filePath);
		if (!zipFile.exists()) throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_PARAMETER_NOT_EXISTS, filePath);
		navigationContext.setMainZipFile(zipFile);
		
		// prepare the workspace folder
		String rootFolder = expectedMatcher.group(1);
		String fileName = expectedMatcher.group(2);
		// Group 1 is joined without a separator, so it must end with "/". For example, root
		// "C:/in/", folder "ws" and name "lote1" give "C:/in/ws/lote1/".
		File workspaceFolder = new File(rootFolder+workspaceFolderName+"/"+fileName+"/");
		// Any earlier workspace for this file is deleted with all its contents, so every run
		// starts from an empty folder.
		if (workspaceFolder.exists()) try { FileUtils.deleteDirectory(workspaceFolder); } catch (IOException e){ throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FOLDER_DELETE_EXISTENT_FAILED, e, workspaceFolder); }
		try { FileUtils.forceMkdir(workspaceFolder); } catch (IOException e){ throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FOLDER_CREATION_FAILED, e, workspaceFolder); }
		this.logger.info(I18nUtils.getMessage(MessageKey.SW_SISCOMEX_WEB_WORKSPACE_FOLDER_INFO, workspaceFolder));
		navigationContext.setMainWorkspaceFolder(workspaceFolder);

		return 0;
	}
}

/*
 * Extracts the current child zip into the child workspace folder and loads the INI file found
 * there into the context as the child Wini. It reads the child zip and its folder from the
 * context, so both must be set before it runs.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.ini4j.Wini;

public class UnzipChildFileToWorkspaceAction extends AbstractWebConfigurationAction<WebContext> {

    @Override
    protected int doConfigurationAction(final WebContext navigationContext) throws EnvironmentConfigurationException {
    	
        final File zipFile = navigationContext.getChildZip();
        
        final File workspace = navigationContext.getChildWorkspaceFolder();
        try {
            final ZipFile childZipFile = new ZipFile(zipFile);
            for (Object header : childZipFile.getFileHeaders()) {
                // Every entry name goes through the check before extractAll, so the check sees all
                // entries before any file is written.
                UnzipMainFileToWorkspaceAction.checkEntryDestination(workspace, ((FileHeader) header).getFileName());
            }
            childZipFile.extractAll(workspace.getPath());
            // The child zip is deleted only after extractAll returns. On ZipException it is kept,
            // and the error names it.
            zipFile.delete();
        } catch (ZipException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_FILE_UNCOMPRESS_FAILED, e,
                zipFile.getName());
        }

        // Only the top level of the workspace is searched, without recursion. With several .ini
        // files the first one the iterator returns is used, and listFiles gives no defined order.
        final Collection<File> iniFiles = FileUtils.listFiles(workspace, new String[] { "ini" }, false);
        if (CollectionUtils.isEmpty(iniFiles)) {
            throw new EnvironmentConfigurationException(MessageKey.SW_SISCOMEX_WEB_CHILD_ZIP_INI_NONEXISTENT,
                    zipFile.getName());
        }
        
        final File childIniFile = iniFiles.iterator().next();
        final Wini wini = IniUtils.loadWiniInstance(childIniFile);
        // The CP1252 encoding is set on the config only after loadWiniInstance has returned.
        wini.getConfig().setFileEncoding(Charset.forName("CP1252"));
        navigationContext.setChildWini(wini);
        return 0;
    }

}

/*
 * Runs one navigation over a zip whose path comes from the command-line arguments.
 * beforeNavigation checks the path, prepares a workspace folder and unzips the main file.
 * doNavigation runs ProcessChildZipAction once for each child zip the context lists, and
 * afterNavigation zips the result back. The steps share state only through the WebContext built in
 * the constructor from the arguments.
 */
package com.dortevan.suitegtm.commons.webnavigation.due;

import com.dortevan.suitegtm.commons.webnavigation.AbstractWebNavigationSolution;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.due.action.configuration.CheckAndPrepareWorkspaceAction;
import com.dortevan.suitegtm.commons.webnavigation.due.action.configuration.ProcessChildZipAction;
import com.dortevan.suitegtm.commons.webnavigation.due.action.configuration.UnzipMainFileToWorkspaceAction;
import com.dortevan.suitegtm.commons.webnavigation.due.action.configuration.ZipMainFileToWorkspaceAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.legacy.exception.TrSwException;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

public class WebSolution extends AbstractWebNavigationSolution<WebContext> {
    
    public static final Logger logger = Logger.getLogger(WebSolution.class);

    public final Properties properties = new Properties();

    public WebSolution(String... applicationParameters) {
        super("Declara\u00e7\u00e3o \u00danica Exporta\u00e7\u00e3o", "2.1", new WebContext(applicationParameters));

        try {
            // getResourceAsStream returns null when project.properties is not on the classpath,
            // and Properties.load then throws. That failure, like any other here, is only logged
            // and the application version is not replaced.
            properties.load(this.getClass().getClassLoader().getResourceAsStream("project.properties"));
            String version = properties.getProperty("version");
            // A missing key is appended as the text null. With all keys present the result reads
            // like 1.4 (suite: S) (government: G) (build date: D).
            version += " (suite: " + properties.getProperty("suite") + ")";
            version += " (government: " + properties.getProperty("government") + ")";
            version += " (build date: " + properties.getProperty("build.date") + ")";
            this.setApplicationVersion(version);
        } catch (final Exception e) {
            logger.error(TrSwException.getStackTrace(e));
        }
    }

    @Override
    protected void beforeNavigation(WebContext navigationContext) throws EnvironmentConfigurationException {
        try {
            // The DUE path pattern is tried first. Any exception from it, including a path that
            // does not match, falls back to the LPCO pattern, whose own failure propagates to the
            // caller.
            doConfigurationAction(
                new CheckAndPrepareWorkspaceAction("^(.*/DUE/[^/]+/)Gerado/([^/]+).zip$", "Enviado"));
        } catch(Exception e) {
            logger.debug("Verificando se \u00e9 um envio de LPCO...");
            doConfigurationAction(
                    new CheckAndPrepareWorkspaceAction("^(.*/LPCO/[^/]+/)Gerado/([^/]+).zip$", "Enviado"));
        }
        // Reached only after one of the two workspace checks succeeded.
        doConfigurationAction(new UnzipMainFileToWorkspaceAction());
    }

    @Override
    protected void doNavigation(WebContext context) throws WebNavigationException {
        // For each child zip the context is updated before the action runs, so the action sees the
        // current child. The folder is the zip path without its extension, e.g.
        // /w/Enviado/abc/part1.zip gives /w/Enviado/abc/part1.
        for (File childZip : context.getActionZipFileCollection()) {
            context.setChildZip(childZip);
            context.setChildWorkspaceFolder(new File(DataExtractionUtils.retrieveRegexGroupContent(childZip.getPath(),
                "^(.+)\\.zip$")));
            doAction(new ProcessChildZipAction());
        }
    }

    @Override
    protected void afterNavigation(WebContext context) throws WebNavigationException {
        doAction(new ZipMainFileToWorkspaceAction());
    }

    public static void main(String[] args) {

        // The flag defaults to true, and the last of showBtnClose or hideBtnClose in args decides
        // it. All args, flags included, are also passed to the context as application parameters.
        boolean exibeBotaoFechar = true;

        for (int i = 0; i < args.length; i++) {
            if ("showBtnClose".equals(args[i])) {
                exibeBotaoFechar = true;
            }
            if ("hideBtnClose".equals(args[i])) {
                exibeBotaoFechar = false;
            }
        }
        new WebSolution(args).run(exibeBotaoFechar);
    }

}

/*
 * Command-line entry point for an import tool that works with the Siscomex web site, built on a
 * generic web-navigation base class and a shared SiscomexWebContext. The constructor reads build
 * info from project.properties and turns program arguments into static settings: thread count,
 * dialog display, site address and storage configuration. The navigation hooks prepare a workspace
 * and unzip a main file, queue one ProcessChildZipAction thread per child zip, then zip the
 * result. Static state (application, numberOfThreads, MAIN_URL, b_erro) is shared by every
 * instance and thread, so main must build the instance before runThreads or putRequest use it.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import com.dortevan.suitegtm.commons.webnavigation.AbstractWebNavigationSolution;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.LabelKey;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.CheckAndPrepareWorkspaceAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ConnectionConfiguration;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ProcessChildZipAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.UnzipMainFileToWorkspaceAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ZipMainFileToWorkspaceAction;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebActionThread;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwExceptionUtils;
import com.dortevan.suitegtm.legacy.exception.TrSwException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebSolution extends AbstractWebNavigationSolution<SiscomexWebContext>
{
    public final static Logger logger = LogManager.getLogger(WebSolution.class);
    /**
     * Set only by main; putRequest reads it, so requests can be queued only after main has
     * assigned it.
     */
    private static WebSolution application = null;
    public final Properties properties = new Properties();	
    /**
     * Worker count handed to runThreads; stays 1 unless a valid -T option is given.
     */
    public static int numberOfThreads = 1;
    /**
     * Reset to false at the start of each doNavigation run.
     */
    public static boolean b_erro = false;
    /**
     * Default site address, replaced by the text after "-Url=" when that option is present.
     */
    public static String MAIN_URL = "https://www1c.siscomex.receita.fazenda.gov.br/";
    
    public WebSolution(String... applicationParameters)
    {
            super(I18nUtils.getLabel(LabelKey.SW_WEB_NAV_IMPORT_SISCOMEX_WEB_APP_NAME),
              I18nUtils.getLabel(LabelKey.SW_WEB_NAV_IMPORT_SISCOMEX_WEB_APP_VERSION),
              new SiscomexWebContext(applicationParameters));
        
        try
        {
                // If the resource is missing the stream is null and load throws; the catch only
                // logs it, and the version stays the localized label passed to super.
                this.properties.load(getClass().getClassLoader().getResourceAsStream("project.properties"));
                String version = this.properties.getProperty("version");
                // Example: version "2.1", suite "S", government "G", build.date "D" gives "2.1
                // (suite: S) (government: G) (build date: D)".
                version = version + " (suite: " + this.properties.getProperty("suite") + ")";
                version = version + " (government: " + this.properties.getProperty("government") + ")";
                version = version + " (build date: " + this.properties.getProperty("build.date") + ")";
                setApplicationVersion(version);
        }
        catch (Exception e)
        {
                logger.error(TrSwException.getStackTrace(e));
        }
        
        // Each argument is tested against every prefix on its own, so one argument can trigger
        // more than one branch.
        for (int i=0; i<getNavigationContext().getApplicationParametersCount(); i++) {
            if (getNavigationContext().getApplicationParameter(i).startsWith("-T")) 
            {
            	try 
            	{
            		// Example: "-T4" loses its "-T" and parses to 4; a non-numeric rest such as
            		// "-Tx" throws and is only logged.
            		int temp = Integer.valueOf(getNavigationContext().getApplicationParameter(i).replaceAll("-T", "")).intValue();
            		// Only 1 to 9 is accepted; 0, negative or 10 and above leave the previous
            		// thread count in place.
            		if (temp>0 && temp<10 )
            		numberOfThreads = temp;
            		else
                    logger.info("Numero de threads " + temp + " fora do limite de seguranca entre 0 e 10.");
            	} 
            	catch (Exception e) 
            	{
            		logger.error(TrSwException.getStackTrace(e));
            	}
            }
            logger.info("PARAMETRO:" + getNavigationContext().getApplicationParameter(i).toString());
            if (getNavigationContext().getApplicationParameter(i).startsWith("-SD")) 
            {
                logger.info("Removendo Dialogs: OK");
                ExibeDialog.setExibeDialog(false);
            }
            
            if (getNavigationContext().getApplicationParameter(i).startsWith("-Url="))
            {
                MAIN_URL = getNavigationContext().getApplicationParameter(i).substring("-Url=".length());
                logger.info("Endereco do site: " + MAIN_URL);
            }

            if(getNavigationContext().getApplicationParameter(i).startsWith("-StorageConfig"))
            {
                try {
                    // The path is everything after "-StorageConfig=", so the option must be
                    // written with the equals sign.
                    ConnectionConfiguration.setSystemConfigurationFile(getNavigationContext().getApplicationParameter(i).substring("-StorageConfig=".length()));
                    logger.info("Caminho do arquivo de configuracao: " +getNavigationContext().getApplicationParameter(i).substring("-StorageConfig=".length()));
                    ConnectionConfiguration.setStorageconfig(ConnectionConfiguration.createSystemConfigurationFile(3));
                    // Settings are loaded only when the flag set just above is true.
                    if(ConnectionConfiguration.isStorageconfig())
                    {
                        logger.info("Carregando informacoes do arquivo de configuracao");
                    	ConnectionConfiguration.setSystemConfigurations();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }            
        }
    }

    @Override
    protected void beforeNavigation(SiscomexWebContext navigationContext) throws EnvironmentConfigurationException
    {   
        logger.debug("## beforeNavigation");
        // Workspace is checked before unzipping; the pattern matches paths such as
        // "/data/Gerado/lote.zip", with groups "/data/" and "lote".
        doConfigurationAction(new CheckAndPrepareWorkspaceAction("^(.+/)Gerado/([^/]+).zip$", "Enviado"));
        doConfigurationAction(new UnzipMainFileToWorkspaceAction());
    }
	
    @Override
    protected void doNavigation(SiscomexWebContext navigationContext) throws WebNavigationException
    {
        navigationContext.setLoginDone(false);
        b_erro = false;
        // The context is changed for each child zip just before its thread is built, so each
        // thread is created with that zip and folder set.
        for (File childZip : navigationContext.getActionZipFileCollection())
        {			
            navigationContext.setChildZip(childZip);
            // The folder is the zip path minus ".zip": "/w/lote1.zip" gives "/w/lote1".
            navigationContext.setChildWorkspaceFolder(new File(DataExtractionUtils.retrieveRegexGroupContent(childZip.getPath(), "^(.+)\\.zip$")));
            putRequest(new SiscomexWebActionThread(new ProcessChildZipAction(),navigationContext));

        }
    }

    @Override
    protected void afterNavigation(SiscomexWebContext navigationContext) throws WebNavigationException
    {
        logger.debug("## afterNavigation");
        doAction(new ZipMainFileToWorkspaceAction());
    }

    public static void main(String[] args)
    {
        try
        {
            application = new WebSolution(args);
            // The constructor has already applied -T and -SD, so the thread count and dialog flag
            // read here reflect the arguments.
            application.runThreads(numberOfThreads, ExibeDialog.getExibeDialog(), ExibeDialog.getExibeDialog());
        }catch(Exception ex){
            logger.error(TrSwExceptionUtils.getStackTrace(ex));
        }
    }
    
    public static void putRequest(SiscomexWebActionThread request)
    {
    	try	{
			application.putRequestIntoQueue(request, ExibeDialog.getExibeDialog());
		} catch (InterruptedException e) {
			// an interrupted enqueue drops the request silently
		}
    }

    /**
     * Sets file.encoding and, through reflection on the private static defaultCharset field,
     * replaces the cached default so later Charset.defaultCharset() calls return ISO-8859-1; any
     * exception, such as a missing field or denied access, is printed and ignored.
     */
    public static void setAnsiDefaultCharset() {
        try {
            System.setProperty("file.encoding","ISO-8859-1");
            Field charset = Charset.class.getDeclaredField("defaultCharset");
                charset.setAccessible(true);
            charset.set(null,Charset.forName("ISO-8859-1"));         
        } catch (Exception e) {
                e.printStackTrace();
        }		
    }
	
    
    /**
     * Same as setAnsiDefaultCharset but with UTF-8.
     */
    public static void setUTF8DefaultCharset() { 
        try {
            System.setProperty("file.encoding","UTF-8");
            Field charset = Charset.class.getDeclaredField("defaultCharset");
                charset.setAccessible(true);
            charset.set(null,Charset.forName("UTF-8"));         
        } catch (Exception e) {
                e.printStackTrace();
        }		
}
    
	/**
	 * General form of the two methods above; an unknown or null encoding name makes
	 * Charset.forName throw after the property is already set, and that exception is only printed.
	 */
	public static void setDefaultCharset(String systemEncode) {
        try {
		        System.setProperty("file.encoding",systemEncode);
		        Field charset = Charset.class.getDeclaredField("defaultCharset");
		            charset.setAccessible(true);
		        charset.set(null,Charset.forName(systemEncode));         
		    } catch (Exception e) {
		            e.printStackTrace();
		    }		
	}	
}

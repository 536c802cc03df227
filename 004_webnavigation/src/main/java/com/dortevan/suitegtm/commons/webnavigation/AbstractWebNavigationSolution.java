/*
 * Runs one web navigation job in a fixed order: it logs a header, shows a loading window, calls
 * beforeNavigation, doNavigation and afterNavigation with the same context, closes the loading
 * window and shows a completion message. Subclasses supply the three steps and run single actions
 * through doAction and doConfigurationAction, which share the context and the web client instance
 * name. Any exception from these steps is caught inside run, the loading window is closed and the
 * error is logged, so run itself returns normally.
 */
package com.dortevan.suitegtm.commons.webnavigation;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationRuntimeException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.commons.webnavigation.logger.LoggerUtils;

import org.apache.log4j.Logger;

/**
 * 
 * Esta classe tem por objetivo, fazer a navegação web através de classes que interagem com um HttpClient.
 * 
 */
public abstract class AbstractWebNavigationSolution<T extends AbstractWebNavigationContext> {
	
	/**
	 * Shared state handed to every step and action; it is null after the two-argument constructor
	 * and must be set with the setter before run.
	 */
	private T navigationContext;
	private String applicationName;
	private String applicationVersion;
	/**
	 * Copied into each action just before it is called, so every action of one solution uses the
	 * same named client instance unless the setter changes it.
	 */
	private String webClientInstanceName = "default_instance";
	
	public AbstractWebNavigationSolution(String applicationName, String applicationVersion) {
		this(applicationName, applicationVersion, null);
	}

	public AbstractWebNavigationSolution(String applicationName, String applicationVersion, T navigationContext) {
		this.setApplicationName(applicationName);
		this.setApplicationVersion(applicationVersion);
		this.setNavigationContext(navigationContext);
	}
	
	public void run() {
	    String message;
	    String title;
		try {
			LoggerUtils.logExecutionHeader(applicationName, applicationVersion);
			
			// Checked inside the try, so this error goes through the same catch block and is
			// logged as a navigation exception.
			if (navigationContext == null) {
				throw new WebNavigationRuntimeException("Implementation error! Navigation Context must be setup prior to execute run method.");
			}

            message = "Localizando Certificado Digital...";
            title = "Certificado Digital";
			// Mostra a janela de loading
			Dialog.showDialog(message, title,false);
			
			// The configuration step runs first and may fail with
			// EnvironmentConfigurationException; all three steps receive the same context object.
			beforeNavigation(navigationContext);
			doNavigation(navigationContext);
			afterNavigation(navigationContext);

			// Finaliza a janela de loading sem erros
			Dialog.dialogDispose(true);

            message = "Processo finalizado.";
            title = "Aviso";
			// Mostra a janela de finalizado.
			Dialog.showDialog(message, title, true);
		} catch (Exception e) {
			Exception rootException = e;
			
			// Fecha janela de loading.
			Dialog.dialogDispose(false);
			
			//forçando o recuperado do tipo correto
			Throwable current = rootException;
			// Walks the whole cause chain and keeps the deepest navigation exception; if there is
			// none, rootException stays the caught exception. Example: RuntimeException wrapping
			// WebNavigationException wrapping IOException selects the WebNavigationException.
			do {
				if ((current instanceof WebNavigationException)
						|| (current instanceof WebNavigationRuntimeException)) {
					rootException = (Exception) current;
				}
				current = current.getCause(); 
			} while (current != null);
			
			//logando exception de acordo com tipo!
			Logger logger = Logger.getLogger(getClass());
			if ((rootException instanceof WebNavigationException) 
					|| (rootException instanceof WebNavigationRuntimeException)) {
				logger.error(rootException.getLocalizedMessage());
				// In the example above, this logs the IOException's simple class name and message
				// through the localized root-cause template.
				if (rootException.getCause() != null) {
					logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_ROOT_CAUSE_EXCEPTION,
							rootException.getCause().getClass().getSimpleName(), rootException.getCause().getLocalizedMessage()));
				}
				if (logger.isDebugEnabled()) {
					// The stack trace goes to standard error, not through the logger, and only
					// when debug logging is enabled.
					rootException.printStackTrace();
				}
			} else {
				// Any other exception gets a generic localized message, followed by its own class
				// name and message.
				logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_UNEXPECTED_ERROR));
				logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_ROOT_CAUSE_EXCEPTION, 
						rootException.getClass().getSimpleName(), rootException.getLocalizedMessage()));
			}

		}
	}

	/**
	 * Returns whatever callAction returns; the instance name is set first so the action sees the
	 * solution's current value.
	 */
	protected int doAction(AbstractWebAction<T> action) throws WebNavigationException {
		//setting config name to action
		action.setWebClientInstanceName(getWebClientInstanceName());
		return action.callAction(getNavigationContext());
	}
	
	/**
	 * Same pattern as doAction for configuration actions, whose failures arrive as
	 * EnvironmentConfigurationException.
	 */
	protected int doConfigurationAction(AbstractWebConfigurationAction<T> action) throws EnvironmentConfigurationException {
		//setting config name to action
		action.setWebClientInstanceName(getWebClientInstanceName());
		return action.callConfigurationAction(getNavigationContext());
	}

	protected abstract void beforeNavigation(T navigationContext) throws EnvironmentConfigurationException;

	protected abstract void doNavigation(T navigationContext) throws WebNavigationException ;

	protected abstract void afterNavigation(T navigationContext) throws WebNavigationException;

	public T getNavigationContext() {
		return navigationContext;
	}

	public void setNavigationContext(T webNavigationContext) {
		navigationContext = webNavigationContext;
	}

	public String getApplicationName() {
		return applicationName;
	}

	protected void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	protected void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public String getWebClientInstanceName() {
		return webClientInstanceName;
	}

	public void setWebClientInstanceName(String webClientInstanceName) {
		this.webClientInstanceName = webClientInstanceName;
	}

}

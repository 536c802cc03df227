/*
 * Runs one web navigation job as a fixed sequence of steps that subclasses fill in. run logs a
 * header and calls runCrawler. runCrawler checks that a navigation context has been set,
 * optionally shows a dialog, then calls beforeNavigation, doNavigation and afterNavigation in that
 * order, all on the same context. run catches any exception and logs it instead of rethrowing it.
 * Subclasses call actions through doAction and doConfigurationAction, which pass the current web
 * client instance name and context to each action.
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

public abstract class AbstractWebNavigationSolution<T extends AbstractWebNavigationContext>{

	private T navigationContext;

	private String applicationName;
	private String applicationVersion;
	/**
	 * Every action run through doAction or doConfigurationAction gets this name unless
	 * setWebClientInstanceName replaces it.
	 */
	private String webClientInstanceName = "default_instance";
	
	
	public AbstractWebNavigationSolution(String applicationName, String applicationVersion) {
		// The context stays null here, so setNavigationContext must be called before run, or
		// runCrawler throws.
		this(applicationName, applicationVersion, null);
	}

	public AbstractWebNavigationSolution(String applicationName, String applicationVersion, T navigationContext) {
		setApplicationName(applicationName);
		setApplicationVersion(applicationVersion);
		setNavigationContext(navigationContext);
	}

	public void logExecutionHeader(){
		LoggerUtils.logExecutionHeader(applicationName, applicationVersion);
	}
	
	public void run() {
		run(true);
	}

	/**
	 * The progress dialog is always requested here; exibirFechar only decides whether the final
	 * "Processo finalizado." notice appears.
	 */
	public void run(boolean exibirFechar) {
		try {
			logExecutionHeader();
			runCrawler(true, exibirFechar);
		} catch (Exception e) {

			Throwable cause = e;
			Logger logger = null;

			// Walks the cause chain down to its root, keeping in e the deepest
			// WebNavigationException or WebNavigationRuntimeException. For example, a
			// RuntimeException wrapping a WebNavigationException that wraps an IOException leaves
			// e as the WebNavigationException. If the chain has no such exception, e stays the
			// original.
			while (true) {
				if (cause instanceof WebNavigationException || cause instanceof WebNavigationRuntimeException) {
					e = (Exception) cause;
				}
				 
				if (cause.getCause() == null) {
					break;
				}
				cause = cause.getCause();
			}

			logger = Logger.getLogger(getClass());
			// Known navigation errors log their own message plus their direct cause, and print the
			// stack trace only when debug logging is on.
			if (e instanceof WebNavigationException || e instanceof WebNavigationRuntimeException) {
				logger.error(e.getLocalizedMessage());

				if (e.getCause() != null) {
					logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_ROOT_CAUSE_EXCEPTION, e.getCause().getClass().getSimpleName(), e.getCause().getLocalizedMessage()));
				}

				if (logger.isDebugEnabled()) {
					e.printStackTrace();
				}

			} else {
				// Any other exception is logged as unexpected, with its class name and message.
				logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_UNEXPECTED_ERROR));
				logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_ROOT_CAUSE_EXCEPTION, e.getClass().getSimpleName(), e.getLocalizedMessage()));
			}

		}
	}
	
	public void runCrawler(boolean exibirDialog) throws Exception{
		runCrawler(exibirDialog, true);
	}
	
	public void runCrawler(boolean exibirDialog, boolean exibirFechar) throws Exception {
		try {
			// This check sits inside the try, so a missing context still goes through the catch
			// below before propagating.
			if (navigationContext == null) {
				throw new WebNavigationRuntimeException("Implementation error! Navigation Context must be setup prior to execute run method.");
			}
			// Exibindo Dialog
			if (exibirDialog) {
				String mensagem = "Localizando Certificado Digital...";
				String titulo = "Certificado Digital";
				Dialog.showDialog(mensagem, titulo, false);
			}
			// The hooks always run in this order, and a failure in any of them skips the rest.
			beforeNavigation(navigationContext);
			doNavigation(navigationContext);
			afterNavigation(navigationContext);
			// Dialog fechando
			if (exibirDialog) {
				// The progress dialog is disposed before the completion notice opens, so the two
				// are never shown together.
				Dialog.dialogDispose(true);
				// Dialog finalizando
				if (exibirFechar) {
					String mensagem = "Processo finalizado.";
					String titulo = "Aviso";
					Dialog.showDialog(mensagem, titulo, true);
				}
			}
		} catch (Exception e) {
			// On failure the dialog is disposed with false, and the same exception is rethrown so
			// run can log it.
			if (exibirDialog)
				Dialog.dialogDispose(false);

			throw e;
		}
	}

	/**
	 * Sets the instance name on each call and returns the action's result unchanged.
	 */
	protected int doAction(AbstractWebAction<T> action) throws WebNavigationException {
		action.setWebClientInstanceName(getWebClientInstanceName());
		return action.callAction(getNavigationContext());
	}

	/**
	 * Works the same way as doAction, but for configuration actions, which declare
	 * EnvironmentConfigurationException.
	 */
	protected int doConfigurationAction(AbstractWebConfigurationAction<T> action) throws EnvironmentConfigurationException {
		action.setWebClientInstanceName(getWebClientInstanceName());
		return action.callConfigurationAction(getNavigationContext());
	}

	protected abstract void beforeNavigation(T navigationContext) throws EnvironmentConfigurationException;

	protected abstract void doNavigation(T navigationContext) throws WebNavigationException;

	protected abstract void afterNavigation(T navigationContext) throws WebNavigationException;

	public T getNavigationContext() {
		return navigationContext;
	}

	public void setNavigationContext(T webNavigationContext) {
		this.navigationContext = webNavigationContext;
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

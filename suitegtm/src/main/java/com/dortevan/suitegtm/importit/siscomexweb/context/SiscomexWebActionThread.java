/*
 * Runs one Siscomex web action on its own thread and, once navigation ends, compacts the child
 * workspace result. It does this only when the per-folder process counter in SiscomexWebContext
 * reads zero or less. The work is done under a static lock shared by all instances: it chains
 * ZipChildFileToWorkspaceAction, optionally shows a progress message, and then wakes one thread
 * waiting on that lock. Nothing runs before navigation.
 */
package com.dortevan.suitegtm.importit.siscomexweb.context;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.thread.AbstractWebActionThread;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ZipChildFileToWorkspaceAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiscomexWebActionThread extends AbstractWebActionThread<SiscomexWebContext> {
	
	/**
	 * Static monitor shared by every instance, so at most one thread zips at a time, and the same
	 * object is used for the notify after zipping.
	 */
	public static Object lock = new Object();
	
	private Logger logger = null;
	/**
	 * Evaluated once per instance at construction, so later changes to the dialog setting do not
	 * affect a thread already built.
	 */
	boolean exibeDialog = ExibeDialog.getExibeDialog();
	
	public SiscomexWebActionThread(AbstractWebAction<SiscomexWebContext> webAction, SiscomexWebContext navigationContext) {
		super(webAction, navigationContext);
		// The logger is named after the thread that constructs this object, which is not
		// necessarily the thread that later runs the action.
		logger = LogManager.getLogger(Thread.currentThread().getName());
	}

	public SiscomexWebActionThread(AbstractWebAction<SiscomexWebContext> webAction, SiscomexWebContext navigationContext, int waitTime) {
		super(webAction, navigationContext, waitTime);
		logger = LogManager.getLogger(Thread.currentThread().getName());
	}
	
	@Override
	public void beforeNavigation(SiscomexWebContext navigationContextOriginal, SiscomexWebContext navigationContextThread) throws EnvironmentConfigurationException {
		
	}
	
	@Override
	public void afterNavigation(SiscomexWebContext navigationContextOriginal, SiscomexWebContext navigationContextThread) throws WebNavigationException {
		logger.debug("Tentativa de compactar a resposta (processos em execucao: " + SiscomexWebContext.getQuantidadeProcessosEmExecucao(navigationContextThread.getChildWorkspaceFolder()) + ") ...");
		// The counter is read again here rather than reused from the log line, so the decision
		// uses the latest value for this child workspace folder.
		if (SiscomexWebContext.getQuantidadeProcessosEmExecucao(navigationContextThread.getChildWorkspaceFolder()) <= 0) {
			synchronized (lock) {
				if (exibeDialog) {
					DialogThreads.setMessage(navigationContextThread.getThreadNumber(), "Compactando resultado de resposta ...");
				}
				chainAction(ZipChildFileToWorkspaceAction.class);
				// Wakes one thread, if any, that is waiting on the shared lock, once the zip
				// action has been chained.
				lock.notify();
			}
		}
	}
	
}

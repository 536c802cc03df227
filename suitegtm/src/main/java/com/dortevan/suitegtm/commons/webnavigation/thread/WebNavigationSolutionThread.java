/*
 * Worker thread that repeatedly takes a request from the solution's queue, waits out its delay
 * with a countdown, and runs its action on the request's cloned context between the
 * beforeNavigation and afterNavigation hooks. It stops when the queue yields null, on
 * interruption, or on the first exception, which stays readable through getLastException. Progress
 * and status go to this thread's numbered slot in DialogThreads.
 */
package com.dortevan.suitegtm.commons.webnavigation.thread;

import com.dortevan.suitegtm.commons.webnavigation.AbstractWebNavigationSolution;
import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;

import java.util.Timer;

import org.apache.logging.log4j.ThreadContext;

public class WebNavigationSolutionThread<T extends AbstractWebNavigationContext> extends Thread {

	public static final String THREAD_LOGGER_NAME_PREFIX = "Thread-Number-";

	private AbstractWebNavigationSolution<T> webNavigation;

	private final int threadNumber;

	private String webClientInstanceName = "default_instance";

	/**
	 * Reset at the start of each loop pass, so after run ends it holds the exception that stopped
	 * the worker, or null.
	 */
	private Exception lastException = null;

	private Timer timer = null;

	public WebNavigationSolutionThread(final AbstractWebNavigationSolution<T> webNavigation, final int threadNumber) {

		this.webNavigation = webNavigation;

		this.threadNumber = threadNumber;
	}

	public Exception getLastException() {
		return lastException;
	}

	private void setLastException(final Exception lastException) {
		this.lastException = lastException;
	}

	public int getThreadNumber() {
		return threadNumber;
	}

	private void createLogger() {
				try {
				ThreadContext.put("threadName", this.getName());
				}catch (Exception e) {
				e.printStackTrace();
				}
		 
	}

	private void timerCancel() {
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void run() {
		// Appending the thread id gives each worker its own client instance name, e.g.
		// default_instance-42.
		webClientInstanceName = webClientInstanceName + "-" + Thread.currentThread().getId();

		this.setName(THREAD_LOGGER_NAME_PREFIX + threadNumber);
		createLogger();

		while (true) {
			try {
				setLastException(null);

				DialogThreads.setMessage(threadNumber, "Aguardando operação...");

				final AbstractWebActionThread<T> request = webNavigation.getRequestFromQueue();

				if (request == null) {
					DialogThreads.setMessage(threadNumber, "Sem mais tarefas para executar", 100);
					break;
				}

				final T navigationContextOriginal = request.getNavigationContextOriginal();
				final T navigationContextThread = request.getNavigationContextThread();

				navigationContextThread.setThreadNumber(threadNumber);

				final long waiTime = request.getWaitTime();
				if (waiTime > 0) {
					timerCancel();
					// Waits longer than one second show a countdown, which the loop polls every
					// 100 ms; shorter waits just sleep.
					if (waiTime > 1000) {
						timer = new Timer();
						final WebNavigationCounterClockThread counterClockThread = new WebNavigationCounterClockThread(threadNumber, waiTime, "Aguardando %s antes da execução ...");
						timer.schedule(counterClockThread, 0, 1000);
						while (counterClockThread.getCounter() > 0) {
							Thread.sleep(100);
						}
						timerCancel();
					} else {
						Thread.sleep(waiTime);
					}
				}

				DialogThreads.setMessage(threadNumber, "Em execução ...");

				request.beforeNavigation(navigationContextOriginal, navigationContextThread);

				try {
					request.getWebAction().setWebClientInstanceName(webClientInstanceName);
					request.getWebAction().callAction(navigationContextThread);

				} catch (final Exception e) {
					DialogThreads.setMessage(threadNumber, "Interrompido com erro.");
					setLastException(e);

					request.afterNavigation(navigationContextOriginal, navigationContextThread);
					break;
				}

				request.afterNavigation(navigationContextOriginal, navigationContextThread);

			} catch (final java.lang.InterruptedException ie) {

				DialogThreads.setMessage(threadNumber, "Interrompido");
				break;

			} catch (final Exception e) {
				DialogThreads.setMessage(threadNumber, "Interrompido com erro.");
				setLastException(e);
				break;

			} finally {
				// Runs on every pass, including the empty-queue break and the error exits.
				DialogThreads.addProgressBar();
			}
		}

		// Cancels a countdown timer still running if the wait was interrupted.
		timerCancel();
	}

}

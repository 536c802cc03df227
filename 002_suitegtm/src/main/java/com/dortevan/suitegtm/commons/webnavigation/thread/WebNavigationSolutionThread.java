/*
 * Worker thread that takes actions from the solution's shared queue until the queue is empty, an
 * action fails or the thread is interrupted. On start it names itself `Thread-Number-N` and opens
 * its own timestamped log file, reusing the layout of the root logger's `fullLogFile` appender.
 * Each pass waits the request's delay, runs the before hook, calls the action on the thread's
 * context with a per-thread WebClient instance name, then runs the after hook. Status text and
 * progress go to `DialogThreads`. An action failure stops the loop and is kept for
 * `getLastException`.
 */
package com.dortevan.suitegtm.commons.webnavigation.thread;

import com.dortevan.suitegtm.commons.webnavigation.AbstractWebNavigationSolution;
import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.logger.TimestampFileAppender;

import java.util.Timer;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class WebNavigationSolutionThread<T extends AbstractWebNavigationContext> extends Thread {

	/**
	 * `setName` uses this prefix, and `createLogger` then looks up the logger by that thread name.
	 */
	public static final String THREAD_LOGGER_NAME_PREFIX = "Thread-Number-";

	private AbstractWebNavigationSolution<T> webNavigation;
	private final int threadNumber;
	private String webClientInstanceName = "default_instance";
	/**
	 * Reset at the start of each pass, so a non-null value after the thread ends is the error that
	 * stopped it.
	 */
	private Exception lastException = null;
	private Timer timer = null;

	public WebNavigationSolutionThread(AbstractWebNavigationSolution<T> webNavigation, int threadNumber) {
		this.webNavigation = webNavigation;
		this.threadNumber = threadNumber;
	}

	public Exception getLastException() {
		return this.lastException;
	}

	private void setLastException(Exception lastException) {
		this.lastException = lastException;
	}

	public int getThreadNumber() {
		return this.threadNumber;
	}

	private void createLogger() {
		try {
			Logger logger = Logger.getLogger(getName());
			// A logger that already has appenders, such as one for a reused thread number, keeps
			// writing to its existing file and gets no second appender.
			if (logger.getAllAppenders().hasMoreElements()) {
				return;
			}
			// If `fullLogFile` is absent or is not a TimestampFileAppender, the exception is
			// caught below and printed, and the thread runs without its own file.
			TimestampFileAppender fullLogFile = (TimestampFileAppender) Logger.getRootLogger().getAppender("fullLogFile");
			// `TimestampFileAppender.setFile` expands `%d{...}` and `%t`. Because the name is set
			// before this runs, thread 3 writes to
			// `logs/log_full_<timestamp>_Thread-Number-3.log`.
			String logFileName = "logs/log_full_%d{yyyyMMddHHmmss}_%t.log";
			String conversionPattern = ((PatternLayout) fullLogFile.getLayout()).getConversionPattern();
			PatternLayout layout = new PatternLayout(conversionPattern);
			FileAppender appender = new TimestampFileAppender();
			appender.setLayout(layout);
			appender.setFile(logFileName);
			appender.setAppend(false);
			appender.setName(getName());
			// The log4j file is opened here, not by `setFile`, so the options above must be set
			// first.
			appender.activateOptions();
			appender.setThreshold(Level.DEBUG);
			logger.addAppender(appender);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void timerCancel() {
		if (this.timer != null) {
			this.timer.cancel();
		}
	}

	@Override
	public void run() {

		// Appending the thread id gives each worker its own WebClient instance name.
		this.webClientInstanceName += "-" + Thread.currentThread().getId();
		this.setName(THREAD_LOGGER_NAME_PREFIX + this.threadNumber);

		createLogger();

		while (true) {
			try {
				setLastException(null);
				DialogThreads.setMessage(this.threadNumber, "Aguardando operação...");
				AbstractWebActionThread<T> request = this.webNavigation.getRequestFromQueue();
				// A null request means the queue is drained and this worker ends normally.
				if (request == null) {
					DialogThreads.setMessage(this.threadNumber, "Sem mais tarefas para executar", 100);
					break;
				} else {
					T navigationContextOriginal = request.getNavigationContextOriginal();
					T navigationContextThread = request.getNavigationContextThread();
					navigationContextThread.setThreadNumber(this.threadNumber);
					long waiTime = request.getWaitTime();
					if (waiTime > 0) {
						// Any earlier timer is cancelled before a new one is created, so two
						// countdowns never run at once.
						timerCancel();
						if (waiTime > 1000) {
							// Se o tempo de espera for
							// maior que um segundo, usar
							// um timer para mostrar no
							// dialog
							this.timer = new Timer();
							WebNavigationCounterClockThread counterClockThread = new WebNavigationCounterClockThread(this.threadNumber, waiTime, "Aguardando %s antes da execução ...");
							// The countdown task runs every second starting immediately, and this
							// thread polls its counter every 100 ms until it reaches zero. Delays
							// of 1000 ms or less (for example 800) just sleep.
							this.timer.schedule(counterClockThread, 0, 1000L);
							while (counterClockThread.getCounter() > 0) {
								// Checa o contador a
								// cada décimo de
								// segundo.
								Thread.sleep(100L);
							}
							timerCancel();
						} else {
							Thread.sleep(waiTime);
						}
					}
					DialogThreads.setMessage(this.threadNumber, "Em execução ...");
					request.beforeNavigation(navigationContextOriginal, navigationContextThread);
					try {
						request.getWebAction().setWebClientInstanceName(this.webClientInstanceName);
						request.getWebAction().callAction(navigationContextThread);
					} catch (Exception e) {
						DialogThreads.setMessage(this.threadNumber, "Interrompido com erro.");
						setLastException(e);
						request.afterNavigation(navigationContextOriginal, navigationContextThread);
						break;
					}
					request.afterNavigation(navigationContextOriginal, navigationContextThread);
				}
			} catch (InterruptedException ie) {
				DialogThreads.setMessage(this.threadNumber, "Interrompido");
				break;
			} catch (Exception e) {
				DialogThreads.setMessage(this.threadNumber, "Interrompido com erro.");
				setLastException(e);
				break;
			} finally {
				// Runs on every pass, including those ending in `break`, so the progress bar also
				// advances for the final empty-queue pass.
				DialogThreads.addProgressBar();
			}
		}
		// Cancels any countdown timer still running when the loop ends.
		timerCancel();

	}

}

/*
 * Drives a web navigation run over a context of type T. It first checks that the context is set,
 * then calls the subclass hooks beforeNavigation, doNavigation and afterNavigation in that order,
 * showing progress dialogs when asked. runThreads adds a parallel mode: worker threads built with
 * this solution handle the shared requests queue while the calling thread checks on them every 500
 * ms. That thread drops finished workers, starts a new set if work is left, and empties the queue
 * once a worker ends with a certificate-choosing, connection, SSL handshake or unknown-host cause.
 * Actions go through doAction or doConfigurationAction, which set the web client instance name on
 * each action before calling it.
 */
package com.dortevan.suitegtm.commons.webnavigation;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.CertificateChoosingException;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationRuntimeException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.commons.webnavigation.logger.LoggerUtils;
import com.dortevan.suitegtm.commons.webnavigation.thread.AbstractWebActionThread;
import com.dortevan.suitegtm.commons.webnavigation.thread.WebNavigationSolutionThread;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwExceptionUtils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLHandshakeException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe responsavel pelo controle da solution que ira carregar o contexto de
 * navegação e processar a navegação web. Dentro dessa classe eh possivel
 * carregar o controle de multithreads utilizando uma fila de entrada
 */
public abstract class AbstractWebNavigationSolution<T extends AbstractWebNavigationContext> {

    /**
     * Static, so one monitor is shared by every solution instance in the JVM. runThreads,
     * getRequestFromQueue and putRequestIntoQueue all synchronize on it, and each calls notify on
     * it before leaving the block.
     */
    public static Object lockRequestsManipulation = new Object(); 

    /**
     * Must be set through the three-argument constructor or setNavigationContext before runCrawler
     * or runThreads, which throw WebNavigationRuntimeException when it is null.
     */
    private T navigationContext;
    /**
     * LinkedBlockingQueue created without a capacity, so put never blocks for space. It is filled
     * by putRequestIntoQueue and drained by getRequestFromQueue.
     */
    private BlockingQueue<AbstractWebActionThread<T>> requests = new LinkedBlockingQueue<AbstractWebActionThread<T>>();
    
    private String applicationName;
    private String applicationVersion;
    /**
     * Handed to every action by doAction and doConfigurationAction; it stays "default_instance"
     * unless setWebClientInstanceName changes it.
     */
    private String webClientInstanceName = "default_instance";

    private Logger logger = LogManager.getLogger(getClass());

    public AbstractWebNavigationSolution(String applicationName, String applicationVersion) {
        this(applicationName, applicationVersion, null);
    }

    /**
     * The two-argument constructor passes null here, so the caller must set the context before
     * running.
     */
    public AbstractWebNavigationSolution(String applicationName, String applicationVersion, T navigationContext) {
        this.setApplicationName(applicationName);
        this.setApplicationVersion(applicationVersion);
        this.setNavigationContext(navigationContext);
    }

    public void logExecutionHeader() {
        LoggerUtils.logExecutionHeader(this.applicationName, this.applicationVersion);
    }

    public void run() {
    	run(true);
    }

    /**
     * Never rethrows: any failure from runCrawler ends up only as log lines, so the caller gets
     * the same void return on success and on failure.
     */
    public void run(boolean exibirFechar) {
        try {
            logExecutionHeader();
            runCrawler(true, exibirFechar);
        }
        catch (Exception e) {
            // Utiliza o primeiro Exception obtido na stacktrace de WebNavigationException ou WebNavigationRuntimeException
            Throwable current = e;
            // Walks the whole cause chain and keeps the last navigation exception met, which is
            // the deepest one. For example, a RuntimeException wrapping a WebNavigationException
            // that wraps an IOException ends with e set to the WebNavigationException, and the
            // IOException is then logged as its root cause.
            do {
                if (current instanceof WebNavigationException || current instanceof WebNavigationRuntimeException) {
                    e = (Exception) current;
                }
                current = current.getCause();
            } while (current != null);

            if (e instanceof WebNavigationException || e instanceof WebNavigationRuntimeException) {
                logger.error(e.getLocalizedMessage());

                // Only the direct cause of the chosen exception is logged, not the rest of the
                // chain.
                if (e.getCause() != null) {
                    logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_ROOT_CAUSE_EXCEPTION,
                            e.getCause().getClass().getSimpleName(), e.getCause().getLocalizedMessage()));
                }

                // Imprime stacktrace somente se estiver em modo debug
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
            }
            else {
                // Reached when no navigation exception is anywhere in the chain; only the outer
                // exception's class name and message are logged, with no stack trace.
                logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_UNEXPECTED_ERROR));
                logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_ROOT_CAUSE_EXCEPTION, e.getClass()
                        .getSimpleName(), e.getLocalizedMessage()));
            }
        }
    }

    /**
     * Same error handling as run(boolean), but the dialogs can also be turned off; run(boolean)
     * behaves like this with exibirDialog true.
     */
    public void run(boolean exibirDialog, boolean exibirFechar) {
        try {
            logExecutionHeader();
            runCrawler(exibirDialog, exibirFechar);
        }
        catch (Exception e) {
            // Utiliza o primeiro Exception obtido na stacktrace de WebNavigationException ou WebNavigationRuntimeException
            Throwable current = e;
            do {
                if (current instanceof WebNavigationException || current instanceof WebNavigationRuntimeException) {
                    e = (Exception) current;
                }
                current = current.getCause();
            } while (current != null);

            if (e instanceof WebNavigationException || e instanceof WebNavigationRuntimeException) {
                logger.error(e.getLocalizedMessage());

                if (e.getCause() != null) {
                    logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_ROOT_CAUSE_EXCEPTION,
                            e.getCause().getClass().getSimpleName(), e.getCause().getLocalizedMessage()));
                }

                // Imprime stacktrace somente se estiver em modo debug
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
            }
            else {
                logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_UNEXPECTED_ERROR));
                logger.error(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_ROOT_CAUSE_EXCEPTION, e.getClass()
                        .getSimpleName(), e.getLocalizedMessage()));
            }
        }
    }

    public void runCrawler(boolean exibirDialog) throws Exception {
        runCrawler(exibirDialog, true);
    }
    
    /**
     * Shows a non-error dialog while the three hooks run, then on success replaces it with a
     * closing notice when both flags are true. On failure it closes the dialog and rethrows the
     * same exception.
     */
    public void runCrawler(boolean exibirDialog, boolean exibirFechar) 
    		throws Exception {
    	try {
    		if (navigationContext == null) {
    			throw new WebNavigationRuntimeException(
    					"Implementation error! Navigation Context must be setup prior to execute run method.");
    		}

    		if (exibirDialog) {
    			String message = "Localizando Certificado Digital...";
    			String title = "Certificado Digital";
    			Dialog.showDialog(message, title, false);
    		}

    		// The order is fixed: configuration, then navigation, then wrap-up. An exception from
    		// any hook skips the hooks after it.
    		beforeNavigation(navigationContext);
    		doNavigation(navigationContext);
    		afterNavigation(navigationContext);
    		
    		if (exibirDialog) {
    			// A forced close, since the next showDialog call replaces the static dialog
    			// reference held by Dialog.
    			Dialog.dialogDispose(true);
    			if (exibirFechar) {
    				String message = "Processo finalizado.";
    				String title = "Aviso";
    				Dialog.showDialog(message, title, true);
    			}
    		}
    	}
    	catch (Exception e) {
    		if (exibirDialog) {
    			// With false the dialog closes only if it was opened as a non-error one, which the
    			// progress dialog opened above is.
    			Dialog.dialogDispose(false);
    		}
    		throw e;
    	}
    }

    public void runThreads(int numberOfThreads) throws Exception {
    	runThreads(numberOfThreads, true, true);
    }

    /**
     * Metodo responsavel por inicializar as threads, e gerenciar a fila de processamento 
     * para aplicar as threads sobre esse conjunto de itens
     * @param numberOfThreads
     * @param exibirDialog
     * @param exibirFechar
     * @throws Exception
     */
    public void runThreads(int numberOfThreads, boolean exibirDialog, boolean exibirFechar) 
    		throws Exception {
    	// Keyed by the thread number as a string, so a restart at the same number overwrites the
    	// entry and at most numberOfThreads workers are tracked at once.
    	Map<String, WebNavigationSolutionThread<T>> threadList = new HashMap<String, WebNavigationSolutionThread<T>>();
    	String title = "Thomson Reuters OSGT";

    	try {
    		LoggerUtils.logExecutionHeader(this.applicationName, this.applicationVersion);

    		if (navigationContext == null) {
    			throw new WebNavigationRuntimeException(
    					"Implementation error! Navigation Context must be setup prior to execute run method.");
    		}

    		if (exibirDialog) {
    			Dialog.showDialog("Preparando execução...", title, false);
    		}

    		beforeNavigation(navigationContext);

    		if (exibirDialog) {
    			Dialog.dialogDispose(true);
    			// From here progress is reported on the multi-thread dialog, built for
    			// numberOfThreads workers.
    			DialogThreads.dialogCreate(title, numberOfThreads);
    			DialogThreads.setMainMessage("Inicializando processos paralelos ...");
    		}

    		// Runs on the calling thread before any worker is started.
    		doNavigation(navigationContext);

    		if (exibirDialog) {
    			DialogThreads.setMainMessage("Executando operações ...");
    		}

    		for (int i = 0; i < numberOfThreads; i++) {
    			// Each worker receives this solution, through which it can reach the queue and the
    			// context, plus its index.
    			WebNavigationSolutionThread<T> thread = new WebNavigationSolutionThread<T>(this, i);

    			threadList.put(String.valueOf(i), thread);

    			thread.start();

    			// Starts are spaced 200 ms apart, so starting 4 workers takes about 800 ms before
    			// monitoring begins.
    			Thread.sleep(200);
    		}
    		
    		// Stays empty until a critical cause is found and is never reset after that, which
    		// switches the loop into drain-and-stop mode.
    		String lastExceptionMessage = "";
    		
    		// Loop para monitorar se existe registros para processamento.
    		while (true) {
    			// The monitor wakes on this fixed interval rather than by waiting on the lock.
    			Thread.sleep(500);
    			
    			// Holding the shared lock stops workers from taking or adding queue items while
    			// state is checked and the queue is cleared.
    			synchronized(lockRequestsManipulation) {
    				// After a critical error, any items added since the last pass are discarded on
    				// every pass.
    				if (!lastExceptionMessage.isEmpty()) {
    					logger.debug("##T Devido ao erro critico identificando anteriormente, a fila foi limpa novamente. (1)");
    					requests.clear();
    				}
    				else {
    					for (Map.Entry<String, WebNavigationSolutionThread<T>> entry : threadList.entrySet()) {
    						WebNavigationSolutionThread<T> threadEmExecucao = entry.getValue();

    						// Only ended workers are inspected, so a live worker's exception is
    						// seen only after it ends.
    						if (!threadEmExecucao.isAlive()) {
    							Exception lastException = threadEmExecucao.getLastException();

    							if (lastException != null) {
    								logger.error("##T ");
    								logger.error("##T Exception na thread " + threadEmExecucao.getName());
    								logger.error("##T " + TrSwExceptionUtils.getStackTrace(lastException));
    								logger.error("##T ");

    								// Identifica o motivo do erro critico
    								Throwable certificateChoosingCause = TrSwExceptionUtils.getCauseSpecificThrowable(
    										lastException, CertificateChoosingException.class);
    								Throwable connectCause = TrSwExceptionUtils.getCauseSpecificThrowable(
    										lastException, ConnectException.class);
    								Throwable sslCause = TrSwExceptionUtils.getCauseSpecificThrowable(
    										lastException, SSLHandshakeException.class);
    								Throwable unknownHostCause = TrSwExceptionUtils.getCauseSpecificThrowable(
    										lastException, UnknownHostException.class);

    								// Later checks overwrite earlier ones, so the last match wins:
    								// unknown host, then SSL handshake, then connection, then
    								// certificate choosing. For example, a chain with both
    								// ConnectException and UnknownHostException yields the invalid
    								// URL message.
    								if (certificateChoosingCause != null)
    									lastExceptionMessage = certificateChoosingCause.getMessage();
    								if (connectCause != null)
    									lastExceptionMessage = "Verifique a conexão com a internet, configuração de proxy e/ou se o site está no ar ("
    											+ connectCause.getMessage() + ")";
    								if (sslCause != null)
    									lastExceptionMessage = "Verifique o certificado selecionado e se tem permissão para acessar o site do governo ("
    											+ sslCause.getMessage() + ")";
    								if (unknownHostCause != null)
    									lastExceptionMessage = "URL inválida ("
    											+ unknownHostCause.getMessage()
    											+ "). Verifique a URL do site do governo no arquivo de configuração.";

    								// Any other exception is only logged, and the remaining
    								// workers and the queue carry on.
    								if (!lastExceptionMessage.isEmpty()) {
    									logger.error("##T Erro critico gerado na Thread (" + threadEmExecucao.getThreadNumber() + ") " + threadEmExecucao.getName() + ".");
    									logger.error("##T Fila de processamento foi esvaziada.");
    									logger.error("##T Mensagem: " + lastExceptionMessage);
    									logger.error("##T ");

    									requests.clear();
    								}
    							}
    						}
    					}
    				}
    				// With no queued work, finished workers are dropped until none remain, which
    				// ends the loop.
    				if (requests.isEmpty()) {
    					ArrayList<String> itemParaRemover = new ArrayList<String>();

    					for (Map.Entry<String, WebNavigationSolutionThread<T>> entry : threadList.entrySet()) {
    						WebNavigationSolutionThread<T> threadEmExecucao = entry.getValue();

    						// Se deu erro critico, então interrompe todas as threads que estiverem em WAITING
    						if (!lastExceptionMessage.isEmpty() && Thread.State.WAITING.equals(threadEmExecucao.getState())) {
    							logger.debug("##T " + threadEmExecucao.getName() + " esta " + threadEmExecucao.getState() + ". Como deu um erro critico, então o processo será interrompido.");
    							threadEmExecucao.interrupt();
    						}

    						if (!threadEmExecucao.isAlive()) {
    							logger.debug("##T " + threadEmExecucao.getName() + " esta " + threadEmExecucao.getState() + ". Removendo da lista de threads.");
    							itemParaRemover.add(entry.getKey());
    						}
    					}
    					
    					// Itens marcados para remoção da verificação
    					for (int i=0 ; i<itemParaRemover.size() ; i++) {
    						threadList.remove(itemParaRemover.get(i));
    					}

    					// Apart from an exception, this is the only way out of the monitoring
    					// loop.
    					if (threadList.isEmpty()) {
    						logger.debug("##T Lista de threads está vazia, não resta mais nada a processar.");
    						break;
    					}
    				}
    				else {
    					// Iterates over a copy of the map so entries can be removed from the
    					// original inside the loop.
    					for (Map.Entry<String, WebNavigationSolutionThread<T>> entry : new HashMap<String, WebNavigationSolutionThread<T>>(threadList).entrySet()) {
    						if (!entry.getValue().isAlive()) {
    							threadList.remove(entry.getKey());
    						}
    					}
    					if (!lastExceptionMessage.isEmpty()) {
    						logger.debug("##T Devido ao erro critico identificado anteriormente, a fila foi limpa novamente. (2)");
    						requests.clear();
    					}
    					else if (threadList.isEmpty()) {
    						logger.debug("##T Ainda restam " + requests.size() + " na fila de processamento.");
    						logger.debug("##T Reiniciando threads para processar os novos registros da fila.");

    						for (int i = 0; i < numberOfThreads; i++) {
    							if (!threadList.containsKey(String.valueOf(i))) {
    								WebNavigationSolutionThread<T> thread = new WebNavigationSolutionThread<T>(this, i);

    								threadList.put(String.valueOf(i), thread);

    								thread.start();
    							}
    						}
    					}
    				}

    				// Wakes one thread waiting on the shared lock, if any, before the lock is
    				// released.
    				lockRequestsManipulation.notify();
    			}
    		}		
    		
    		if (exibirDialog) {
    			DialogThreads.setMainMessage("Finalizando execução ...");
    		}

    		// Runs only after the loop breaks, when every tracked worker has ended and the queue
    		// was empty at the last check.
    		afterNavigation(navigationContext);

    		if (exibirDialog) {
    			// Closes both the multi-thread progress dialog and any simple dialog still open.
    			DialogThreads.dialogDispose(true);
    			Dialog.dialogDispose(true);

    			if (exibirFechar) {
    				Dialog.showDialog("Processo finalizado.", title, true);
    			}
    		}	
    	}
    	catch (Exception e) {
    		// Any failure, including the WebNavigationRuntimeException for a missing context, is
    		// logged with its full stack trace and then rethrown unchanged.
    		if (exibirDialog) {
    			Dialog.dialogDispose(false);
    		}
    		logger.error(TrSwExceptionUtils.getStackTrace(e));
    		throw e;
    	}
    }
    
    /**
     * Metodo utilizado para executar acoes de fato do site, todas devem obrigatoriamente passar por esse metodo
     * @param action
     * @return
     * @throws WebNavigationException
     */
    protected int doAction(AbstractWebAction<T> action) throws WebNavigationException {
        // The name is set again before each call, so changing it between calls affects only later
        // actions.
        action.setWebClientInstanceName(this.getWebClientInstanceName());
        // The int returned by the action is passed back unchanged.
        return action.callAction(this.getNavigationContext());
    }

    /**
     * Same pattern as doAction, for configuration actions that fail with
     * EnvironmentConfigurationException.
     */
    protected int doConfigurationAction(AbstractWebConfigurationAction<T> action)
            throws EnvironmentConfigurationException {
        action.setWebClientInstanceName(this.getWebClientInstanceName());
        return action.callConfigurationAction(this.getNavigationContext());
    }

    /**
     * Called first, once per run, on the calling thread.
     */
    protected abstract void beforeNavigation(T context) throws EnvironmentConfigurationException;

    protected abstract void doNavigation(T context) throws WebNavigationException;

    /**
     * Called last, and only when no earlier step threw.
     */
    protected abstract void afterNavigation(T context) throws WebNavigationException;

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

    /**
     * Returns the live queue, not a copy, so changes made through it are not guarded by the shared
     * lock unless the caller holds it.
     */
    public BlockingQueue<AbstractWebActionThread<T>> getRequests() {
		return requests;
	}
    
    /**
     * Metodo de leitura da fila de requisicoes
     * @return
     * @throws InterruptedException
     */
    public AbstractWebActionThread<T> getRequestFromQueue() 
    		throws InterruptedException {
    	// poll returns null at once on an empty queue instead of blocking, so the caller gets null
    	// when there is no work.
    	synchronized(lockRequestsManipulation) {
        	AbstractWebActionThread<T> obj = requests.poll();
    		lockRequestsManipulation.notify();
    		
    		return obj;
    	}
    }
	
    /**
     * Metodo de insercao na fila de requisicoes
     * @param request
     * @throws InterruptedException
     */
	public void putRequestIntoQueue(AbstractWebActionThread<T> request, boolean exibirFechar) 
			throws InterruptedException {
		// Adding under the shared lock keeps the monitor from clearing or checking the queue in
		// the middle of an insert.
		synchronized(lockRequestsManipulation) {
			requests.put(request);
			
            if (exibirFechar) {
    			// Passes the queue size after this insert; for example, 3 once three items are
    			// pending.
    			DialogThreads.addToMaxProgressBar(requests.size());
            }
            
    		lockRequestsManipulation.notify();
		}
	}
}

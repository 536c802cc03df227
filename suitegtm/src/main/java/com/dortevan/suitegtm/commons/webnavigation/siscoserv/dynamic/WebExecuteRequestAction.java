/*
 * Sends the navigation context's queued HTTP actions one after another and stores each response
 * page back into the context. GETs and POSTs go through the inherited get/post helpers. POST form
 * values are read from the page left by the previous step, so the order of the actions matters.
 * Each response page is checked for warnings and error banners, and any match stops the run with
 * an exception. When every action succeeds, the context's action list is cleared.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.AbstractAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.AbstractParam;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.Post;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.Request;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception.SessaoExpirouException;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Action que executa as requisições a ser manipuladas.
 *
 */
public class WebExecuteRequestAction extends AbstractWebAction<WebContext> {

	private static Logger logger = Logger.getLogger(WebExecuteRequestAction.class);
	
	/**
	 * Returns 0 after every action has been sent and checked. The first failure ends the loop with
	 * an exception, which leaves the remaining actions unsent and the action list in place.
	 */
	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {
		List<AbstractAction> actions = navigationContext.getActions();
		for (AbstractAction abstractAction : actions) {
			String method = abstractAction.getMethod();
			String action = abstractAction.getAction();
			if (action == null || method == null)
				throw new WebNavigationException("ERRO - Parâmetros não configuradas para executar a requisição.");
			
			String log = abstractAction.getLog();
			
			logger.info(log);
			
			int response = 0;
			// With HTML logging on, pages are saved to the context's local folder when one is set,
			// and otherwise to the universal folder.
			String folderPathToSaveHtml = (navigationContext.getLocalHtmlFolderPath()!=null) ? 
					navigationContext.getLocalHtmlFolderPath() : navigationContext.getUniversalHtmlFolderPath();
			if (Request.GET.equalsIgnoreCase(method)) {
			
				try {
					logger.info("Enviando ação GET para: " + abstractAction.getAction());
					
					if (navigationContext.isUsaHtmlLog()) {
						response = get(action, folderPathToSaveHtml);
					} else {
						response = get(action);
					}
				} catch (Exception e) {
					logger.error("ERRO - Falha ao executar requisição. Por favor, tente novamente. Erro: " + e.toString());
					// When the exception has a cause, the cause supplies the message that is
					// rethrown.
					if (e.getCause() != null) {
						throw new WebNavigationException(e.getCause().toString());
					} else {
						throw new WebNavigationException(e.getMessage());
					}
				}
			} 
			
			
			// This is a separate if rather than an else-if. A method matching neither constant
			// skips both branches, keeps response at 0 and still goes through the page checks
			// below.
			if (Request.POST.equalsIgnoreCase(method)) {
			
				// The cast expects every POST action to be a Post. Its form values are resolved
				// against the current document, which is the page returned by the previous action.
				Post post = (Post) abstractAction;
				
				Document document = navigationContext.getDocument();
				
				List<AbstractParam> params = post.getParams();
				
				try {
					if (params != null) {
						for (AbstractParam abstractParam : params) {
							logger.info(abstractParam.getKey() + " = " + abstractParam.getValue());
						}
					}
					logger.info("Enviando ação POST para: " + abstractAction.getAction());
					if (navigationContext.isUsaHtmlLog()) {
						response = post(action, new UrlEncodedFormEntity(Request.getParams(params, document)), folderPathToSaveHtml);
					} else {
						response = post(action, new UrlEncodedFormEntity(Request.getParams(params, document)));		
					}
				} catch (Exception e) {
					String msg = "ERRO - Falha ao executar requisição. Por favor, tente novamente. Erro: " + e.toString();
					logger.error(msg);
					// When a response exists, its HTTP status replaces the local value so that a
					// 500 can be detected. Otherwise response keeps its earlier value.
					response = getResponse() != null ? getResponse().getStatusLine().getStatusCode() : response;
					
					// A 500 on a POST is reported as an expired session rather than as a general
					// navigation failure.
					if(response == 500) {
						throw new SessaoExpirouException("Erro HTTP " + response);
					} else {
						throw new WebNavigationException(e.getMessage());
					}
				}
			}
			
			// The helpers report a failed connection by returning -1 rather than throwing, and the
			// message treats that as an SSL handshake error.
			if (response == -1) {
				throw new WebNavigationException("Houve um erro de comunicação com o servidor (SSLHandshakeException Error).");	
			}
			
			// Desfaz as entidades HTML da resposta; se falhar, usa o documento original
			try {
				navigationContext.setDocument(Jsoup.parse(StringEscapeUtils.unescapeHtml4(getResponseDocument().html())));
			} catch (Exception e) {
				navigationContext.setDocument(getResponseDocument());
			}
			
			// The checks run in a fixed order, and the first one that matches decides the
			// exception message.
			if (navigationContext.getDocument() != null) {
				if (haWarningNaoPermitidaNaPagina(navigationContext)) {
					throw new WebNavigationException("Erro: há uma warning na página: " + 
							navigationContext.getDocument().getElementById("warning").text());
				}
				
				if (haErroDeProcuracaoEletronica(navigationContext)) {
					throw new WebNavigationException("Houve um erro de procuração eletrônica num lugar não esperado");
				}
				
				if (haErroDeExcecaoGenerica(navigationContext)) {
					throw new WebNavigationException("Houve um erro de Excecao Generica no Siscoserv");
				}
				
				if (haErroDeInformacoesCadastrais(navigationContext, action)) {
					throw new WebNavigationException("O usuário precisa preencher as informações cadastrais no site antes"
							+ " de incluir um registro ou uma fatura.");
				}
			}
			
		}
		
		// Clearing the list stops the same actions from being sent again if this action later runs
		// on the same context.
		navigationContext.setActions(null);
		return 0;
	}

	/**
	 * Returns true only when a #warning element exists, its text matches none of the three
	 * tolerated duplicate-operation notices (compared ignoring case, two of them ending in the
	 * upper-cased identificador_tipo), and the page has no #sucess element. A warning shown on a
	 * return page is therefore tolerated.
	 */
	private boolean haWarningNaoPermitidaNaPagina(WebContext navigationContext) {
		// Pega warning na página
		if (navigationContext.getDocument().getElementById("warning") != null) {
			String warning = navigationContext.getDocument().getElementById("warning").text();
			
			String warningPermitida = "ATENÇÃO: A Operação inserida/alterada foi identificada como duplicação de uma Operação já existente no banco de dados.";
			String warningPermitida2 = "ATENÇÃO: A Operação inserida/alterada foi identificada como duplicação de uma Operação já existente no Registro - "
					+ navigationContext.getIdentificador_tipo().toUpperCase() + ".";
			String warningPermitida3 = "ATENÇÃO: A Operação alterado foi identificada como duplicação de uma Operação já existente no Registro - "
					+ navigationContext.getIdentificador_tipo().toUpperCase() + ".";
			
			if (!(warning.equalsIgnoreCase(warningPermitida)) 
					&& !(warning.equalsIgnoreCase(warningPermitida2)) 
					&& !(warning.equalsIgnoreCase(warningPermitida3))) {
				
				Element isPaginaDeRetorno = navigationContext.getDocument().getElementById("sucess");
				
				if (isPaginaDeRetorno == null) { //warning não permitida fora da página de retorno
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Reads #erroInicial and checks only the beginning of its text, so anything that follows the
	 * prefix still counts as a match.
	 */
	private boolean haErroDeProcuracaoEletronica(WebContext navigationContext) {
		// Tenta pegar elemento de erro de procuração
		if (navigationContext.getDocument().getElementById("erroInicial") != null) {
			if (navigationContext.getDocument().getElementById("erroInicial").text().startsWith("Não foi encontrada Procuração Eletrônica")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reads the same #erroInicial element as the check above and differs from it only in the
	 * required prefix.
	 */
	private boolean haErroDeExcecaoGenerica(WebContext navigationContext) {
		// Tenta pegar elemento de erro de exceção genérica
		if (navigationContext.getDocument().getElementById("erroInicial") != null) {
			if (navigationContext.getDocument().getElementById("erroInicial").text().startsWith("Excecao Generica")) {
				return true;
			}
		}
		
		return false;
	}

	private boolean haErroDeInformacoesCadastrais(WebContext navigationContext, String action) {
		
		// The first endpoint name is compared ignoring case, while the second must match exactly.
		if (action.substring(action.lastIndexOf("/")).equalsIgnoreCase("/registroInformarVendedor.do") 
				|| action.substring(action.lastIndexOf("/")).equals("/faturamentoConsultarRegistro.do")) {
			// Any element whose own text contains this link label means the user's registration
			// details are still incomplete.
			Elements elementosDeInfosCadastrais = navigationContext.getDocument().getElementsContainingOwnText("(Incluir Informações Cadastrais)");
			
			if (!elementosDeInfosCadastrais.isEmpty()) {
				return true;
			}
		}
		
		return false;
	}
	
}

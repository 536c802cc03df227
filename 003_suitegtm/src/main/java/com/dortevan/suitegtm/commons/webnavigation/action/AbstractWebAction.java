/*
 * Base for one navigation step: a subclass's doAction builds an Apache HttpClient request through
 * the prepare methods, sends it with dispatch on the WebClient looked up by instance name, and
 * reads the result through the response, HttpResponseHelper and jsoup Document accessors. dispatch
 * closes the previous response, follows a 302 by hand with a Referer, and checks the final status
 * against the expected codes. Most request helpers retry in a loop while verifyError accepts the
 * failure's cause, and return -1 after 14 failed attempts. Request, response and helpers are
 * per-instance state that each dispatch replaces, and callAction closes the last response when
 * doAction returns.
 */
package com.dortevan.suitegtm.commons.webnavigation.action;

import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.response.HttpResponseHelper;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DocumentHelper;
import com.dortevan.suitegtm.commons.webnavigation.debug.ContentAidedDevelopmentDialog;
import com.dortevan.suitegtm.commons.webnavigation.exception.UnexpectedHttpStatusException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.LabelKey;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.nodes.Document;

/**
 * Trata start de navegação e preparação de requisições/leitura de respostas. 
 * Reflete o conceito de um <i>click</i>, chamada para uma URL ou para uma combinação de ação mais carregamento de página. 
 * Toda loógica de leitura e preenchimento de FORMs HTML por exemplo deve ficar em subclasses. 
 *
 */
public abstract class AbstractWebAction<T extends AbstractWebNavigationContext> {
	private Logger logger = LogManager.getLogger(AbstractWebAction.class);
	
	/**
	 * Status code put into UnexpectedHttpStatusException by dispatch when the response has no
	 * status line.
	 */
	public static final int DEFAULT_ERROR_STATUS_CODE = 0;
	public static final int ACTION_SUCCESS = 1;
	
	/**
	 * Static switch read by every instance: when true, the get and post overloads that take a save
	 * path write each response body to a timestamped .html file.
	 */
	public static boolean SAVE_HTML_FILE = true; 


	/**
	 * Set by the copying constructor and by chainAction to the action that started this one.
	 */
	private AbstractWebAction<T> parentAction;
	/**
	 * Key passed to WebClient.getInstance in dispatch; chained actions copy it from their parent.
	 */
	private String webClientInstanceName;
	/**
	 * Request built by the latest prepare call; dispatch sends whatever is held here, so a prepare
	 * method must run before each dispatch.
	 */
	private HttpRequestBase request;
	/**
	 * Response of the latest dispatch; setResponse keeps responseHelper in step with it, so the
	 * two are set and cleared together.
	 */
	private CloseableHttpResponse response;
	private HttpResponseHelper responseHelper;
	private T navigationContext;
	/**
	 * When true, dispatch skips both status checks and returns whatever code arrives.
	 */
	private boolean acceptAllHttpStatus;
	/**
	 * Codes dispatch accepts when acceptAllHttpStatus is false; any other code raises
	 * UnexpectedHttpStatusException.
	 */
	private int[] expectedHttpStatus = { 200 };
	
	/**
	 * When true, dispatch opens the debug dialog right after each response, before redirect
	 * handling.
	 */
	private boolean alwaysShowDebugDialog = false;
	/**
	 * Cached wrapper over the response document, built lazily by getResponseDocumentHelper and
	 * dropped when setResponse receives null.
	 */
	private DocumentHelper documentHelper;
	/**
	 * Absolute target of the last 302 followed by dispatch; it is not reset when a later response
	 * is not a redirect.
	 */
	private String redirectUrl;
	/**
	 * Last exception caught by a retry loop or, in the post save overloads, by a failed file
	 * write; nothing here clears it.
	 */
	private Exception lastException;
	

	/**
	 * Uses the client instance named default_instance and leaves the navigation context null until
	 * callAction or a setter supplies it.
	 */
	public AbstractWebAction() {
		this.setWebClientInstanceName("default_instance");
	}

	public AbstractWebAction(T navigationContext) {
		this.setWebClientInstanceName("default_instance");
		this.setNavigationContext(navigationContext);
	}

	/**
	 * A null or empty instance name falls back to default_instance, so the lookup in dispatch has
	 * a key.
	 */
	public AbstractWebAction(T navigationContext, String webClientInstanceName) {
		if (StringUtils.isEmpty(webClientInstanceName)) {
			webClientInstanceName = "default_instance";
		}

		this.setWebClientInstanceName(webClientInstanceName);
		this.setNavigationContext(navigationContext);
	}

	/**
	 * Child action taking its parent's client name and the same navigation context reference.
	 */
	public AbstractWebAction(AbstractWebAction<T> parentAction) {
		this.setWebClientInstanceName(parentAction.getWebClientInstanceName());
		this.setParentAction(parentAction);
		this.setNavigationContext(parentAction.getNavigationContext());
	}

	/** <p><b><i>This must not be directly called from a subclass</i></b> */
	public int callAction(T navigationContext) throws WebNavigationException {
		this.setNavigationContext(navigationContext);
		int returnValue = this.doAction(navigationContext);
		this.closeResponse();
		return returnValue;
	}

	/**
	 * Subclass hook holding one step's logic; it calls the prepare and request helpers and returns
	 * a code that callAction passes back.
	 */
	protected abstract int doAction(T navigationContext)
			throws WebNavigationException;

	/**
	 * Builds the debug dialog from this action, the current request and the response helper, which
	 * is null if no response has been received.
	 */
	protected void showDebugDialog() {
		new ContentAidedDevelopmentDialog(this, this.getRequest(),
				this.responseHelper);
	}

	/**
	 * Creates the chained action through its no-argument constructor by reflection; a class
	 * without an accessible one fails with SW_WEB_NAV_ACTION_CHAINING_FAILED naming the class.
	 */
	protected int chainAction(
			Class<? extends AbstractWebAction<T>> actionClass)
			throws WebNavigationException {
		try {
			AbstractWebAction<T> chainedAction = actionClass.newInstance();
			return chainAction(chainedAction);
		} catch (InstantiationException e) {
			throw new WebNavigationException(
					MessageKey.SW_WEB_NAV_ACTION_CHAINING_FAILED, e,
					actionClass.getName());
		} catch (IllegalAccessException e) {
			throw new WebNavigationException(
					MessageKey.SW_WEB_NAV_ACTION_CHAINING_FAILED, e,
					actionClass.getName());
		}
	}

	/**
	 * Links the child to this action, gives it this action's client name and context, and runs it
	 * through callAction, so the child's response is closed before control returns here; this
	 * action's own request and response are untouched.
	 */
	protected int chainAction(AbstractWebAction<T> actionInstance)
			throws WebNavigationException {
		actionInstance.setParentAction(this);
		actionInstance.setWebClientInstanceName(this
				.getWebClientInstanceName());
		actionInstance.setNavigationContext(this.getNavigationContext());
		return actionInstance.callAction(this.getNavigationContext());
	}

	/**
	 * Closes the held response but leaves the field set; dispatch nulls it afterwards. A close
	 * failure becomes SW_WEB_NAV_ACTION_FAIL_TO_CLOSE_RESPONSE.
	 */
	protected void closeResponse() throws WebNavigationException {
		CloseableHttpResponse response = getResponse();
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				throw new WebNavigationException(
						MessageKey.SW_WEB_NAV_ACTION_FAIL_TO_CLOSE_RESPONSE, e);
			}
		}
	}

	/**
	 * Sends the held request and returns the final status code. The previous response is closed
	 * and cleared first, which also drops the cached document helper so getDocHelper does not read
	 * the earlier page.
	 */
	protected int dispatch() throws WebNavigationException {
		closeResponse();
		this.setResponse(null);

		WebClient webClient = WebClient
				.getInstance(getWebClientInstanceName());
		
		logger.info("WebClient.getInstance(getWebClientInstanceName -> "+getWebClientInstanceName()+") = "+webClient);
		
		// Captured before any redirect so error messages name the URL first requested.
		String targetUrl = getRequest().getURI().toString();
		
		try {
			// setResponse also builds the HttpResponseHelper against the current request URI.
			this.setResponse(webClient.execute(this.getRequest()));
			StatusLine status = this.getResponse().getStatusLine();

			if (this.isAlwaysShowDebugDialog()) {
				this.showDebugDialog();
			}
			
			// A 302 is followed here by hand: the Location value becomes redirectUrl and is
			// fetched with the original URL as Referer. The nested dispatch closes the 302
			// response and checks its own status, and a further 302 is followed the same way
			// through that recursion.
			if(status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY && this.getResponse().getFirstHeader("Location").getValue() != null){
				this.setRedirectUrl(this.getResponse().getFirstHeader("Location").getValue());
				
				if(this.getRedirectUrl().startsWith("/")){
					this.setRedirectUrl(this.getRequest().getURI().getScheme()+"://"+this.getRequest().getURI().getHost()+this.getResponse().getFirstHeader("Location").getValue());
				}
								
				this.getWithReferer(this.getRedirectUrl(), this.getRequest().getURI().toString());
				// From here on status and the held response belong to the redirected request,
				// while targetUrl still names the original one.
				status = this.getResponse().getStatusLine();
			}
			
			// With acceptAllHttpStatus off, a missing status line and a code outside
			// expectedHttpStatus both raise UnexpectedHttpStatusException; e.g. with the default
			// {200}, a 404 response throws with code 404 and its reason phrase.
			if (!acceptAllHttpStatus && status == null) {
				throw new UnexpectedHttpStatusException(
						DEFAULT_ERROR_STATUS_CODE,
						I18nUtils.getLabel(LabelKey.SW_UNKNOWN_INFORMATION),
						targetUrl);
			} else if (!acceptAllHttpStatus
					&& (!ArrayUtils.contains(expectedHttpStatus,
							status.getStatusCode()))) {
				throw new UnexpectedHttpStatusException(
						status.getStatusCode(),
						status.getReasonPhrase(), 
						targetUrl);
			}

			return status.getStatusCode();
		} catch (ClientProtocolException e) {
			throw new WebNavigationException(
					MessageKey.SW_WEB_NAV_ACTION_CLIENT_PROTOCOL_ERROR, e);
		} catch (IOException e) {
			throw new WebNavigationException(
					MessageKey.SW_WEB_NAV_ACTION_REQUEST_IO_ERROR, e);
		}
	}

	/**
	 * Replaces the held request; the client's default redirect handling applies.
	 */
	protected void prepareGet(String uri) {
		this.setRequest(new HttpGet(uri));
	}
	
	protected void preparePut(String uri, HttpEntity entity) {
		HttpPut httpPut = new HttpPut(uri);
		httpPut.setEntity(entity);
		this.setRequest(httpPut);
	}
	
	protected void prepareDelete(String uri, HttpEntity entity) {
		HttpDelete httpDel = new HttpDelete(uri);
		this.setRequest(httpDel);
	}
	
	/**
	 * Retry loop shared by the request helpers: each pass rebuilds the request and dispatches. A
	 * failure is stored as lastException and passed to verifyError, which either throws or returns
	 * the count plus one; when that reaches 15, after 14 failed attempts, the method returns -1
	 * instead of a status. Attempts follow each other without delay.
	 */
	protected int get(String uri) throws WebNavigationException {
		
		int trying = 1;
		while (true) {
			try {
				this.prepareGet(uri);
				int dispatch = dispatch();
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				// -1 marks an exhausted retry budget; callers must tell it apart from a real
				// status code.
				if(trying == 15) return -1; 
			} 
		}
	}
	

	
	/**
	 * Headers are re-added on each retry, since prepareGet replaces the previous request; a null
	 * or empty map sends a plain GET.
	 */
	protected int getWithHeader(String uri, HashMap<String,String> headers) throws WebNavigationException{
		int trying = 1;
		while (true) {
			try {
				this.prepareGet(uri);

				if(headers != null && headers.size() > 0){
					for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
			            Map.Entry<String, String> header = it.next();
			            
			            // A null value is passed to addHeader as null rather than skipped.
			            String value = (header.getValue() != null) ? header.getValue().toString(): null;
			            
						this.getRequest().addHeader(header.getKey().toString(), value);
						
						logger.debug("[GET] SETTING HEADER - "+header.getKey().toString()+": "+value);
					}	
				}
								
				int dispatch = dispatch();
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}
	
	/**
	 * Same header and retry handling as getWithHeader, sending entity as the PUT body.
	 */
	protected int putWithHeader(String uri, HttpEntity entity, HashMap<String,String> headers) throws WebNavigationException{
		int trying = 1;
		while (true) {
			try {
				this.preparePut(uri, entity);

				if(headers != null && headers.size() > 0){
					for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
			            Map.Entry<String, String> header = it.next();
			            
			            String value = (header.getValue() != null) ? header.getValue().toString(): null;
			            
						this.getRequest().addHeader(header.getKey().toString(), value);
						
						logger.debug("[PUT] SETTING HEADER - "+header.getKey().toString()+": "+value);
					}	
				}
								
				int dispatch = dispatch();
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}
	
	/**
	 * Same header and retry handling as getWithHeader, for a DELETE request.
	 */
	protected int deleteWithHeader(String uri, HttpEntity entity, HashMap<String,String> headers) throws WebNavigationException{
		int trying = 1;
		while (true) {
			try {
				this.prepareDelete(uri, entity);

				if(headers != null && headers.size() > 0){
					for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
			            Map.Entry<String, String> header = it.next();
			            
			            String value = (header.getValue() != null) ? header.getValue().toString(): null;
			            
						this.getRequest().addHeader(header.getKey().toString(), value);
						
						logger.debug("[DELETE] SETTING HEADER - "+header.getKey().toString()+": "+value);
					}	
				}
								
				int dispatch = dispatch();
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}

	
	/**
	 * Saves the response body in UTF-8.
	 */
	protected int get(String uri, String pathToSaveContent) throws WebNavigationException {
		return this.get(uri, pathToSaveContent, "UTF-8");
	}
	
	/**
	 * Fetches without client redirect handling, so a 302 reaches dispatch and is followed there
	 * with a Referer, then saves the final body. The file name is the current time in milliseconds
	 * plus .html, joined with a backslash; e.g. directory C:\out at time 1000 gives
	 * C:\out\1000.html.
	 */
	protected int get(String uri, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
		
		int trying = 1;
		while (true) {
			try {
				this.prepareGetNoAutoRedirection(uri);
				
				int dispatch = dispatch();
				
				// A failed write here is swallowed without touching lastException, and the status
				// from dispatch is still returned.
				if(SAVE_HTML_FILE){
					try {
						
						String nameFile = new Date().getTime()+".html";
						pathToSaveContent = pathToSaveContent+"\\"+nameFile;
						
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
						writer.write(getResponseContent());
						writer.close();
		
						logger.info("Resposta gravada em: "+ pathToSaveContent);
						
					}catch (Exception e) {
						//ignorado
					}
				}
				
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}

	/**
	 * Single attempt with no retry loop, used by dispatch to follow a redirect; errors reach the
	 * caller directly.
	 */
	protected int getWithReferer(String uri, String referer)
			throws WebNavigationException {
		this.prepareGet(uri);
		this.getRequest().addHeader("Referer", referer);
		return this.dispatch();
	}

	protected void preparePost(String uri, HttpEntity entity) {
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setEntity(entity);
		this.setRequest(httpPost);
	}
	
	/**
	 * Turns off the client's redirect following through the request's HttpParams, so the raw 3xx
	 * response reaches dispatch.
	 */
	protected void preparePostNoAutoRedirection(String uri, HttpEntity entity) {
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setEntity(entity);
		httpPost.getParams().setParameter(
				ClientPNames.HANDLE_REDIRECTS, Boolean.FALSE);
		this.setRequest(httpPost);
	}

	protected void prepareGetNoAutoRedirection(String uri) {
		HttpGet httpGet = new HttpGet(uri);
		httpGet.getParams().setParameter(
				ClientPNames.HANDLE_REDIRECTS, Boolean.FALSE);
		this.setRequest(httpGet);
	}

	/**
	 * Builds the entity from the builder on every call, so each retry in the builder overloads
	 * posts a freshly built entity.
	 */
	protected void preparePost(String uri, EntityBuilder builder) {
		preparePost(uri, builder.build());
	}

	/**
	 * Retry loop as in get, posting the same entity instance on each attempt.
	 */
	protected int post(String uri, HttpEntity entity) throws WebNavigationException {
		int trying = 1;
		while (true) {
			try {
				this.preparePost(uri, entity);
				int dispatch = dispatch();
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}
	
	protected int postWithHeader(String uri, HttpEntity entity, HashMap<String,String> headers) throws WebNavigationException{
		int trying = 1;
		while (true) {
			try {
				this.preparePost(uri, entity);
				
				if(headers != null && headers.size() > 0){
					for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
			            Map.Entry<String, String> header = it.next();
			            
			            String value = (header.getValue() != null) ? header.getValue().toString(): null;
			            
						this.getRequest().addHeader(header.getKey().toString(), value);
						
						logger.debug("[POST] SETTING HEADER - "+header.getKey().toString()+": "+value);
					}	
				}
								
				int dispatch = dispatch();
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}

	
	/**
	 * UTF-8 variant of the saving post.
	 */
	protected int post(String uri, HttpEntity entity, String pathToSaveContent) throws WebNavigationException {
		return this.post(uri, entity, pathToSaveContent, "UTF-8");
	}
	
	/**
	 * Posts with a Referer header and saves the body in UTF-8.
	 */
	protected int postWithRefer(String uri, HttpEntity entity, String pathToSaveContent, String referer) throws WebNavigationException {
		return this.post(uri, entity, pathToSaveContent, "UTF-8",referer);
	}

	/**
	 * Like the saving get but with client redirect handling; a failed write is recorded in
	 * lastException while the status is still returned.
	 */
	protected int post(String uri, HttpEntity entity, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
		int trying = 1;
		while (true) {
			try {
				this.preparePost(uri, entity);
								
				int dispatch = dispatch();
				
				if(SAVE_HTML_FILE){
					try {
						
						String nameFile = new Date().getTime()+".html";
						pathToSaveContent = pathToSaveContent+"\\"+nameFile;
						
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
						writer.write(getResponseContent());
						writer.close();
		
						logger.info("Resposta gravada em: "+ pathToSaveContent);
						
					}catch (Exception e) {
						this.setLastException(e);
					}
				}
				
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}
	
	/**
	 * The Referer header is added after each rebuild, because every retry creates a new request.
	 */
	protected int post(String uri, HttpEntity entity, String pathToSaveContent, String charsetToSave, String referer) throws WebNavigationException {
		int trying = 1;
		while (true) {
			try {
				
				this.preparePost(uri, entity);
				this.getRequest().addHeader("Referer", referer);
								
				int dispatch = dispatch();
				
				if(SAVE_HTML_FILE){
					try {
						
						String nameFile = new Date().getTime()+".html";
						pathToSaveContent = pathToSaveContent+"\\"+nameFile;
						
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
						writer.write(getResponseContent());
						writer.close();
		
						logger.info("Resposta gravada em: "+ pathToSaveContent);
						
					}catch (Exception e) {
						this.setLastException(e);
					}
				}
				
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}
	
	protected int post(String uri, EntityBuilder builder, String pathToSaveContent) throws WebNavigationException {
		return this.post(uri, builder, pathToSaveContent, "UTF-8");
	}
	
	/**
	 * Builder variant of the saving post; preparePost rebuilds the entity per attempt.
	 */
	protected int post(String uri, EntityBuilder builder, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
		int trying = 1;
		while (true) {
			try {
				this.preparePost(uri, builder);
								
				int dispatch = dispatch();
				
				if(SAVE_HTML_FILE){
					try {
						
						String nameFile = new Date().getTime()+".html";
						pathToSaveContent = pathToSaveContent+"\\"+nameFile;
						
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
						writer.write(getResponseContent());
						writer.close();
		
						logger.info("Resposta gravada em: "+ pathToSaveContent);
						
					}catch (Exception e) {
						this.setLastException(e);
					}
				}
				
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}

	protected int post(String uri, EntityBuilder builder) throws WebNavigationException {
			int trying = 1;
		while (true) {
			try {
				this.preparePost(uri, builder);
				int dispatch = dispatch();
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}
	
	protected int post(String uri, HttpEntity entity,
			boolean disableAutoRedirection, String pathToSaveContent)
			throws WebNavigationException {
		return this.post(uri, entity, disableAutoRedirection, pathToSaveContent, "UTF-8");
	}
	
	/**
	 * disableAutoRedirection chooses between the two prepare methods; when set, a 302 is handled
	 * by dispatch instead of the client.
	 */
	protected int post(String uri, HttpEntity entity,
			boolean disableAutoRedirection, String pathToSaveContent, String charsetToSave)
			throws WebNavigationException {
		int trying = 1;
		while (true) {
			try {
				if (disableAutoRedirection) {
					this.preparePostNoAutoRedirection(uri, entity);
				} else {
					this.preparePost(uri, entity);
				}
				
				int dispatch = dispatch();
				
				if(SAVE_HTML_FILE){
					try {
						
						String nameFile = new Date().getTime()+".html";
						pathToSaveContent = pathToSaveContent+"\\"+nameFile;
						
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
						writer.write(getResponseContent());
						writer.close();
		
						logger.info("Resposta gravada em: "+ pathToSaveContent);
						
					}catch (Exception e) {
						this.setLastException(e);
					}
				}
				
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}

	protected int post(String uri, HttpEntity entity,
			boolean disableAutoRedirection) throws WebNavigationException {
		int trying = 1;
		while (true) {
			try {
				if (disableAutoRedirection) {
					this.preparePostNoAutoRedirection(uri, entity);
				} else {
					this.preparePost(uri, entity);
				}
				int dispatch = dispatch();
				return dispatch;
			}catch (Exception e) {
				this.setLastException(e);
				trying = this.verifyError(e, trying, uri);
				if(trying == 15) return -1; 
			} 
		}
	}

	public String getWebClientInstanceName() {
		return webClientInstanceName;
	}

	public void setWebClientInstanceName(String webClientInstanceName) {
		this.webClientInstanceName = webClientInstanceName;
	}

	protected AbstractWebAction<T> getParentAction() {
		return parentAction;
	}

	public void setParentAction(AbstractWebAction<T> parentAction) {
		this.parentAction = parentAction;
	}

	protected HttpRequestBase getRequest() {
		return request;
	}

	protected void setRequest(HttpRequestBase request) {
		this.request = request;
	}

	protected CloseableHttpResponse getResponse() {
		return response;
	}

	/**
	 * Keeps responseHelper in step with the response and needs the request set, since the helper
	 * is built from its URI. Only clearing drops documentHelper; dispatch clears before setting,
	 * so the cache is reset there.
	 */
	protected void setResponse(CloseableHttpResponse response) {
		this.response = response;
		if (this.response == null) {
			this.responseHelper = null;
			this.documentHelper = null;
		} else {
			this.responseHelper = new HttpResponseHelper(response, this
					.getRequest().getURI());
		}
	}

	/**
	 * Null when no response is held.
	 */
	protected String getResponseHeaderValue(String name) {
		if (this.responseHelper != null) {
			return this.responseHelper.getHeaderValue(name);
		} else {
			return null;
		}
	}

	/**
	 * Reads the held response directly, so a response must have been dispatched first.
	 */
	protected Header[] getResponseAllHeaders() {
		return getResponse().getAllHeaders();
	}
	
	/**
	 * Returns false without writing when no response is held.
	 */
	public boolean downloadResponseContentToFile(File file) throws WebNavigationException {
		if (this.responseHelper != null) {
			return this.responseHelper.downloadContentToFile(file);
		} else {
			return false;
		}
	}

	/**
	 * With a response, returns the helper's parsed document; without one, an empty jsoup Document
	 * based on the request URI, or null when the request is also missing the builder fails. Any
	 * exception leads to null.
	 */
	protected Document getResponseDocument() {
		
		try {
			String baseUri = null;
			
			if(getRequest() != null) {
				baseUri = getRequest().getURI().toString();
			}
			
			if(responseHelper != null) {
				return responseHelper.getContentDocument();
			}else{
				try{
					return new Document(baseUri);
				}catch (Exception e) {}
				return null;
			}
		}catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Body as text from the helper, or null when no response is held; the save overloads write
	 * this value.
	 */
	protected String getResponseContent(){
		if(responseHelper != null){
			return responseHelper.getContentAsString();
		}else{
			return null;
		}
	}

	/**
	 * Built once per response and cached; called before any dispatch, it wraps the empty Document
	 * and keeps it until the next dispatch clears the cache.
	 */
	protected DocumentHelper getResponseDocumentHelper() {
		if (this.documentHelper == null) {
			this.documentHelper = new DocumentHelper(this.getResponseDocument());
		}
		return this.documentHelper;
	}
	
	protected DocumentHelper getDocHelper() {
		return this.getResponseDocumentHelper();
	}

	public T getNavigationContext() {
		return navigationContext;
	}

	public void setNavigationContext(T navigationContext) {
		this.navigationContext = navigationContext;
	}

	public boolean isAcceptAllHttpStatus() {
		return acceptAllHttpStatus;
	}

	public void setAcceptAllHttpStatus(boolean acceptAllHttpStatus) {
		this.acceptAllHttpStatus = acceptAllHttpStatus;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes what dispatch accepts.
	 */
	public int[] getExpectedHttpStatus() {
		return expectedHttpStatus;
	}

	/**
	 * Null or no arguments reset the list to 200 alone; otherwise the array is stored as given, so
	 * setExpectedHttpStatus(200, 404) lets dispatch return a 404 without throwing.
	 */
	public void setExpectedHttpStatus(int... expectedHttpStatus) {
		if (expectedHttpStatus == null || expectedHttpStatus.length == 0) {
			this.expectedHttpStatus = new int[] { HttpStatus.SC_OK };
		} else {
			this.expectedHttpStatus = expectedHttpStatus;
		}
	}

	public boolean isAlwaysShowDebugDialog() {
		return alwaysShowDebugDialog;
	}

	public void setAlwaysShowDebugDialog(boolean alwaysShowDebugDialog) {
		this.alwaysShowDebugDialog = alwaysShowDebugDialog;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	
	/**
	 * Decides by the type of the exception's cause: NoHttpResponseException,
	 * HttpHostConnectException, SocketTimeoutException, SSLHandshakeException or
	 * UnexpectedHttpStatusException each log the attempt and return trying plus one. Any other
	 * cause, including none, ends the loop by throwing a WebNavigationException wrapping e.
	 */
	private int verifyError(Exception e, int trying, String uri) throws WebNavigationException{
		
		if(e.getCause() instanceof NoHttpResponseException){
			logger.info(trying+" - Tentativa de conexão para a url (NoHttpResponseException): "+uri);
			trying = trying + 1;
		}else if(e.getCause() instanceof HttpHostConnectException){
			logger.info(trying+" - Tentativa de conexão para a url (HttpHostConnectException): "+uri);
			trying = trying + 1;
		}else if(e.getCause() instanceof SocketTimeoutException){
			logger.info(trying+" - Tentativa de conexão para a url (SocketTimeoutException): "+uri);
			trying = trying + 1;
		}else if(e.getCause() instanceof SSLHandshakeException){
			logger.info(trying+" - Tentativa de conexão para a url (SSLHandshakeException): "+uri);
			trying = trying + 1;
		}else if(e.getCause() instanceof UnexpectedHttpStatusException){
			logger.info(trying+" - Tentativa de conexão para a url (UnexpectedHttpStatusException): "+uri);
			trying = trying + 1;
		}else{
			throw new WebNavigationException(e);
		}				
		
		return trying;
	}

	/**
	 * Holds the most recent failure even after a later attempt succeeds.
	 */
	public Exception getLastException() {
		return lastException;
	}

	public void setLastException(Exception lastException) {
		this.lastException = lastException;
	}
	
	
}

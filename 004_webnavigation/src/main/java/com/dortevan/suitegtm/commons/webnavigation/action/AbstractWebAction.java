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

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.CharEncoding;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;

/**
 * Represents a web action that can be executed in the context of a web navigation that is handled by a web client.
 * 
 * Useful for modeling web site navigation, where each action is a site page or endpoint. This way, a map of the site
 * can be better represented by a set of web navigation actions.
 * 
 * Web actions should normally carry out the following tasks:
 * <ul>
 * <li> To prepare a valid HTTP request
 * <li> To dispatch the request
 * <li> To handle the response, including: handle states, handle errors, extract data
 * and handle additional requests when needed.
 * </ul>
 * 
 */
public abstract class AbstractWebAction< T extends AbstractWebNavigationContext  > {

	private Logger logger = Logger.getLogger(AbstractWebAction.class);
	
    /** 
     * default error status code used as a return of callAction when assertion and WebNavigationExceptions occur.
     */
    public static final int DEFAULT_ERROR_STATUS_CODE = 0;

    /**
     * Action return code indicating that the action finished successfully.
     */
    public static final int ACTION_SUCCESS = 1;
    
    private AbstractWebAction<T> parentAction;
    private String webClientInstanceName;
    private HttpRequestBase request;
    private CloseableHttpResponse response;
    private HttpResponseHelper responseHelper;
    private T navigationContext;
    private boolean acceptAllHttpStatus;
    private int[] expectedHttpStatus = new int[] { HttpStatus.SC_OK };
    private boolean alwaysShowDebugDialog = false;
    private DocumentHelper documentHelper;
    private String redirectUrl;
    
    /**
     * Creates a new web action with default web client instance. 
     * A web action created this way cannot be executed by the callAction() method since it has no access to the
     * navigation context. It can be just chained by another action which is already in the scope of the navigation 
     * context (i.e. via chainAction() method).
     */
    public AbstractWebAction() {
    	// Without a navigation context this action can only run through chainAction, which sets
    	// the context before calling it.
    	setWebClientInstanceName("default_instance");
    }
    
    
    /**
     * Creates a new web action with default web client instance. 
     * The navigation context in the scope of which the web action is executed is also provided.
     * @param navigationContext The navigation context which this action is chained.
     */
    public AbstractWebAction(T navigationContext) {
        setWebClientInstanceName("default_instance");
        setNavigationContext(navigationContext);
    }

    /**
     * Creates a new web action using a named instance of a web client.
     * The navigation context in the scope of which the web action is executed is also provided.
     * @param navigationContext The navigation context which this action is chained.
     * @param webClientInstanceName The name of the web client instance used to perform web navigation.
     */
    public AbstractWebAction(T navigationContext, String webClientInstanceName) {
    	// Null and empty names both fall back to the default client instance, so every action is
    	// bound to some named WebClient.
    	if( StringUtils.isEmpty(webClientInstanceName) ) {
    		webClientInstanceName = "default_instance";
    	}
    	
    	setWebClientInstanceName(webClientInstanceName);
    	setNavigationContext(navigationContext);
	}

    /**
     * Creates a new web action from another web action instance. The navigation context in the scope of the parent
     * action will be used.
     * @param parentAction The parent action which is being chained by this new web action.
     */
    public AbstractWebAction(AbstractWebAction<T> parentAction) {
    	// The parent's client name and context are copied once, here. Later changes on the parent
    	// are not seen, but chainAction sets both again anyway.
    	setWebClientInstanceName(parentAction.getWebClientInstanceName());
    	setParentAction(parentAction);
    	setNavigationContext(parentAction.getNavigationContext());
    }

    /**
     * Public method that actually executes the web action, given a navigation context information.
     * Sets the navigation context and then calls the doAction() method, which will contain the actual
     * code of the action. 
     * This method may be called in order to start a web navigation, or just to get a representation of a web page in
     * the context of the main web navigation.
     * 
     * @param navigationContext The navigation context in the scope of which this action will be executed.
     * @return The status action code.
     * @throws  WebNavigationException 
     */
    public int callAction(T navigationContext) throws WebNavigationException {
        // The context passed in replaces any context given at construction, so the one in use is
        // always the last one passed to callAction.
        setNavigationContext(navigationContext);

        return doAction(navigationContext);
    }

    /**
     * Override this method by placing the actual code to be executed in the container method when calling callAction().
     * @param navigationContext The navigation context in the scope of which this action will be executed.
     * @return The status action code. 
     * @throws WebNavigationException 
     */
    protected abstract int doAction(T navigationContext) throws WebNavigationException;
    
    
	/**
	 * Shows a development support dialog that allows the inspection of the tree view of the current HTML document and
	 * the inspection of the entire HTML source code in a text area.
	 */
	protected void showDebugDialog() {
		// The dialog is given the live request and response helper, so it shows what the action is
		// about to process.
		new ContentAidedDevelopmentDialog(this, getRequest(), responseHelper);
	}

    /**
     * Chains this action with another action passed by class reference, using the information in the navigation context
     * of the current action.
     * 
     * This chaining procedures happens usually when the current action is prepared for making a possibly redirect 
     * request to the URI of the other action that is being chained. 
     * In many situations a web action might produce a request which eventually will render a page that can be
     * represented by other web action class.
     * 
     * @param actionClass The class reference of the chained action.
     * @return The status action code of the chained action.
     * @throws WebNavigationException
     */
    protected int chainAction(Class<? extends AbstractWebAction<T>> actionClass)
		    			  throws WebNavigationException {
    	try {
    		// This needs an accessible no-argument constructor. That constructor leaves the
    		// context null, which chainAction(instance) then fills in.
    		AbstractWebAction<T> chainedAction = actionClass.newInstance();
    		return chainAction(chainedAction);
    	}
    	catch( InstantiationException e ) {
    		throw new WebNavigationException(
    				MessageKey.SW_WEB_NAV_ACTION_CHAINING_FAILED,
    				e,
    				actionClass.getName() );
    	}
    	catch( IllegalAccessException e ) {
    		throw new WebNavigationException(
    				MessageKey.SW_WEB_NAV_ACTION_CHAINING_FAILED,
    				e,
    				actionClass.getName() );
    	}
    }

    /**
     * Invoked method for chaining an action to be called from this action.
     * @param actionInstance The instance of the web action being chained.
     * @return The status action code of the chained action.
     * @throws WebNavigationException
     */
    protected int chainAction(AbstractWebAction<T> actionInstance)
    								throws WebNavigationException {
		// The chained action's parent, client instance and context are overwritten with this
		// action's. Whatever the instance was built with, it shares this action's client session.
		actionInstance.setParentAction(this);
		actionInstance.setWebClientInstanceName(this.getWebClientInstanceName() );
		actionInstance.setNavigationContext(this.getNavigationContext());
		
		return actionInstance.callAction(this.getNavigationContext());
    }
    
    /**
     * Closes the HTTP response received from the web client.
     * If the action requires, the response data (i.e. response content) may be retrieved before being actually closed.
     * 
     * A response close is an operation that is pretty safe to do at any time, since the data extracted is already 
     * retrieved. 
     * 
     * @throws WebNavigationException Exception
     */
    protected void closeResponse() throws WebNavigationException {
    	// This only closes the response. The field is left set, so dispatch clears it afterwards.
    	CloseableHttpResponse response = getResponse();
    	
    	if( response != null ) {
    		try {
    			response.close();
    		}
    		catch( IOException e ) {
    			throw new WebNavigationException(
    					MessageKey.SW_WEB_NAV_ACTION_FAIL_TO_CLOSE_RESPONSE,
    					e);
    		}
    	}
    }

    /**
     * Dispatches the request setup by the prepareXXX() method and obtains the response from the web client instance.
     * Handles basic errors such as unexpected http status code.
     * 
     * Important: dispatching an HTTP request basically involves to handle 3 resources provided by the web client: 
     * 1. Request 2. Response 3. HTTP context
     * 
     * The request is prepared based on the information provided by the actual
     * action. As we are about to obtain a new response, the HTTP context is unaffected here, although it may change
     * internally in the web client in case of 30x redirects for instance.
     * Therefore we only need to manage the response that is available to our web action.
     * 
     * As multiple requests may be dispatched by the same web action instance, it is important to release the existing 
     * HTTP response (if any), so that there is always only one requests/response being exchanged by the web action 
     * instance.
     * 
     * @return The HTTP status code of the response received.
     * @throws WebNavigationException Status code different from expected, and any other request processing errors.
     */
    protected int dispatch() throws WebNavigationException {
    	/*
    	 *  Initially close complete the active response, if any. 
    	 */ 
    	this.closeResponse();
    	// Clearing the response also drops the response and document helpers. Without this,
    	// getDocHelper could return the document parsed from the previous response.
    	this.setResponse(null);

    	// The client is looked up by name on every dispatch, so actions with the same instance
    	// name share one client.
    	WebClient webClient = WebClient.getInstance(getWebClientInstanceName());
    	
    	// The URL is taken before execution so error messages name the URL that was requested, not
    	// a redirect target.
    	String targetUrl = getRequest().getURI().toString();
    	
        try {
        	
        	setResponse(webClient.execute(getRequest()));
        	
        	StatusLine status = getResponse().getStatusLine();

        	 //Apenas para verificação de erros e desenvolvimento, não deve ser usado em produção

        	
        	if( this.isAlwaysShowDebugDialog() ) {
        		// The dialog opens before the status checks, so it also shows responses that are
        		// about to be rejected.
        		this.showDebugDialog();
        	}
        	
        	
        	// Follows a 302 redirect, resolving a relative location against the request's scheme and host.
        	if (status.getStatusCode() == 302 && getResponse().getFirstHeader("Location").getValue() != null) {
        		
        		// A 302 is followed here before any status check. A 302 is therefore never matched
        		// against expectedHttpStatus; the status of the final response is returned
        		// instead.
        		this.setRedirectUrl(getResponse().getFirstHeader("Location").getValue());

        		if (this.getRedirectUrl().startsWith("/")) {
        			this.setRedirectUrl(getRequest().getURI().getScheme() + "://" + 
        								getRequest().getURI().getHost() + 
        								(getRequest().getURI().getPort() != -1 ? ":" + getRequest().getURI().getPort() : "") + 
        								getResponse().getFirstHeader("Location").getValue());
        		}
        		
        		// The redirect is fetched with GET, with the original URL as Referer, whatever the
        		// first method was. getWithReferer calls dispatch again, so a chain of 302s is
        		// followed by recursion, one hop per call, with no retry around each hop.
        		return this.getWithReferer(getRedirectUrl(), getRequest().getURI().toString()); 
        		  
        		
		    }
        	
        	
        	
    		/*
    		 * Handling of HTTP status code:
    		 *  
    		 * 1. If not all HTTP status are accepted then
    		 *     - If the status is 'null' then it must throw an UnexpectedHttpStatusException
    		 *     - If not, verify if the actual HTTP status code is contained in the array of expected HTTP status.
    		 *     Otherwise, throw an UnexpectedHttpStatusException.
    		 * 2. Otherwise, just return the current status code.
    		 */
        	if( !acceptAllHttpStatus && status == null ) {
        		// With acceptAllHttpStatus false (the default), only codes in expectedHttpStatus
        		// pass; by default that is only 200.
        		throw new UnexpectedHttpStatusException(
        				0, 
        				I18nUtils.getLabel(LabelKey.SW_UNKNOWN_INFORMATION),
        				targetUrl );
        	}
        	else if( !acceptAllHttpStatus && 
        			 !ArrayUtils.contains(expectedHttpStatus, status.getStatusCode()) ) {
                throw new UnexpectedHttpStatusException(
                		status.getStatusCode(), 
                		status.getReasonPhrase(),
                		targetUrl );
        	}
        	

            // With acceptAllHttpStatus true, any status code is returned as is and the response is
            // left open for the caller.
            return status.getStatusCode();
        }
        catch( ClientProtocolException e ) {
        	// Transport failures are wrapped with the original exception as cause. verifyError
        	// looks at that cause to decide whether to retry.
        	throw new WebNavigationException( 
        			MessageKey.SW_WEB_NAV_ACTION_CLIENT_PROTOCOL_ERROR,
        			e);

        }
        catch( IOException e ) {
              throw new WebNavigationException( 
        			MessageKey.SW_WEB_NAV_ACTION_REQUEST_IO_ERROR,
        			e);
        }
    }
        
    /**
     * 
     * @param uri: URI in addition to the host name defined in web client.
     */
    protected void prepareGet(String uri) {
        // This replaces the current request. Any header added to the earlier request is lost.
        HttpGet request = new HttpGet(uri);
        setRequest(request);
    }
    
    /**
     * Convenience method for making GET calls and handling actions when errors related to connection occur
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @return The Http status code response;
     */
    protected int get(String uri) throws WebNavigationException {
    	
    	// Retry rule shared by the get/post helpers. The attempt counter starts at 1 and each
    	// retryable failure adds 1; at 15 the method gives up and returns -1. So after 14
    	// retryable failures the caller gets -1 instead of an exception. Non-retryable failures
    	// are thrown at once.
    	int trying = 1;
    	
    	while (true) {
	    	try {
	        	// The request is built again on every attempt, because dispatch replaces the
	        	// response and the request must match the current try.
	        	prepareGet(uri);
		        return dispatch();
	        }
	        catch( Exception e ) {
	        	trying = verifyError(e, trying, uri);
	        	if (trying == 15) {
	        		return -1;
	        	}
	        }
    	}
	    
    }
    
    /**
     * Convenience method for making GET calls and saving content
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param pathToSaveContent The full path to write an response content.
     * @return The Http status code response;
     */
    protected int get(String uri, String pathToSaveContent) throws WebNavigationException {
        return get(uri, pathToSaveContent, CharEncoding.UTF_8);
    }

    /**
     * Convenience method for making GET calls and saving content
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param pathToSaveContent The full path to write an response content.
     * @param charsetToSave The encode uses to save an response content.
     * @return The Http status code response;
     */
    protected int get(String uri, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
    	int trying = 1;
    	
    	while (true) {
    		try {
    			prepareGet(uri);
    			
    			// Saving is done after dispatch succeeds. A failure to save is ignored and the
    			// status code is still returned.
    			int dispatch = dispatch();
    			try {
    				// The file name is the current time in milliseconds, for example
    				// "<millis>.html". It is joined with a backslash, so pathToSaveContent must be
    				// a directory path in that form.
    				String nameFile = String.valueOf(new Date().getTime())+ ".html";
    				pathToSaveContent = pathToSaveContent + "\\" + nameFile;
    				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent),charsetToSave));
    				// This writes the response body as a string in charsetToSave. If there is no
    				// response helper, the content is null.
    				writer.write(getResponseContent());
    				writer.close();
    				logger.info("Resposta gravada em: "+ pathToSaveContent);
    			} catch (Exception e) {} 

		        return dispatch;
	        }
	        catch( Exception e ) {
	        	trying = verifyError(e, trying, uri);
	        	if (trying == 15) {
	        		return -1;
	        	}
	        }
    	}
    }
    
    
    /**
     * Convenience method for making GET calls with referer
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param referer The url of referer do request.
     * @return The Http status code response;
     */
    protected int getWithReferer(String uri, String referer) 
    				throws WebNavigationException {
    	// This is a single attempt. Unlike get(uri), a connection failure here is thrown, not
    	// retried.
    	prepareGet(uri);
    	
    	// The header is added after prepareGet, because prepareGet replaces the request.
    	getRequest().addHeader("Referer", referer);
        return dispatch();
    }

    /**
     * Prepares a HTTP POST request based on the URI and data provided by the action.
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param entity The HttpEntity data to send in the request.
     */
    protected void preparePost(String uri, HttpEntity entity) {
        HttpPost httppost = new HttpPost(uri);
        // The same entity object is sent on every retry, so it must be repeatable if a retry may
        // happen.
        httppost.setEntity(entity);
        setRequest(httppost);
    }
    
    /**
     * Prepares a HTTP POST request with auto redirection disabled based on the URI and data provided by the action.
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param entity The HttpEntity data to send in the request.
     */
    protected void preparePostNoAutoRedirection(String uri, HttpEntity entity) {
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(entity);
        // Redirect handling is turned off only for this request, through its legacy parameters.
        // Any 302 that reaches dispatch is still followed there with a GET.
        httpPost.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.FALSE);
        setRequest(httpPost);
    }    

    /**
     * Prepares a HTTP POST request based on the URI and data provided by the action.
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param builder The EntityBuilder a construir o HttpEntity para enviar na requisit
     */
    protected void preparePost(String uri, EntityBuilder builder) {
    	// The builder is built again on each call, so each retry in post(uri, builder) sends a
    	// freshly built entity.
    	preparePost(uri, builder.build());
    }
    
    /**
     * Convenience method for making POST calls with basic handling of connection errors.
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param entity The HttpEntity data to send in the request.
     * @return The HTTP Status code response
     */
    protected int post(String uri, HttpEntity entity)
    								throws WebNavigationException {
    	
    	int trying = 1;
    	
    	while (true) {
	    	
	    	try {
	        	preparePost(uri, entity);
		        return dispatch();
	        }
	        catch( Exception e ) {
	        	trying = verifyError(e, trying, uri);
	        	if (trying == 15) {
	        		return -1;
	        	}
	        }
    	}
    	
    }

    /**
     * Convenience method for making POST calls and saving content
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param entity The HttpEntity data to send in the request.
     * @param pathToSaveContent The full path to write an response content.
     * @return The Http status code response;
     */
    protected int post(String uri, HttpEntity entity, String pathToSaveContent) throws WebNavigationException {
    	return post(uri, entity, pathToSaveContent, CharEncoding.UTF_8);
    }
    
    /**
     * Convenience method for making POST calls and saving content
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param entity The HttpEntity data to send in the request.
     * @param pathToSaveContent The full path to write an response content.
     * @param referer The url of referer do request.
     * @return The Http status code response;
     */
    protected int postWithRefer(String uri, HttpEntity entity, String pathToSaveContent, String referer) throws WebNavigationException {
    	return post(uri, entity, pathToSaveContent, CharEncoding.UTF_8, referer);
    }
    
    /**
     * Convenience method for making POST calls and saving content
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param entity The HttpEntity data to send in the request.
     * @param pathToSaveContent The full path to write an response content.
     * @param charsetToSave The encode uses to save an response content.
     * @return The Http status code response;
     */
    protected int post(String uri, HttpEntity entity, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
    	int trying = 1;
    	
    	while (true) {
    		try {
	        	preparePost(uri, entity);
		        
    			int dispatch = dispatch();
    			try {
    				String nameFile = String.valueOf(new Date().getTime())+ ".html";
    				pathToSaveContent = pathToSaveContent + "\\" + nameFile;
    				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent),charsetToSave));
    				writer.write(getResponseContent());
    				writer.close();
    				logger.info("Resposta gravada em: "+ pathToSaveContent);
    			} catch (Exception e) {} 

    			return dispatch;
	        }
	        catch( Exception e ) {
	        	trying = verifyError(e, trying, uri);
	        	if (trying == 15) {
	        		return -1;
	        	}
	        }
    	}
    }
    
    
    /**
     * Convenience method for making POST calls and saving content
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param entity The HttpEntity data to send in the request.
     * @param pathToSaveContent The full path to write an response content.
     * @param charsetToSave The encode uses to save an response content.
     * @param referer The url of referer do request.
     * @return The Http status code response;
     */
    protected int post(String uri, HttpEntity entity, String pathToSaveContent, String charsetToSave, String referer) throws WebNavigationException {
    	int trying = 1;
    	
    	while (true) {
    		try {
	        	preparePost(uri, entity);
	        	
	        	// The Referer is added after preparePost, which creates a new request on each
	        	// attempt, so the header is set on every retry.
	        	getRequest().addHeader("Referer", referer);
		        
    			int dispatch = dispatch();
    			try {
    				String nameFile = String.valueOf(new Date().getTime())+ ".html";
    				// pathToSaveContent is reassigned only after a dispatch that succeeded, and
    				// that path leads straight to return, so a retry never sees the extended path.
    				pathToSaveContent = pathToSaveContent + "\\" + nameFile;
    				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent),charsetToSave));
    				writer.write(getResponseContent());
    				writer.close();
    				logger.info("Resposta gravada em: "+ pathToSaveContent);
    			} catch (Exception e) {} 

    			return dispatch;
	        }
	        catch( Exception e ) {
	        	trying = verifyError(e, trying, uri);
	        	if (trying == 15) {
	        		return -1;
	        	}
	        }
    	}
    }
    
    /**
     * Convenience method for making POST calls and saving content
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param builder O EntityBuilder a construir o HttpEntity para enviar na requisição.
     * @param pathToSaveContent The full path to write an response content.
     * @return The Http status code response;
     */
    protected int post(String uri, EntityBuilder builder, String pathToSaveContent) throws WebNavigationException {
    	return post(uri, builder, pathToSaveContent, CharEncoding.UTF_8);
    }
    
    /**
     * Convenience method for making POST calls and saving content
     * 
     * @param uri: URI in addition to the host name defined in web client.
     * @param builder O EntityBuilder a construir o HttpEntity para enviar na requisição.
     * @param pathToSaveContent The full path to write an response content.
     * @param charsetToSave The encode uses to save an response content.
     * @return The Http status code response;
     */
    protected int post(String uri, EntityBuilder builder, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
    	int trying = 1;
    	
    	while (true) {
    		try {
	        	preparePost(uri, builder);
		        
    			int dispatch = dispatch();
    			try {
    				String nameFile = String.valueOf(new Date().getTime())+ ".html";
    				pathToSaveContent = pathToSaveContent + "\\" + nameFile;
    				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent),charsetToSave));
    				writer.write(getResponseContent());
    				writer.close();
    				logger.info("Resposta gravada em: "+ pathToSaveContent);
    			} catch (Exception e) {} 

    			return dispatch;
	        }
	        catch( Exception e ) {
	        	trying = verifyError(e, trying, uri);
	        	if (trying == 15) {
	        		return -1;
	        	}
	        }
    	}
    }

    
    
    /**
     * Convenience method for making POST calls with basic handling of connection errors.
     * 
     * @param uri: URI in addition to the host name defined in web client.
     * @param builder O EntityBuilder a construir o HttpEntity para enviar na requisição.
     * 
     * @return The Http status code response;
     */
    protected int post(String uri, EntityBuilder builder)
			    			 throws WebNavigationException {
    	
    	int trying = 1;
    	
    	while (true) {
    		try {
	        	preparePost(uri, builder);
		        return dispatch();
	        }
	        catch( Exception e ) {
	        	trying = verifyError(e, trying, uri);
	        	if (trying == 15) {
	        		return -1;
	        	}
	        }
    	}
    	
    }
     
    
    /**
     * Convenience method for making POST calls and saving content
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param entity The HttpEntity data to send in the request.
     * @param disableAutoRedirection Determines if auto redirection should be disabled.
     * @param pathToSaveContent The full path to write an response content.
     * @return The Http status code response;
     */
    protected int post(String uri, HttpEntity entity, boolean disableAutoRedirection, String pathToSaveContent) 
			throws WebNavigationException {
    	return post(uri, entity, disableAutoRedirection, pathToSaveContent, CharEncoding.UTF_8);
    }
    
    /**
     * Convenience method for making POST calls and saving content
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param entity The HttpEntity data to send in the request.
     * @param disableAutoRedirection Determines if auto redirection should be disabled.
     * @param pathToSaveContent The full path to write an response content.
     * @param charsetToSave The encode uses to save an response content.
     * @return The Http status code response;
     */
    protected int post(String uri, HttpEntity entity, boolean disableAutoRedirection, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
    	
    	int trying = 1;
    	
    	while (true) {
	    	try {
	    		if (disableAutoRedirection) {
	    			preparePostNoAutoRedirection(uri, entity);
	    		} else {
	    			preparePost(uri, entity);
	    		}
		        
    			int dispatch = dispatch();
    			try {
    				String nameFile = String.valueOf(new Date().getTime())+ ".html";
    				pathToSaveContent = pathToSaveContent + "\\" + nameFile;
    				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent),charsetToSave));
    				writer.write(getResponseContent());
    				writer.close();
    				logger.info("Resposta gravada em: "+ pathToSaveContent);
    			} catch (Exception e) {} 

    			return dispatch;
	    	}
	        catch( Exception e ) {
	        	trying = verifyError(e, trying, uri);
	        	if (trying == 15) {
	        		return -1;
	        	}
	        }
	        
    	}
    }
    
    /**
     * Convenience method for making POST calls with basic handling of connection errors.
     * 
     * @param uri The URI to request in addition to the host name defined in web client.
     * @param entity The HttpEntity data to send in the request.
     * @param disableAutoRedirection Determines if auto redirection should be disabled.
     * @return The HTTP Status code response
     */
    protected int post(String uri, HttpEntity entity, boolean disableAutoRedirection)
    								throws WebNavigationException {
    	
    	int trying = 1;
    	
    	while (true) {
    		
	    	try {
	    		if (disableAutoRedirection) {
	    			preparePostNoAutoRedirection(uri, entity);
	    		} else {
	    			preparePost(uri, entity);
	    		}
		        
	    		return dispatch();
	    	}
	        catch( Exception e ) {
	        	trying = verifyError(e, trying, uri);
	        	if (trying == 15) {
	        		return -1;
	        	}
	        }
    	}
    	
    }
    
    /**
     * Gets the web client instance name this instance is bound to.
     * @return The Web Client instance name.
     */
    public String getWebClientInstanceName() {
		return webClientInstanceName;
	}

    /**
     * Sets the web client instance name for this action instance.
     * @param webClientInstanceName The Web Client instance name.
     */
	public void setWebClientInstanceName(String webClientInstanceName) {
		this.webClientInstanceName = webClientInstanceName;
	}

	/**
     * Gets the parent action of this current action.
     * 
     * @return The parent action.
     */
	protected AbstractWebAction<T> getParentAction() {
		return parentAction;
	}

	/**
     * Sets the parent action of this current action being executed.
     * 
     * @param parentAction The parent action.
     */
	protected void setParentAction(AbstractWebAction<T> parentAction) {
		this.parentAction = parentAction;
	}

    /**
     * Gets the HTTP request in context.
     * The request is created by the prepare() call.
     * 
     * @return The HTTP request being prepared by the action.
     */
	protected HttpRequestBase getRequest() {
		return request;
	}

	/**
     * Sets the HTTP request being prepared by the action.
     * @param request The http request the web client should be using.
     */
	protected void setRequest(HttpRequestBase request) {
		this.request = request;
	}

    /**
     * Gets the HTTP response in context.
     * The response is henceforth 'received' by the web client once the connection with the server has been
     * established.
     * 
     * It is advisable to close the response and free resources when the response is no longer needed (i.e. when 
     * the information contained in the response is already extracted and saved into instance variables).
     * 
     * @return The HTTP response received by the web client and kept into context.
     */
	protected CloseableHttpResponse getResponse() {
		return response;
	}

    /**
     * Sets the HTTP response in context after receiving the data from the server.
     * @param response The HTTP response to handle.
     */
	protected void setResponse(CloseableHttpResponse response) {
		this.response = response;
		if( this.response == null) {
			responseHelper = null;
			// The document helper is reset only when the response is cleared. dispatch always
			// clears first, so each new response gets its own document.
			documentHelper = null;
		}
		else {
			// The response helper is built with the current request's URI, so the request must be
			// set before the response.
			responseHelper = new HttpResponseHelper(response, getRequest().getURI());
		}
	}
	
	/**
	 * Retrieves the first occurrence of the header in the response header list identified by the passed name.
     * If not found, returns null.
	 * @param name The name of the header to retrieve the value for.
	 * @return The value of the header identified by the name.
	 */
	protected String getResponseHeaderValue(String name) {
		if( responseHelper != null ) {
			return responseHelper.getHeaderValue(name);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Downloads the raw contents of the response buffer into the local file using an InputStream.
	 * @param file The local file where to save the contents.
	 * @return true if the download succeeded. False otherwise.
	 * @throws WebNavigationException If any error occur during the download.
	 */
	public boolean downloadResponseContentToFile(File file) throws WebNavigationException {
		if( responseHelper != null ) {
			return responseHelper.downloadContentToFile(file);
		}
		else {
			return false;
		}
	}

    /**
     * Gets the response document if any associated to the response content.
     * @return A document in case of a parsable and supported document has been parsed, a blank document in case
     * there is no response, or null if the document cannot be obtained.
     */
	protected Document getResponseDocument() {
		try {
			String baseUri = null;
			
			if( getRequest() != null ) {
				// Without a request, the fallback document gets a null base URI.
				baseUri = getRequest().getURI().toString();
			}
	    	if( responseHelper != null ) {
	    		// With a response, its parsed content is returned. With no response, an empty
	    		// document is returned. Any exception gives null.
	    		return responseHelper.getContentDocument();
	    	}
	    	else {
	    		try {
					return new Document(baseUri);
				} catch (Exception e) {
				}
	    		return null;
	    	}
		} catch (Exception e) {
		}
		return null;
		
		
	}
	
	/**
	 * Gets the raw contents of the response content buffer as a String.
	 * @return The raw contents of the response as a string, if available. Otherwise, returns null.
	 */
	protected String getResponseContent() {
		if( responseHelper != null ) {
			return responseHelper.getContentAsString();
		}
		else {
			return null;
		}
	}
	

    /**
     * Gets the document helper instance for the response document being processed by the action instance.
     * For ease of processing, the external class org.jsoup.nodes.Document can be obtained by using the result of this
     * method. 
     * @return The document helper providing assistance for the document.
     */
    protected DocumentHelper getResponseDocumentHelper() {
    	if( this.documentHelper == null ) {
    		// The helper is built once per response and cached until setResponse(null) clears it.
    		// A null document from getResponseDocument is wrapped as it is.
    		this.documentHelper = new DocumentHelper(getResponseDocument());
    	}
    	return documentHelper;
    }
    
    /**
     * Shorter method name for getting the 'document helper' instance.
     * @return The document helper providing assistance for the document.
     */
    protected DocumentHelper getDocHelper() {
    	return getResponseDocumentHelper();
    }

    /**
     * Gets the navigation context associated with this action in a particular point of time of the web navigation.
     * @return The web navigation context associated to this action. 
     */
	public T getNavigationContext() {
		return navigationContext;
	}

    /**
     * Sets the web navigation context associated with this action.
     * @param navigationContext The navigation context associated to this action.
     */
	public void setNavigationContext(T navigationContext) {
		this.navigationContext = navigationContext;
	}
	

	/**
	 * Informs if the web action should accept all HTTP status information as valid in order to proceed with the 
	 * actual processing, and therefore not throwing any exception.
	 * @return true if all HTTP status provided in the response are accepted.
	 */
	public boolean isAcceptAllHttpStatus() {
		return acceptAllHttpStatus;
	}

	/**
	 * Sets if all HTTP status informed in the response are accepted.
	 * 
	 * If true, all HTTP status will be allowed to further process the response content and stored
	 * navigation results.
	 * 
	 * If false, only the defined set of allowed HTTP status will be considered valid by this action. Otherwise, 
	 * UnexpectedHttpStatus Exception will be thrown.
	 * 
	 * @param acceptAllHttpStatus true if all status should be accepted.
	 */
	public void setAcceptAllHttpStatus(boolean acceptAllHttpStatus) {
		this.acceptAllHttpStatus = acceptAllHttpStatus;
	}

	/**
	 * Obtains an array with the expected HTTP status to consider the web action successfully executed.
	 * @return The list of valid HTTP status codes that this action can expect from the web request made.
	 */
	public int[] getExpectedHttpStatus() {
		return expectedHttpStatus;
	}

	/**
	 * Registers the expected HTTP status codes this action can expect from a web request.
	 * If none is given, only 200 OK is expected.
	 * @param expectedHttpStatus A list of expected HTTP status codes to register. 
	 * List of valid HTTP status codes and their meanings
	 * 1xx informational codes:
		100 Continue
		101 Switching Protocols
	
	2xx success codes:
		200 OK - standard response for successful HTTP requests
		201 Created - request has been fulfilled and resulted in a new resource being created
		202 Accepted - request has been accepted for processing, but the processing has not been completed
		203 Non-Authoritative Information (since HTTP/1.1)
		204 No Content
		205 Reset Content
		206 Partial Content
		207 Multi-Status (WebDAV)
	
	3xx (Redirection)
		300 Multiple Choices
		301 Moved Permanently
		302 Found (Moved temporarily)
		303 See Other
		304 Not Modified
		305 Use Proxy
		306 No longer used
		307 Temporary Redirect (since HTTP/1.1)
	
	4xx Client Error
		400 Bad Request
		401 Unauthorized
		402 Payment Required
		403 Forbidden
		404 Not Found
		405 Method Not Allowed
		406 Not Acceptable
		407 Proxy Authentication Required
		408 Request Timeout
		409 Conflict
		410 Gone
		411 Length Required
	    
		412 Precondition Failed
		413 Request Entity Too Large
		414 Request-URI Too Long
		415 Unsupported Media Type
		416 Requested Range Not Satisfiable
		417 Expectation Failed
		422 Unprocessable Entity (WebDAV)
		423 Locked (WebDAV)
		424 Failed Dependency (WebDAV)
		425 Unordered Collection
	    
		426 Upgrade Required
		449 Retry With
		451 Unavailable For Legal Reasons
	
	Malformed requests result in a 400 Bad Request error or other responses such as 404 Not Found, depending on how 
	the request is malformed. If the server is being asked to execute an operation it is unable to satisfy because 
	of a malformed request, such as a form submission containing a required field left empty, it will return 422 
	Unprocessable Entity.
	
	In a situation where a request is reasonable but cannot be filled due to multiple problems, the most relevant 
	error code should be used.
	
	The 416 Requested Range Not Satisfiable error is returned by HTTP servers when downloads resume fails due to 
	modified file contents.
	
	5xx Server Error
		500 Internal Server Error
		501 Not Implemented
		502 Bad Gateway
		503 Service Unavailable
		504 Gateway Timeout
		505 HTTP Version Not Supported
		506 Variant Also Negotiates
		507 Insufficient Storage (WebDAV)
		508 Loop Detected (WebDAV)
		509 Bandwidth Limit Exceeded (Apache bw/limited extension)
		510 Not Extended
	 */
	public void setExpectedHttpStatus(int... expectedHttpStatus) {
		if( expectedHttpStatus == null || expectedHttpStatus.length == 0) {
			// Null or an empty array resets the expected set to 200 only, so it is never empty.
			this.expectedHttpStatus = new int[] { HttpStatus.SC_OK };
		}
		else {
			// The caller's array is kept by reference, so later changes to it change the accepted
			// codes. The getter hands out the same array.
			this.expectedHttpStatus = expectedHttpStatus;
		}
	}

	/**
	 * Informs if the debug dialog should be shown whenever a request is dispatched.
	 * @return true if debug dialog should always be invoked.
	 */
	public boolean isAlwaysShowDebugDialog() {
		return alwaysShowDebugDialog;
	}

	/**
	 * Registers if the dialog should be always shown.
	 * @param alwaysShowDebugDialog true if debug dialog should always be invoked.
	 */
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
	 * Verifica o tipo de erro para realização de uma nova tentativa
	 * 
	 * @param e : Exception
	 * @param trying : número da tentativa atual
	 * @param uri : URI
	 * @return int : retorna o valor de incremento
	 * @throws WebNavigationException
	 */
	private int verifyError(Exception e, int trying, String uri) throws WebNavigationException {
		
		// Only the cause is checked, not the exception itself. dispatch wraps IOExceptions, so
		// their underlying type appears as the cause.
		if(e.getCause() instanceof HttpHostConnectException) {
			logger.info(trying + " - " +"Tentativa de conexão para a url (HttpHostConnectException): "+ uri );
			// Each retryable type only adds 1 to the counter. The caller decides when to stop, at
			// 15.
			trying+=1;
		} else if(e.getCause() instanceof NoHttpResponseException) {
			logger.info(trying + " - " +"Tentativa de conexão para a url (NoHttpResponseException): "+ uri );
			trying+=1;
		} else if (e.getCause() instanceof UnexpectedHttpStatusException) {
			logger.info(trying + " - " +"Tentativa de conexão para a url (UnexpectedHttpStatusException): "+ uri );
			trying+=1;
		} else if (e.getCause() instanceof SocketTimeoutException) {
			logger.info(trying + " - " +"Tentativa de conexão para a url (SocketTimeoutException): "+ uri );
			trying+=1;
		} else if (e.getCause() instanceof SSLHandshakeException) {
			logger.info(trying + " - " +"Tentativa de conexão para a url (SSLHandshakeException): "+ uri );
			trying+=1;
		} else {
			// A non-retryable WebNavigationException is thrown again unchanged, so its message key
			// is kept. Other exceptions are wrapped.
			if (e instanceof WebNavigationException) {
				throw (WebNavigationException) e;
			}
			throw new WebNavigationException(e.getMessage(), e);
		}
		
		return trying;
	}
	

}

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
import org.apache.http.conn.HttpHostConnectException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.nodes.Document;

/**
 * An AbstractWebAction executes a specific task and/or a complete sequence of tasks.
 */
public abstract class AbstractWebAction<T extends AbstractWebNavigationContext> {

    private Logger logger = LogManager.getLogger(AbstractWebAction.class);

    /**
     * Default error status code when no HTTP Status is returned.
     */
    public static final int DEFAULT_ERROR_STATUS_CODE = 0;

    /** Default code that corresponds to a successful action. */
    public static final int ACTION_SUCCESS = 1;
    
    /** flag para salvar as paginas utilizadas durante a captura  */
    public static boolean SAVE_HTML_FILE = true;

    /**
     * The current web server instance name. This value identifies an unique web client associated
     * with a particular web server instance.
     *
     * @see WebClient
     */
    private String webClientInstanceName;

    /** The request this action executes. */
    private HttpRequestBase request;

    /**
     * The HTTP response returned by the HTTP Client after the request is sent.
     */
    private CloseableHttpResponse response;

    /**
     * Helper class that acts as a facade for current response. Examples of what this class do is
     * get response headers, content as an Jsoup object, download file content, ...
     */
    private HttpResponseHelper responseHelper;

    /** The context is responsible for sharing data through a navigation process. */
    private T navigationContext;

    /**
     * By default false. When true it will accept any HTTP Status. It is best used when the
     * dispatch() method is called multiples times after some specific conditions.
     *
     * @see #dispatch()
     */
    private boolean acceptAllHttpStatus;

    /**
     * Indicate which HTTP Status can be considered as valid (not an exception). The dispatch()
     * method only returns with success from a request call if one of these status is returned.
     * But this rule is ignored when "acceptAllHttpStatus" is true.
     *
     * @see #acceptAllHttpStatus
     * @see #dispatch()
     */
    private int[] expectedHttpStatus = {HttpStatus.SC_OK};
    /**
     * Checked after every executed request in dispatch, before redirect handling.
     */
    private boolean alwaysShowDebugDialog = false;
    
    /**
     * Helper class that acts as a facade for current HTML Document. Has helper methods such as find
     * tags by Id, class, etc.
     */
    private DocumentHelper documentHelper;
    
    /** Store the response redirect URL if it exists. */
    private String redirectUrl;

    /** Store the last exception caught. */
	private Exception lastException;

    /** Nested parent calling action. A chained call create an actions list. */
    private AbstractWebAction<T> parentAction;

    /** Create a new instance */
    public AbstractWebAction() {
		setWebClientInstanceName("default_instance");
    }

    /** Create a new instance */
    public AbstractWebAction(T navigationContext) {
		setWebClientInstanceName("default_instance");
        this.setNavigationContext(navigationContext);
    }

    /** Create a new instance */
    public AbstractWebAction(T navigationContext, String webClientInstanceName) {
		// A null or empty instance name falls back to "default_instance".
		if (StringUtils.isEmpty(webClientInstanceName)) {
			webClientInstanceName = "default_instance";
		}
		setWebClientInstanceName(webClientInstanceName);
        this.setNavigationContext(navigationContext);
    }

    /** Create a new instance */
    public AbstractWebAction(AbstractWebAction<T> parentAction) {
        // parentAction must not be null. The instance name and context are inherited from it.
        setWebClientInstanceName(parentAction.getWebClientInstanceName());
        setParentAction(parentAction);
        setNavigationContext(parentAction.getNavigationContext());
    }

    /**
     * Call an action by passing the current active context from previous actions.
     *
     * @throws WebNavigationException
     * @return the status code returned
     */
    public int callAction(T navigationContext) throws WebNavigationException {
        // The context passed here replaces whatever was set at construction.
        this.setNavigationContext(navigationContext);
        int returnValue;
        try {
            returnValue = doAction(navigationContext);
        } finally {
            // The response is closed even when doAction throws, so a subclass must read everything
            // it needs from the response inside doAction.
            closeResponse();
        }
        return returnValue;
    }

    /**
     * Implement what this action accomplish.
     *
     * @param navigationContext
     *            the context being executed by the actions chain in execution
     * @throws WebNavigationException
     *             case any error occur
     * @return HTTP Status
     */
    protected abstract int doAction(T navigationContext) throws WebNavigationException;

    /**
     * Show the content-aided-development modal dialog.
     */
    protected void showDebugDialog() {
        new ContentAidedDevelopmentDialog(this, getRequest(), responseHelper);
    }

    /**
     * Call another action in the same call stack as the current action. The new action inherits the
     * "navigationContext" and "webClientInstanceName" and returns any exception thrown.
     *
     * @param actionClass
     *            the class for the new action
     * @return the HTTP Status
     * @throws WebNavigationException
     *             case any error occur
     */
    protected int chainAction(Class<? extends AbstractWebAction<T>> actionClass)
            throws WebNavigationException {
        try {
            // newInstance needs an accessible no-argument constructor. Both reflective failures
            // are reported as a chaining failure that names the class.
            AbstractWebAction<T> chainedAction = actionClass.newInstance();
            return chainAction(chainedAction);
        } catch (InstantiationException e) {
            throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_CHAINING_FAILED, e,
                    actionClass.getName());
        } catch (IllegalAccessException e) {
            throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_CHAINING_FAILED, e,
                    actionClass.getName());
        }
    }

    /**
     * Call another action in the same call stack as the current action. The new action inherits the
     * "navigationContext" and "webClientInstanceName" and returns any exception thrown.
     *
     * @param actionInstance
     *            an instance of the action to be executed as a chained action.
     * @return the HTTP Status
     * @throws WebNavigationException
     *             case any error occur
     */
    protected int chainAction(AbstractWebAction<T> actionInstance) throws WebNavigationException {
        // The chained action shares this action's context object and web client instance, so data
        // it stores in the context is visible here afterwards.
        actionInstance.setParentAction(this);
        actionInstance.setWebClientInstanceName(getWebClientInstanceName());
        actionInstance.setNavigationContext(getNavigationContext());

        // The chained action closes its own response when it finishes; this action's response is
        // untouched.
        return actionInstance.callAction(getNavigationContext());
    }

    /**
     * Close the response stream.
     *
     * @throws WebNavigationException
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
     * Invoke the HTTPClient request, set the response to be manipulated (close stream) and verify
     * if the returned HTTP is valid (based on the {@link #setExpectedHttpStatus(int...)} values) or
     * unexpected (throws {@link UnexpectedHttpStatusException}).
     *
     * Also if a HTTP Redirection is received with status 302 it moves the request to the
     * "Location" header value. The entire process execution is re-done just like:
     *
     * webClient -> execute(previous request URL) -> webClient -> execute(new location URL) handle
     * response and return
     *
     * @return the HTTP Status
     * @throws WebNavigationException
     *             case the HTTP returned status is not valid or any exception occur, includes the
     *             HTTP Status and the URL being executed
     */
    protected int dispatch() throws WebNavigationException {
        
        // Closing and clearing first releases the previous response and drops the cached document
        // helper. A later setResponse with a non-null value does not reset that helper on its own.
        closeResponse();
        setResponse(null);
        
        // The client is looked up by instance name on every dispatch.
        WebClient webClient = WebClient.getInstance(getWebClientInstanceName());
        logger.info("WebClient.getInstance(getWebClientInstanceName -> " + getWebClientInstanceName() + ") = " + webClient);
        // Captured before any redirect, so error messages name the originally requested URL even
        // after a 302 was followed.
        String targetUrl = getRequest().getURI().toString();

        try {
            setResponse(webClient.execute(getRequest()));
            StatusLine status = getResponse().getStatusLine();
            if (isAlwaysShowDebugDialog()) {
                showDebugDialog();
            }
            // Handle redirection
            if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY 
                    && getResponse().getFirstHeader("Location").getValue() != null) {
                setRedirectUrl(getResponse().getFirstHeader("Location").getValue());
                if (getRedirectUrl().startsWith("/")) {
                    setRedirectUrl(getRequest().getURI().getScheme() + "://"
                            + getRequest().getURI().getHost()
                            + (getRequest().getURI().getPort() != -1
                                    ? ":" + getRequest().getURI().getPort() : "")
                            + getResponse().getFirstHeader("Location").getValue());
                }
                // redirecting to new URL with GET method with the current referer (last request
                // URL)
                getWithReferer(getRedirectUrl(), getRequest().getURI().toString());
                // getWithReferer replaced the request and response, so the status checked below
                // belongs to the redirect target. A chain of 302s is followed recursively, each
                // hop sending the previous URL as Referer.
                status = getResponse().getStatusLine();
            }

            if (!acceptAllHttpStatus && status == null) {
                throw new UnexpectedHttpStatusException(DEFAULT_ERROR_STATUS_CODE,
                        I18nUtils.getLabel(LabelKey.SW_UNKNOWN_INFORMATION), targetUrl);
            }

            // Unless acceptAllHttpStatus is set, any status not in expectedHttpStatus (default
            // {200}) raises UnexpectedHttpStatusException with the original URL.
            if (!acceptAllHttpStatus && !ArrayUtils.contains(expectedHttpStatus, status.getStatusCode())) {
                throw new UnexpectedHttpStatusException(status.getStatusCode(), status
                        .getReasonPhrase(), targetUrl);
            }

            return status.getStatusCode();
        } catch (ClientProtocolException e) {
            throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_CLIENT_PROTOCOL_ERROR, e);
        } catch (IOException e) {
            throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_REQUEST_IO_ERROR, e);
        }
    }

    /**
     * Initialize the HTTP Requester as a GET method and sets it as the current used requester.
     *
     * @param uri
     *            the target URL.
     */
    protected void prepareGet(String uri) {
        setRequest(new HttpGet(uri));
    }

    /**
     * Initialize the HTTP Requester as a PUT method and sets it as the current used requester. The
     * entity is the information to be submitted to the receiver server.
     *
     * @param uri
     *            the target URL.
     * @param entity
     *            the entity to be used as the message body
     */
    protected void preparePut(String uri, HttpEntity entity) {
        HttpPut httpPut = new HttpPut(uri);
        httpPut.setEntity(entity);
        setRequest(httpPut);
    }

    /**
     * Initialize the HTTP Requester as a DELETE method and sets it as the current used requester.
     * The entity is not sent.
     * 
     * @param uri
     *            the target URL.
     * @param entity
     *            not used
     */
    protected void prepareDelete(String uri, HttpEntity entity) {
        // The entity argument is not attached, so DELETE is sent without a body.
        HttpDelete httpDel = new HttpDelete(uri);
        setRequest(httpDel);

    }
    /**
     * Perform a HTTP GET connection to the given URL and return its status code as result. No
     * connection parameter or header is applied to the connection.
     *
     * @param uri
     *            server URL
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int get(String uri) throws WebNavigationException {
    	// Retry counter. Each retryable failure adds one, and the method returns -1 when the
    	// counter reaches 15, that is after 14 failed attempts. Attempts follow each other with no
    	// pause, and non-retryable failures are rethrown by verifyError.
    	int trying = 1;
    	while (true) {
    		try {
    			prepareGet(uri);
    			return dispatch();
    		} catch (Exception e) {
    			// Kept so callers can inspect the failure after a -1 return.
    			this.setLastException(e);
    			trying = verifyError(e, trying, uri);
    			if (trying == 15) {
    				return -1;
    			}
    		}
    	}
        
    }
    
    
    protected int getWithHeader(String uri, HashMap<String, String> headers) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	            prepareGet(uri);
	            // A null or empty header map sends the request without extra headers. A null
	            // header value is passed on as null.
	            if (headers != null && headers.size() > 0) {
	                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
	                    Map.Entry<String, String> header = it.next();
	                    String value = null;
	                    if (header.getValue() != null) {
	                        value = header.getValue().toString();
	                    }
	                    getRequest().addHeader(header.getKey().toString(), value);
	                    logger.debug("[GET] SETTING HEADER - " + header.getKey().toString() + ": " + value);
	                }
	            }
	            return dispatch();
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	            	return -1;
	            }
	        }
    	}
        
    }
    
    
    protected int putWithHeader(String uri, HttpEntity entity, HashMap<String, String> headers) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	            preparePut(uri, entity);
	            if (headers != null && headers.size() > 0) {
	                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
	                    Map.Entry<String, String> header = it.next();
	                    String value = null;
	                    if (header.getValue() != null) {
	                        value = header.getValue().toString();
	                    }
	                    getRequest().addHeader(header.getKey().toString(), value);
	                    logger.debug("[PUT] SETTING HEADER - " + header.getKey().toString() + ": " + value);
	                }
	            }
	            return dispatch();
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	            	return -1;
	            }
	        }
    	}
    }
    
    
    /**
     * Same retry rules as get(String): at most 14 attempts, then -1.
     */
    protected int deleteWithHeader(String uri, HttpEntity entity, HashMap<String, String> headers) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	            prepareDelete(uri, entity);
	            if (headers != null && headers.size() > 0) {
	                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
	                    Map.Entry<String, String> header = it.next();
	                    String value = null;
	                    if (header.getValue() != null) {
	                        value = header.getValue().toString();
	                    }
	                    getRequest().addHeader(header.getKey().toString(), value);
	                    logger.debug("[DELETE] SETTING HEADER - " + header.getKey().toString() + ": " + value);
	                }
	            }
	            return dispatch();
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	            	return -1;
	            }
	        }
    	}
    }
    
    /**
     * Perform a HTTP GET connection to the given URL and return its status code as result,
     * saving the response to a file using UTF-8 charset.
     *
     * @param uri
     *            server URL
     * @param pathToSaveContent
     *            local folder where the response content is saved
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int get(String uri, String pathToSaveContent) throws WebNavigationException {
    	return this.get(uri, pathToSaveContent, "UTF-8");
    }
    
    
    /**
     * Perform a HTTP GET connection to the given URL and return its status code as result. No
     * connection parameter or header is applied to the connection. Take especial atention on this method it will write your web response on a file according to charsetToSave parameter
     *
     * @param uri
     *            server URL
     * @param pathToSaveContent
     *            local folder where the file with the response content is created.
     * @param charsetToSave
     * 			  The charset used to save response to file system
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */    
    protected int get(String uri, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	            // Automatic redirection is turned off for this request; dispatch still follows a
	            // 302 by hand.
	            prepareGetNoAutoRedirection(uri);
	            int dispatch = dispatch();
	            
				// The save happens only after dispatch succeeded. Any failure while saving is
				// ignored and the status is still returned.
				if (SAVE_HTML_FILE) {
		            try {
		            	// The file name is the current time in milliseconds plus ".html", so two
		            	// saves within the same millisecond write to the same file.
		            	String nameFile = String.valueOf(new java.util.Date().getTime()) + ".html";
		            	pathToSaveContent = pathToSaveContent + File.separator + nameFile;
		                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
		                writer.write(getResponseContent());
		                writer.close();
		                logger.info("Resposta gravada em: " + pathToSaveContent);
		            } catch (Exception e) {
		            }
				}
	            
	            return dispatch;
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	                return -1;
	            }
	        }
    	}
    }
    
    
    /**
     * Perform a HTTP GET connection to the given URL with the given referer header and return its
     * status code as result.
     *
     * @param uri
     *            server URL
     * @param referer
     *            the referer url
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int getWithReferer(String uri, String referer) throws WebNavigationException {
    	// No retry loop here, so failures go straight to the caller. dispatch also calls this
    	// method to follow a 302.
    	prepareGet(uri);
        getRequest().addHeader("Referer", referer);
        
        return dispatch();
    }
    
    
    
    /**
     * Initialize the HTTP Requester as a POST method and sets it as the current used requester. The
     * entity is the information to be submitted to the receiver server.
     *
     * @param uri
     *            the target URL.
     * @param entity
     *            the entity to be used as the message body
     */
    protected void preparePost(String uri, HttpEntity entity) {
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(entity);
        setRequest(httpPost);
    }
    
    
    /**
     * Initialize the HTTP Requester as a POST method without automatic redirection and sets it as
     * the current used requester. The entity is the information to be submitted to the receiver
     * server.
     *
     * @param uri
     *            the target URL.
     * @param entity
     *            the entity to be used as the message body
     */
    protected void preparePostNoAutoRedirection(String uri, HttpEntity entity) {
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(entity);
        // With "http.protocol.handle-redirects" false, the client hands any 3xx back as is, and
        // dispatch handles only 302.
        httpPost.getParams().setParameter("http.protocol.handle-redirects",false);
        setRequest(httpPost);
    }
    
    /**
     * Initialize the HTTP Requester as a GET method without automatic redirection and sets it as
     * the current used requester.
     *
     * @param uri
     *            the target URL.
     */
    protected void prepareGetNoAutoRedirection(String uri) {
        HttpGet httpGet = new HttpGet(uri);
        httpGet.getParams().setParameter("http.protocol.handle-redirects",false);
        setRequest(httpGet);
    }
    
    
    /**
     * Initialize the HTTP Requester as a POST method and sets it as the current used requester. The
     * builder is the helper to create the information to be submitted to the receiver server.
     *
     * @param uri
     *            the target URL.
     * @param builder
     *            the entity builder to create the entity used as message body
     */
    protected void preparePost(String uri, EntityBuilder builder) {
        // The builder is built on every call, so each retry attempt in post(String, EntityBuilder)
        // gets a fresh entity.
        preparePost(uri, builder.build());
    }
    
    /**
     * Perform a HTTP POST connection to the given URL using the given entity.
     *
     * @param uri
     *            server URL
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int post(String uri, HttpEntity entity) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	            // The same entity object is reused for every retry attempt.
	            preparePost(uri, entity);
	            return dispatch();
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	                return -1;
	            }
	        }
    	}
    }
    
    
    protected int postWithHeader(String uri, HttpEntity entity, HashMap<String, String> headers) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	            preparePost(uri, entity);
	            if (headers != null && headers.size() > 0) {
	                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
	                    Map.Entry<String, String> header = it.next();
	                    String value = null;
	                    if (header.getValue() != null) {
	                        value = header.getValue().toString();
	                    }
	                    getRequest().addHeader(header.getKey().toString(), value);
	                    logger.debug("[POST] SETTING HEADER - " + header.getKey().toString() + ": " + value);
	                }
	            }
	            return dispatch();
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	                return -1;
	            }
	        }
    	}
    }
    
    
    /**
     * Perform a HTTP POST connection to the given URL using the given entity.
     *
     * @param uri
     *            server URL
     * @param pathToSaveContent
     *            local folder to save the response content. Take especial atention on this method it will write your web response on a file using UTF-8 charset
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int post(String uri, HttpEntity entity, String pathToSaveContent) throws WebNavigationException {
        return this.post(uri, entity, pathToSaveContent, "UTF-8");
    }
    
    /**
     * Perform a HTTP POST connection to the given URL using the given entity. The method will set 
     * the referer with the url given
     *
     * @param uri
     *            server URL
     * @param pathToSaveContent
     *            local folder to save the response content. Take especial atention on this method it will write your web response on a file using UTF-8 charset
     * @param referer
     * 			  the referer url
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int postWithRefer(String uri, HttpEntity entity, String pathToSaveContent, String referer) throws WebNavigationException {
        return this.post(uri, entity, pathToSaveContent,"UTF-8", referer);
    }
    /**
     * Perform a HTTP POST connection to the given URL using the given entity.
     *
     * @param uri
     *            server URL
     * @param pathToSaveContent
     *            local folder to save the response content. Take especial atention on this method it will write your web response on a file according with the charsetToSave parameter
     * @param charsetToSave
     * 			  the charset used to build the strings to save your response
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int post(String uri, HttpEntity entity, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	            preparePost(uri, entity);
	            int dispatch = dispatch();
	            
	            if (SAVE_HTML_FILE) {
		            try {
		            	String nameFile = String.valueOf(new java.util.Date().getTime()) + ".html";
		            	pathToSaveContent = pathToSaveContent + File.separator + nameFile;
		                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
		                writer.write(getResponseContent());
		                writer.close();
		                logger.info("Resposta gravada em: " + pathToSaveContent);
		            } catch (Exception e) {
		            	// In the POST variants, a save failure is recorded as lastException but
		            	// does not change the returned status.
		            	this.setLastException(e);
		            }
	            }
	            
	            return dispatch;
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	                return -1;
	            }
	        }
    	}
    }
    
    
    /**
     * Perform a HTTP POST connection to the given URL using the given entity. It will set the
     * referer with the value given
     *
     * @param uri
     *            server URL
     * @param pathToSaveContent
     *            local folder to save the response content. Take especial atention on this method it will write your web response on a file according with the charsetToSave parameter
     * @param charsetToSave
     * 			  the charset used to build the strings to save your response
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int post(String uri, HttpEntity entity, String pathToSaveContent, String charsetToSave, String referer) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	            preparePost(uri, entity);
	            // The Referer is added on every attempt because preparePost creates a new request
	            // each time.
	            getRequest().addHeader("Referer", referer);
	            int dispatch = dispatch();
	            if (SAVE_HTML_FILE) {
		            try {
		            	String nameFile = String.valueOf(new java.util.Date().getTime()) + ".html";
		            	pathToSaveContent = pathToSaveContent + File.separator + nameFile;
		                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
		                writer.write(getResponseContent());
		                writer.close();
		                logger.info("Resposta gravada em: " + pathToSaveContent);
		            } catch (Exception e) {
		            	this.setLastException(e);
		            }
	            }
	            
	            return dispatch;
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	                return -1;
	            }
	        }
    	}
    }
    
    
    /**
     * Perform a HTTP POST connection to the given URL using the given entity. Take especial
     * atention on this method it will write your web response on a file using UTF-8 charset
     *
     * @param uri
     *            server URL
     * @param pathToSaveContent
     *            local folder to save the response content.
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int post(String uri, EntityBuilder builder, String pathToSaveContent) throws WebNavigationException {
        return this.post(uri, builder, pathToSaveContent, "UTF-8");
    }
    
    
    /**
     * Perform a HTTP POST connection to the given URL using the given entity. Take especial
     * atention on this method it will write your web response on a file using the charset passed as pameter
     *
     * @param uri
     *            server URL
     * @param pathToSaveContent
     *            local folder to save the response content.
     * @param charsetToSave
     * 			  The charset used to save response to file system
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int post(String uri, EntityBuilder builder, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	            preparePost(uri, builder);
	            int dispatch = dispatch();
	            
	            if (SAVE_HTML_FILE) {
		            try {
		            	String nameFile = String.valueOf(new java.util.Date().getTime()) + ".html";
		            	pathToSaveContent = pathToSaveContent + File.separator + nameFile;
		                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
		                writer.write(getResponseContent());
		                writer.close();
		                logger.info("Resposta gravada em: " + pathToSaveContent);
		            } catch (Exception e) {
		            	this.setLastException(e);
		            }
	            }
	            
	            return dispatch;
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	                return -1;
	            }
	        }
    	}
    }
    
    
    /**
     * Perform a HTTP POST connection to the given URL using the given entity builder.
     *
     * @param uri
     *            server URL
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int post(String uri, EntityBuilder builder) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	            preparePost(uri, builder);
	            return dispatch();
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	                return -1;
	            }
	        }
    	}
    }
    
    
    /**
     * Perform a HTTP POST connection to the given URL using the given entity.
     * 
     * if disableAutoRedirection == true the post is only able to handle
     * 302 on contrast with get that handle automatic redirections.
     *
     * @param uri
     *            server URL
     * @param pathToSaveContent
     *            local folder to save the response content. Take especial atention on this method it will write your web response on a file using UTF-8 charset
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int post(String uri, HttpEntity entity, boolean disableAutoRedirection, String pathToSaveContent) throws WebNavigationException {
    	return post(uri, entity, disableAutoRedirection, pathToSaveContent, "UTF-8");
    }
    
    
    /**
     * Perform a HTTP POST connection to the given URL using the given entity.
     * 
     * if disableAutoRedirection == true the post is only able to handle
     * 302 on contrast with get that handle automatic redirections.
     *
     * @param uri
     *            server URL
     * @param pathToSaveContent
     *            local folder to save the response content. Take especial atention on this method it will write your web response on a file according to charsetToSave parameter
     * @param charsetToSave
     * 			  The charset used to save response to file system
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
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
	            
	    		if (SAVE_HTML_FILE) {
		            try {
		            	String nameFile = String.valueOf(new java.util.Date().getTime()) + ".html";
		            	pathToSaveContent = pathToSaveContent + File.separator + nameFile;
		                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
		                writer.write(getResponseContent());
		                writer.close();
		                logger.info("Resposta gravada em: " + pathToSaveContent);
		            } catch (Exception e) {
		            	this.setLastException(e);
		            }
	    		}
	            
	            return dispatch;
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	                return -1;
	            }
	        }
    	}
    }
    
    
    /**
     * Perform a HTTP POST connection to the given URL using the given entity.
     * 
     * if disableAutoRedirection == true the post is only able to handle
     * 302 on contrast with get that handle automatic redirections.
     *
     * @param uri
     *            server URL
     * @return the HTTP server status code
     * @throws WebNavigationException
     *             case any error occur
     * @throws UnexpectedHttpStatusException
     *             case an unexpected HTTP Status is returned instead of the standard 200
     */
    protected int post(String uri, HttpEntity entity, boolean disableAutoRedirection) throws WebNavigationException {
    	int trying = 1;
    	while (true) {
	    	try {
	    		if (disableAutoRedirection) {
	    			preparePostNoAutoRedirection(uri, entity);
	    		} else {
	    			preparePost(uri, entity);
	    		}
	            return dispatch();
	        } catch (Exception e) {
	        	this.setLastException(e);
	        	trying = verifyError(e, trying, uri);
	            if (trying == 15) {
	                return -1;
	            }
	        }
    	}
    }

    /**
     * @return current web client instance name
     */
    public String getWebClientInstanceName() {
        return webClientInstanceName;
    }

    /**
     * Set the web client instance name.
     *
     * @param webClientInstanceName
     *            the instance name to target an specific web client.
     */
    public void setWebClientInstanceName(String webClientInstanceName) {
        this.webClientInstanceName = webClientInstanceName;
    }

    /**
     * @return the action that called the current action. It is a root call stack
     *         action call if null. A call stack occurs every time one action calls other during a
     *         current action navigation execution.
     */
    protected AbstractWebAction<T> getParentAction() {
        return parentAction;
    }

    /**
     * @param parentAction
     *            the action that called the current action. It is a root call stack action call if
     *            null. A call stack occurs every time one action calls other during a current
     *            action navigation execution.
     */
    public void setParentAction(AbstractWebAction<T> parentAction) {
        this.parentAction = parentAction;
    }

    /**
     * @return the current http requester being used
     */
    protected HttpRequestBase getRequest() {
        return request;
    }

    /**
     * Set the current http requester.
     *
     * @param request
     *            the requester being used for connection
     */
    protected void setRequest(HttpRequestBase request) {
        this.request = request;
    }

    /**
     * @return the http response available, or null if none is set.
     */
    protected CloseableHttpResponse getResponse() {
        return response;
    }

    /**
     * Set the current http response available and rebuild the response helper for it. A null
     * response also clears the response and document helpers.
     *
     * @param response
     *            a copy of the current handled response or any response to be set.
     *
     * @see HttpResponseHelper
     */
    protected void setResponse(CloseableHttpResponse response) {
        this.response = response;

        if (this.response == null) {
            responseHelper = null;
            documentHelper = null;
        } else {
            // The helper takes the current request's URI, so setRequest must happen before
            // setResponse with a non-null response.
            responseHelper = new HttpResponseHelper(response, this.getRequest().getURI());
        }
    }

    /**
     * Return the value of a header matching the given name.
     *
     * @param name
     *            response header name.
     *
     * @see HttpResponseHelper#getHeaderValue(String)
     */
    protected String getResponseHeaderValue(String name) {
        if (responseHelper != null) {
            return responseHelper.getHeaderValue(name);
        } else {
            return null;
        }
    }

    /**
     * Return an array with all the response headers;
     */
    protected Header[] getResponseAllHeaders() {
        // Unlike the helper-based getters, this needs a response to be set.
        return getResponse().getAllHeaders();
    }

    /**
     * Download the response content to a file.
     *
     * @param file
     *            where the content must be saved
     */
    public boolean downloadResponseContentToFile(File file) throws WebNavigationException {
        if (responseHelper != null) {
            return responseHelper.downloadContentToFile(file);
        } else {
            return false;
        }
    }

    /**
     * Convert the response to a JSoup document that can be easily manipulated and queried. If none
     * response is available returns an empty document.
     *
     * @return the response document
     */
    protected Document getResponseDocument() {
    	
        try {
        	String baseUri = null;
        	// The base URI is the request URI when a request exists, otherwise null.
        	if (getRequest() != null){
        		baseUri = getRequest().getURI().toString();
        	}
            if (responseHelper != null) {
                return responseHelper.getContentDocument();
            } else {
                // With no response, an empty document is returned. Any failure here yields null.
                try {
                    return new Document(baseUri);
                } catch (Exception e) {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        
    }

    /**
     * Returns the response content as a string without converting it into a document.
     */
    protected String getResponseContent() {
        if (responseHelper != null) {
            return responseHelper.getContentAsString();
        } else {
            return null;
        }
    }

    protected DocumentHelper getResponseDocumentHelper() {
        // Built once from the current response and cached until setResponse(null), which dispatch
        // calls before each request.
        if (documentHelper == null) {
            documentHelper = new DocumentHelper(getResponseDocument());
        }

        return documentHelper;
    }

    /**
     * Shortcut for method: getResponseDocumentHelper().
     */
    protected DocumentHelper getDocHelper() {
        return getResponseDocumentHelper();
    }

    /**
     * Every action belongs to the same context. It is the information being used and generated
     * during a navigation session. This value is set via method setNavigationContext() and shared
     * automatically during navigation across every action.
     *
     * @return the active context for the current navigation
     */
    public T getNavigationContext() {
        return navigationContext;
    }

    public void setNavigationContext(T navigationContext) {
        this.navigationContext = navigationContext;
    }

    /**
     * Accept any HTTP Status.
     *
     * @return flag indicating if must accept any HTTP Status returned False instead by default and
     *         an exception with the HTTP Status will be thrown.
     * @see #dispatch()
     */
    public boolean isAcceptAllHttpStatus() {
        return acceptAllHttpStatus;
    }

    /**
     * Sets if the request dispatch process will validate the received HTTP Status or just ignore
     * and continue.
     *
     * @param acceptAllHttpStatus
     *            true enable the method to never throw an exception due any unexpected HTTP Status.
     * @see #dispatch()
     */
    public void setAcceptAllHttpStatus(boolean acceptAllHttpStatus) {
        this.acceptAllHttpStatus = acceptAllHttpStatus;
    }

    /**
     * The current action validates the HTTP Status returned from connection.
     *
     * @return an array with one or more expected HTTP Status as valid dispatches
     */
    public int[] getExpectedHttpStatus() {
        // Returns the stored array itself, not a copy.
        return expectedHttpStatus;
    }

    /**
     * Set one or more valid HTTP Statuses so the current action can validate. It is ignored if same
     * action uses isAcceptAllHttpStatus as enabled.
     *
     * @param expectedHttpStatus
     *            list of HTTP Status expected as valid
     */
    public void setExpectedHttpStatus(int... expectedHttpStatus) {
        // Null or empty falls back to {200}. A non-empty array is stored as given, not copied, so
        // later changes by the caller affect validation.
        if (expectedHttpStatus == null) {
            this.expectedHttpStatus = new int[] {HttpStatus.SC_OK};
        } else {
            if (expectedHttpStatus.length == 0) {
                this.expectedHttpStatus = new int[] {HttpStatus.SC_OK};
            } else {
                this.expectedHttpStatus = expectedHttpStatus;
            }
        }
    }

    /**
     * Developer can don't take care about showing the debug dialog while running productive
     * environment. Inside action call may use showDebugDialog() method if necessary.
     */
    public boolean isAlwaysShowDebugDialog() {
        return alwaysShowDebugDialog;
    }

    /**
     * Developer can don't take care about showing the debug dialog while running productive.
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

    private int verifyError(Exception e, int trying, String uri) throws WebNavigationException {
    	// Only the direct cause is checked. These five cause types count as retryable and return
    	// the counter plus one; e.g. 3 becomes 4.
    	if (e.getCause() instanceof NoHttpResponseException) {
    		logger.info(trying + " - Tentativa de conexão para a url (NoHttpResponseException): " + uri);
    		trying++;
    		return trying;
    	} else if (e.getCause() instanceof HttpHostConnectException) {
    		logger.info(trying + " - Tentativa de conexão para a url (HttpHostConnectException): " + uri);
    		trying++;
    		return trying;
    	} else if (e.getCause() instanceof SocketTimeoutException) {
    		logger.info(trying + " - Tentativa de conexão para a url (SocketTimeoutException): " + uri);
    		trying++;
    		return trying;
    	} else if (e.getCause() instanceof SSLHandshakeException) {
    		logger.info(trying + " - Tentativa de conexão para a url (SSLHandshakeException): " + uri);
    		trying++;
    		return trying;
    	} else if (e.getCause() instanceof UnexpectedHttpStatusException) {
    		logger.info(trying + " - Tentativa de conexão para a url (UnexpectedHttpStatusException): " + uri);
    		trying++;
    		return trying;
    	} else {
    		// Anything else, including an exception with no cause, is wrapped and thrown, which
    		// ends the caller's retry loop.
    		throw new WebNavigationException(e);
    	}
    }


	public Exception getLastException() {
		return lastException;
	}


	public void setLastException(Exception lastException) {
		this.lastException = lastException;
	}
}

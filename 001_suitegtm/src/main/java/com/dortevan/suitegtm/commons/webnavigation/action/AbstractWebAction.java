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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;

/**
 * Abstract class to be implemented by all the classes that compose the use case
 * tree.
 * 
 * This class represents an action to be executed in a web navigation, and must
 * always be implemented. One method must be implemented inside all the
 * classes that extend this one:
 * <ul>
 * <li>doAction: this method executes with the action to be accomplished and is
 * the only executable method of the class. This method is not directly called
 * because of the use cases tree. In general, it is called by the calling method
 * through chainAction, or by the parent class through callAction.</li>
 * 
 * </ul>
 * 
 * @param <T>
 *            NavigationContext to be used
 */
public abstract class AbstractWebAction<T extends AbstractWebNavigationContext> {


  private Logger logger = Logger.getLogger(AbstractWebAction.class);

  /**
   * The status code to be returned in case of error in the action
   */
  public static final int DEFAULT_ERROR_STATUS_CODE = 0;
  
  /**
   * The status code to be returned in case of success in the action
   */
  public static final int ACTION_SUCCESS = 1;
  
  /**
   * The name of the instance of the webClient that will be used
   */
  private String webClientInstanceName;
  
  /**
   * The parent action, if it exists
   */
  private AbstractWebAction<T> parentAction;
  
  /**
   * The current request to be used with this action
   */
  private HttpRequestBase request; 

  /**
   * The current response of this action
   */
  private CloseableHttpResponse response;
  
  /**
   * Helper for the current response of this action
   */
  private HttpResponseHelper responseHelper;
  
  /**
   * The navigation context to this action
   */
  private T navigationContext;
  
  /**
   * Flag to control the HTTP Status check after dispatching a request.
   * If true, any status is accepted. If false, the status must be one of
   * the expected http status.
   * 
   * Default: false
   * @see {@link AbstractWebAction#expectedHttpStatus}
   */
  private boolean acceptAllHttpStatus;
  
  /**
   * Contains the expected Http Status to be used
   * if acceptAllHttpStatus = false
   * 
   * If empty, sets default value as 200
   */
  private int[] expectedHttpStatus = new int[]{HttpStatus.SC_OK};
  
  /**
   * Defines the behavior of showing the debug dialog. If it is true, it will always show the debug dialog.
   * 
   * Default: false
   */
  private boolean alwaysShowDebugDialog = false;
  
  /**
   * Automatic helper for document manipulations
   */
  private DocumentHelper documentHelper;
  
  /**
   * Redirected URL, taken from the Location header of a 302 response
   */
  private String redirectUrl;
  
  /**
   * Constructor of the action. This constructor should only be called in the
   * root action (see note in class documentation). This constructor should be
   * called in places where the NavigationContext is already defined, only need to set the
   * webClientInstanceName to be used
   */
  public AbstractWebAction() {
    // Used by chainAction(Class). The context stays null until callAction or chainAction sets it.
    this.setWebClientInstanceName("default_instance");
  }

  /**
   * Constructor of the action. This constructor should only be called in the
   * root action (see note in class documentation).
   * 
   * @param navigationContext
   *          NavigationContext to communicate with other developed actions.
   */
  public AbstractWebAction(T navigationContext) {
    this.setWebClientInstanceName("default_instance");
    this.setNavigationContext(navigationContext);
  }

  /**
   * Constructor of the action. Creates the instance of the root Action. 
   * This constructor should only be called in the
   * root action (see note in class documentation).
   * 
   * @param navigationContext
   *          NavigationContext to communicate with other developed actions.
   * @param webClientInstanceName
   *          WebClient instance name to reuse the client
   */
  public AbstractWebAction(T navigationContext, String webClientInstanceName) {
    // A null or empty name falls back to "default_instance", the same name the other constructors
    // use.
    if (StringUtils.isEmpty(webClientInstanceName)) {
      webClientInstanceName = "default_instance";
    }
    this.setWebClientInstanceName(webClientInstanceName);
    this.setNavigationContext(navigationContext);
  }
  
  
  /**
   * Constructor from the parent action. Transfers the webClient instance name and
   * navigationContext, so the context is inherited.
   * This constructor should  be called inside the 
   * callingAction
   * 
   * @param parentAction
   *          The parent action
   */
  public AbstractWebAction(AbstractWebAction<T> parentAction) {
    // parentAction must not be null. Its client instance name and context object are taken as they
    // are at this moment.
    this.setWebClientInstanceName(parentAction.getWebClientInstanceName());
    this.setParentAction(parentAction);
    this.setNavigationContext(parentAction.getNavigationContext());
  }
  
  /**
   * This method must be called by the parent action or by the webClient (in the
   * root action).
   * 
   * @param navigationContext
   * 
   * @return The result of doAction.
   *          
   * @throws WebNavigationException
   */
  public int callAction(T navigationContext) throws WebNavigationException {
    // Stored before doAction, so getNavigationContext inside doAction returns the same object as
    // the argument.
    this.setNavigationContext(navigationContext);
    return this.doAction(navigationContext);
  }

  /**
   * Each class that extends {@link AbstractWebAction} should implement this method. This is
   * the only method you should edit inside this class, is the core of this method.
   * 
   * Inside this method you will be calling the chainAction method, passing the next action
   * to be executed. At the end of the action, this method must return an integer representing
   * the status of the action. 
   * 
   * Most of the cases you return 1 or 0 to represent success or failure. In some cases, you
   * have more possibilities, then you can create your returns.
   * 
   * In the main route, you should verify the possibilities and choose what to do.
   * 
   * @param navigationContext
   * 
   * @return > 0 if success , <= 0 if execution failed. 
   *          
   * @throws WebNavigationException
   */
  protected abstract int doAction(T navigationContext) throws WebNavigationException;

  /**
   * Called by dispatch right after each response when alwaysShowDebugDialog is set. It receives
   * the current request and response helper.
   */
  protected void showDebugDialog() {
    new ContentAidedDevelopmentDialog(this, getRequest(), responseHelper);
  }
  
  /**
   * Call this method from inside the doAction method of subclasses, passing in
   * the child action to be executed.
   * 
   * @param actionClass
   *          The action class to be instanced and executed
   * 
   * @return The result of the chained action.
   *   
   * @throws WebNavigationException
   */
  protected int chainAction(Class<? extends AbstractWebAction<T>> actionClass) throws WebNavigationException {
    try {
      // Requires an accessible no-argument constructor. The client instance name and context set
      // by that constructor are overwritten by chainAction.
      AbstractWebAction<T> chainedAction = actionClass.newInstance();
      return this.chainAction(chainedAction);
    } catch (InstantiationException e) {
      throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_CHAINING_FAILED, e,
          actionClass.getName());
    } catch (IllegalAccessException e) {
      throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_CHAINING_FAILED, e,
          actionClass.getName());
    }
  }
  
  /**
   * Call this method from inside the doAction method of subclasses, passing in
   * the child action to be executed.
   * 
   * @param actionInstance
   *          The action instance to be executed
   * 
   * @return The result of the chained action.
   *          
   * @throws WebNavigationException
   */
  protected int chainAction(AbstractWebAction<T> actionInstance) throws WebNavigationException {
    // The child gets this action's client instance name and the same navigation context object.
    // Changes the child makes to the context are therefore seen by this action after the call
    // returns.
    actionInstance.setParentAction(this);
    actionInstance.setWebClientInstanceName(this.getWebClientInstanceName());
    actionInstance.setNavigationContext(this.getNavigationContext());
    return actionInstance.callAction(this.getNavigationContext());
  }
  
  protected void closeResponse() throws WebNavigationException {
    CloseableHttpResponse response = this.getResponse();
    
    // This only closes the response. The field is cleared separately by dispatch through
    // setResponse(null). A close failure is wrapped in a WebNavigationException.
    if ( response != null ) {
      try {
        this.getResponse().close();
      } catch (IOException e) {
        throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_FAIL_TO_CLOSE_RESPONSE, e);
      }
    }
  }
  
  /**
   * Executes the current request, closing the previous response first.
   * Follows a 302 redirection once and checks the resulting status
   * against the expected http status.
   * 
   * @return Target resource status code.
   *         
   * @throws WebNavigationException
   *           Exception thrown when there is some problem on the process. 
   */
  protected int dispatch() throws WebNavigationException {
    
    // The previous response is closed and then cleared before the new request. Clearing it through
    // setResponse(null) also drops responseHelper and the cached documentHelper. If execute then
    // fails, no helper is left pointing at the old, closed response.
    this.closeResponse();
    
    this.setResponse(null);
    
    WebClient webClient = WebClient.getInstance(this.getWebClientInstanceName());

    // Captured before executing, because following a 302 replaces the current request. Error
    // messages keep reporting the URL that was first requested.
    String targetUrl = this.getRequest().getURI().toString();
    
    try {
      this.setResponse(webClient.execute(this.getRequest()));
      StatusLine status = this.getResponse().getStatusLine();
      // The dialog is shown for the first response, before any 302 below is followed.
      if (this.isAlwaysShowDebugDialog()) {
        this.showDebugDialog();
      }
      
      // Only 302 is followed here. 301, 303 and 307 fall through to the status check below.
      if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY && this.getResponse().getFirstHeader("Location").getValue() != null) {
        this.setRedirectUrl(this.getResponse().getFirstHeader("Location").getValue());
        if (this.getRedirectUrl().startsWith("/")) {
          this.setRedirectUrl(this.getRequest().getURI().getScheme() + "://" + this.getRequest().getURI().getHost() + (this.getRequest().getURI().getPort() != -1 ? ":" + this.getRequest().getURI().getPort() : "") + this.getResponse().getFirstHeader("Location").getValue());
        }
        // The redirect is always fetched with GET, whatever the original method was, and the
        // original URI is sent as Referer. The nested dispatch closes the 302 response, replaces
        // request and response, checks the target's status and follows a further 302 in the same
        // way.
        this.getWithReferer(this.getRedirectUrl(), this.getRequest().getURI().toString());
        // The nested dispatch has already checked this status against expectedHttpStatus. It is
        // read again so that the redirect target's code is the one returned.
        status = this.getResponse().getStatusLine();
      }
      
      // With acceptAllHttpStatus set, any status, including 4xx and 5xx, is returned without a
      // check. A missing status line is reported as status 0.
      if(!this.acceptAllHttpStatus && status == null ) {
        throw new UnexpectedHttpStatusException(0, I18nUtils.getLabel(LabelKey.SW_UNKNOWN_INFORMATION), targetUrl);
        
      } else if (!this.acceptAllHttpStatus && !ArrayUtils.contains(this.expectedHttpStatus, status.getStatusCode())) {
        throw new UnexpectedHttpStatusException(status.getStatusCode(), status.getReasonPhrase(), targetUrl);
      }
      
      return status.getStatusCode();    
    } catch (ClientProtocolException e) {
      throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_CLIENT_PROTOCOL_ERROR, e);
    } catch (IOException e) {
      throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_REQUEST_IO_ERROR, e);
    }
  }


  /**
   * Prepares a get request to be dispatched
   * 
   * @param uri
   *          The absolute url to access
   */
  protected void prepareGet(String uri) {
    this.setRequest(new HttpGet(uri));    
  }
  
  /**
   * Prepares a put request to be dispatched
   * 
   * @param uri
   *          The absolute url to access
   */
  protected void preparePut(String uri, HttpEntity entity) {
	  HttpPut httpPut = new HttpPut(uri);
	  httpPut.setEntity(entity);
	  this.setRequest(httpPut);    
  }

  /**
   * Dispatches a get request, retrying on connection errors
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int get(String uri) throws WebNavigationException {
      int trying = 1;
      while(true) {
	      try {
	          // The request is rebuilt inside the loop, so each retry starts from a fresh request
	          // rather than one that was already executed.
	          this.prepareGet(uri);
	          
	          return this.dispatch();
	      }
	      catch(Exception e) {
	    	  this.setLastException(e);
	    	  trying =  verifyError(e,trying,uri);
	    	  // trying starts at 1 and verifyError adds 1 for each retryable failure, so the 14th
	    	  // retryable failure reaches 15 and gives -1. That makes at most 14 attempts. -1
	    	  // cannot collide with an HTTP status, and the failure that ended the loop stays
	    	  // available from getLastException.
	    	  if(trying==15)
	    		  return -1;
	    	  else
	    		  continue;
	      }
      }	   
  }
  
  /**
   * Dispatches a get request with the given headers, retrying on connection errors
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param headers
   *          The headers to add to the request.
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int getWithHeader(String uri, HashMap<String, String> headers) throws WebNavigationException {
      int trying = 1;
      while(true) {
    	  try {
    		  // Headers are added after prepareGet on every attempt. Because the request is new
    		  // each time, they are not duplicated across retries. A null map value is sent as a
    		  // header with a null value.
    		  this.prepareGet(uri);
    		  if(headers!=null && headers.size()>0){
    			  for(Map.Entry<String, String> header:headers.entrySet()) {
    				  String value = header.getValue()!=null?header.getValue().toString():null;
    				  this.getRequest().addHeader(header.getKey().toString(), value);
    				  logger.debug("[GET] SETTING HEADER - "+header.getKey().toString()+": "+value);
    			  }
    		  }
    		  return this.dispatch();
    	  }
    	  catch(Exception e) {
    		  this.setLastException(e);
    		  trying =  verifyError(e,trying,uri);
    		  if(trying==15)
    			  return -1;
    		  else
    			  continue;
    	  }
      }	   
  }
  
  /**
   * Dispatches a put request with the given headers, retrying on connection errors
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param headers
   *          The headers to add to the request.
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int putWithHeader(String uri, HttpEntity entity, HashMap<String, String> headers) throws WebNavigationException {
      int trying = 1;
      while(true) {
    	  try {
    		  this.preparePut(uri, entity);
    		  // Same header rule as getWithHeader: a fresh request per attempt, and null values
    		  // passed through.
    		  if(headers!=null && headers.size()>0){
    			  for(Map.Entry<String, String> header:headers.entrySet()) {
    				  String value = header.getValue()!=null?header.getValue().toString():null;
    				  this.getRequest().addHeader(header.getKey().toString(), value);
    				  logger.debug("[PUT] SETTING HEADER - "+header.getKey().toString()+": "+value);
    			  }
    		  }
    		  return this.dispatch();
    	  }
    	  catch(Exception e) {
    		  this.setLastException(e);
    		  trying =  verifyError(e,trying,uri);
    		  if(trying==15)
    			  return -1;
    		  else
    			  continue;
    	  }
      }	   
  }
  
  /**
   * Dispatches a get request and saves the content, using the UTF-8 charset.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param pathToSaveContent
   *          The directory to save the response content in.
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int get(String uri, String pathToSaveContent) throws WebNavigationException {  
      return this.get(uri, pathToSaveContent, "UTF-8");
  }
  
  /**
   * Dispatches a get request without automatic redirection and saves the content, using the passed charset.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param pathToSaveContent
   *          The directory to save the response content in.
   *          
   * @param charsetToSave
   *          The charset to use when saving the file
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int get(String uri, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
      int trying = 1;
      while(true) {
	      try {
	          // Unlike the other get methods, this one disables automatic redirection, so a 302 is
	          // followed by dispatch itself.
	          this.prepareGetNoAutoRedirection(uri);
	          
	          int dispatch = this.dispatch();
	          
	          // Saving happens only after a successful dispatch. Any failure while saving is
	          // swallowed here, so the status is still returned and no retry follows.
	          try {
	            // The file name is the current time in milliseconds plus ".html". It is joined to
	            // the directory with a backslash.
	            String nameFile = String.valueOf(new Date().getTime()) +  ".html";
	            pathToSaveContent = pathToSaveContent + "\\" + nameFile;
	            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
	            writer.write(this.getResponseContent());
	            writer.close();
	            
	            logger.info("Resposta gravada em: "+pathToSaveContent);
	          }catch(Exception e) {
	          
	          }
	          
	          return dispatch;
	      }
	      catch(Exception e) {
	    	  this.setLastException(e);
	    	  trying =  verifyError(e,trying,uri);
	    	  if(trying==15)
	    		  return -1;
	    	  else
	    		  continue;
    	  }
      }
  }
  
  /**
   * Dispatches a get request with a Referer header
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param referer
   *          The value of the Referer header.
   *          
   * @return 
   *          The response status code
   */
  protected int getWithReferer(String uri, String referer) throws WebNavigationException {  
	  // No retry loop here: errors propagate from dispatch as WebNavigationException. dispatch
	  // also calls this method to follow a 302.
	  this.prepareGet(uri);
      this.getRequest().addHeader("Referer",referer);
      return this.dispatch();
  }

  /**
   * Prepares a post request to be dispatched
   * 
   * @param uri
   *          The absolute url to access
   */
  protected void preparePost(String uri, HttpEntity entity) {
      HttpPost httpPost = new HttpPost(uri);
      httpPost.setEntity(entity);
      
      this.setRequest(httpPost);
  }

  /**
   * Prepares a post request to be dispatched without automatic redirection
   * 
   * @param uri
   *          The absolute url to access
   */
  protected void preparePostNoAutoRedirection(String uri, HttpEntity entity) {
      HttpPost httpPost = new HttpPost(uri);
      httpPost.setEntity(entity);
      // Same as for GET. A 302 answer to this POST is then followed by dispatch with a GET.
      httpPost.getParams().setParameter("http.protocol.handle-redirects",false);
      this.setRequest(httpPost);
  }

  /**
   * Prepares a get request to be dispatched without automatic redirection
   * 
   * @param uri
   *          The absolute url to access
   */
  protected void prepareGetNoAutoRedirection(String uri) {
      HttpGet httpGet = new HttpGet(uri);
      // Setting HttpClient's per-request "http.protocol.handle-redirects" parameter to false keeps
      // the redirect in the response. dispatch then follows a 302 itself, with a GET and a
      // Referer.
      httpGet.getParams().setParameter("http.protocol.handle-redirects",false);
      
      this.setRequest(httpGet);
  }
  
  /**
   * Prepares a post request to be dispatched
   * 
   * @param uri
   *          The absolute url to access
   */
  protected void preparePost(String uri, EntityBuilder builder) {
    this.preparePost(uri, builder.build());
  }

  /**
   * Post a request.
   * 
   * @param uri
   *          The absolute url to access
   * @return 
   *          The response status code, or -1 if all retries failed
   *          
   *          Call closeResponse when finishing to reduce memory usage and return the connection to the pool.
   */
  protected int post(String uri, HttpEntity entity) throws WebNavigationException {
      int trying = 1;
      while(true) {
    	  try {  
    		  this.preparePost(uri, entity);
    		  return this.dispatch();
          }
    	  catch(Exception e) {
    		  this.setLastException(e);
    		  trying =  verifyError(e,trying,uri);
    		  if(trying==15) {
    			  return -1;  
    		  }
    		  else
    			  continue;
	      }
      } 
  }

  /**
   * Post a request with some headers to include.
   * 
   * @param uri
   *          The absolute url to access
   * @return 
   *          The response status code, or -1 if all retries failed
   *          
   *          Call closeResponse when finishing to reduce memory usage and return the connection to the pool.
   */
  protected int postWithHeader(String uri, HttpEntity entity, HashMap<String, String> headers) throws WebNavigationException {
      int trying = 1;
      while(true) {
    	  try {
    		  this.preparePost(uri, entity);
    		  // Same header rule as getWithHeader: a fresh request per attempt, and null values
    		  // passed through.
    		  if(headers!=null && headers.size()>0){
    			  for(Map.Entry<String, String> header:headers.entrySet()) {
    				  String value = header.getValue()!=null?header.getValue().toString():null;
    				  this.getRequest().addHeader(header.getKey().toString(), value);
    				  logger.debug("[POST] SETTING HEADER - "+header.getKey().toString()+": "+value);
    			  }
    		  }
    		  return this.dispatch();
    	  }
    	  catch(Exception e) {
    		  this.setLastException(e);
    		  trying =  verifyError(e,trying,uri);
    		  if(trying==15)
    			  return -1;
    		  else
    			  continue;
    	  }   
      }
  }
  
  /**
   * Post a request using the UTF-8 charset to save the file.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param pathToSaveContent
   *          The directory to save the response content in.
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int post(String uri, HttpEntity entity, String pathToSaveContent) throws WebNavigationException {
      return this.post(uri, entity, pathToSaveContent, "UTF-8");
  }

  protected int postWithRefer(String uri, HttpEntity entity, String pathToSaveContent, String refer) throws WebNavigationException {
	  return this.post(uri, entity, pathToSaveContent, "UTF-8", refer);
  }
  
  /**
   * Post a request using the charset passed to save the file.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param pathToSaveContent
   *          The directory to save the response content in.
   *          
   * @param charsetToSave
   *          The charset to use when saving the file
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int post(String uri, HttpEntity entity, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
      int trying = 1;
      while(true) {
	      try {
	          this.preparePost(uri, entity);
	          
	          int dispatch = this.dispatch();
	          
	          // A save failure is recorded in lastException, but it neither changes the returned
	          // status nor triggers a retry.
	          try {
	            String nameFile = String.valueOf(new Date().getTime()) +  ".html";
	            pathToSaveContent = pathToSaveContent + "\\" + nameFile;
	            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
	            writer.write(this.getResponseContent());
	            writer.close();
	            
	            logger.info("Resposta gravada em: "+pathToSaveContent);
	          } catch(Exception e) {
	        	  this.setLastException(e);
	          }
	      
	          return dispatch;
	      }  catch(Exception e) {
	    	  this.setLastException(e);
	    	  trying =  verifyError(e,trying,uri);
	    	  if(trying==15) {
	    		  return -1;  
	    	  }
	    	  else
	    		  continue;
    	  }
      }
  }
  
  /**
   * Post a request with a Referer header, using the charset passed to save the file.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param pathToSaveContent
   *          The directory to save the response content in.
   *          
   * @param charsetToSave
   *          The charset to use when saving the file
   *          
   * @param referer
   *          The value of the Referer header.
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int post(String uri, HttpEntity entity, String pathToSaveContent, String charsetToSave, String referer) throws WebNavigationException {
      int trying = 1;
      while(true) {
	      try {
	          this.preparePost(uri, entity);
	          // Referer is added after preparePost on each attempt, so every retry carries it
	          // exactly once.
	          this.getRequest().addHeader("Referer",referer);
	          int dispatch = this.dispatch();
	          
	          try {
	            String nameFile = String.valueOf(new Date().getTime()) +  ".html";
	            pathToSaveContent = pathToSaveContent + "\\" + nameFile;
	            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
	            writer.write(this.getResponseContent());
	            writer.close();
	            
	            logger.info("Resposta gravada em: "+pathToSaveContent);
	          } catch(Exception e) {
	        	  this.setLastException(e);
	          }
	      
	          return dispatch;
	      }  catch(Exception e) {
	    	  this.setLastException(e);
	    	  trying =  verifyError(e,trying,uri);
	    	  if(trying==15) {
	    		  return -1;  
	    	  }
	    	  else
	    		  continue;
    	  }
      }
  }

  /**
   * Post a request using the UTF-8 charset to save the file.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param pathToSaveContent
   *          The directory to save the response content in.
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int post(String uri, EntityBuilder builder, String pathToSaveContent) throws WebNavigationException {
    return this.post(uri, builder, pathToSaveContent, "UTF-8");
  }
  
  /**
   * Post a request using the charset passed to save the file.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param pathToSaveContent
   *          The directory to save the response content in.
   *          
   * @param charsetToSave
   *          The charset to use when saving the file
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int post(String uri, EntityBuilder builder, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
      int trying = 1;
      while(true) {
    	  try {
	          // builder.build() runs on every attempt, so each retry posts a newly built entity.
	          this.preparePost(uri, builder);
	          
	          int dispatch = this.dispatch();
	          
	          try {
	            String nameFile = String.valueOf(new Date().getTime()) +  ".html";
	            pathToSaveContent = pathToSaveContent + "\\" + nameFile;
	            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
	            writer.write(this.getResponseContent());
	            writer.close();
	            
	            logger.info("Resposta gravada em: "+pathToSaveContent);
	          } catch (Exception e) {
	        	  this.setLastException(e);
	          }
	          
	          return dispatch;
    	  } catch(Exception e) {
    		  this.setLastException(e);
    		  trying =  verifyError(e,trying,uri);
    		  if(trying==15) 
    			  return -1;
    		  else
    			  continue;
    	  }
      }
  }
  
  /**
   * Post a request using the builder to create the entity.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int post(String uri, EntityBuilder builder) throws WebNavigationException {
      int trying = 1;
      while(true) {
	      try {
	          this.preparePost(uri, builder);
	          
	          return this.dispatch();
	      } catch(Exception e) {
	    	  this.setLastException(e);
	    	  trying =  verifyError(e,trying,uri);
	    	  if(trying==15)
	    		  return -1;
	    	  else
	    		  continue;
	      }
      }
  }

  /**
   * Post a request, optionally without automatic redirection, using the UTF-8 charset to save the file.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param pathToSaveContent
   *          The directory to save the response content in.
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int post(String uri, HttpEntity entity, boolean disableAutoRedirection, String pathToSaveContent) throws WebNavigationException {
      return this.post(uri, entity, disableAutoRedirection, pathToSaveContent, "UTF-8");
  }
  
  /**
   * Post a request, optionally without automatic redirection, using the charset passed to save the file.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @param pathToSaveContent
   *          The directory to save the response content in.
   *          
   * @param charsetToSave
   *          The charset to save the content.
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int post(String uri, HttpEntity entity, boolean disableAutoRedirection, String pathToSaveContent, String charsetToSave) throws WebNavigationException {
      int trying = 1;
      while (true) {
	      try {
	          if(disableAutoRedirection) {
	              this.preparePostNoAutoRedirection(uri, entity);
	          } else {
	              this.preparePost(uri, entity);
	          }
	          
	          int dispatch = this.dispatch();
	          
	          try {
	            String nameFile = String.valueOf(new Date().getTime()) +  ".html";
	            pathToSaveContent = pathToSaveContent + "\\" + nameFile;
	            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToSaveContent), charsetToSave));
	            writer.write(this.getResponseContent());
	            writer.close();
	            
	            logger.info("Resposta gravada em: "+pathToSaveContent);
	          } catch(Exception e) {
	        	  this.setLastException(e);
	          }
	          
	          return dispatch;
	      } catch(Exception e) {
	    	  this.setLastException(e);
	    	  trying =  verifyError(e,trying,uri);
	    	  if(trying==15) 
	    		  return -1;
	    	  else
	    		  continue;
		  }
      } 
  }

  /**
   * Post a request, optionally without automatic redirection.
   * 
   * @param uri
   *          The absolute url to access
   *          
   * @return 
   *          The response status code, or -1 if all retries failed
   */
  protected int post(String uri, HttpEntity entity, boolean disableAutoRedirection) throws WebNavigationException {
      int trying = 1;
      while(true) {
	      try {
	          if(disableAutoRedirection) {
	              this.preparePostNoAutoRedirection(uri, entity);
	          } else {
	              this.preparePost(uri, entity);
	          }
	          
	          return this.dispatch();
	      } catch(Exception e) {
	    	  this.setLastException(e);
	    	  trying =  verifyError(e,trying,uri);
	    	  if(trying==15) 
	    		  return -1;
	    	  else
	    		  continue;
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

  protected void setParentAction(AbstractWebAction<T> parentAction) {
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
   * Sets the response and its helper; clears the helpers when the response is null.
   * 
   * @param response
   */
  protected void setResponse(CloseableHttpResponse response) {
   
    // The helper takes the current request's URI, so the request must be set before a non-null
    // response. documentHelper is only cleared on null. dispatch passes null first on every
    // request, so a cached document never outlives its response.
    this.response = response;
    
    if ( this.response == null ) {
	this.responseHelper = null;
	this.documentHelper = null;
    }else {
	this.responseHelper = new HttpResponseHelper(response, this.getRequest().getURI());
    }
  }
  
  /**
   * Get the value of the response header.
   * 
   * @param name
   *    The header name.
   * @return
   *    The value.
   */
  protected String getResponseHeaderValue( String name ) {
    
    if ( this.responseHelper != null ) {
      return this.responseHelper.getHeaderValue(name);
    }
    
    return null;
  }
  
  /**
   * Get all headers from response.
   * 
   * @return
   *    All response headers.
   */
  protected Header[] getResponseAllHeaders( ) {
    // Requires a response. Unlike getResponseHeaderValue and getResponseContent, there is no null
    // fallback.
    return this.getResponse().getAllHeaders();
  }
  
  /**
   * Download the response content and save inside the file.
   * 
   * @param file
   * @return 
   *        true if saved.
   * @throws WebNavigationException
   */
  public boolean downloadResponseContentToFile( File file ) throws WebNavigationException {
    if ( this.responseHelper != null ) {
      return this.responseHelper.downloadContentToFile(file);
    }
    return false;
  }

  /**
   * Gets the response document.
   * 
   * @return HTML Document from Jsoup. 
   *         
   *         <br><br>
   *         Empty document if there is no response.
   *         <br><br>
   *         Null on error.
   */
  protected Document getResponseDocument() {
    
     try {
       String baseUri = null;
       if (this.getRequest() != null) {
         baseUri = this.getRequest().getURI().toString();
       }
       
         // With no response, an empty Document is returned. Its base URI is the current request's
         // URI, or null if no request was prepared. Any exception yields null.
         if (responseHelper != null) {
             return responseHelper.getContentDocument();
         } else {
           try {
           return new Document(baseUri);
           }catch(Exception e) {
             
           }
         }
         
         return null;
     } catch (Exception e) {
         return null;
     }
      
  }
  
  /**
   * Get the response as String. 
   * @return
   *    Response content as String 
   */
  protected String getResponseContent() {
    // Null when no response is held.
    if ( this.responseHelper != null ) {
      return this.responseHelper.getContentAsString();
   }
    
    return null;
  }
  
  protected DocumentHelper getResponseDocumentHelper() {
    // Built lazily on the first call after a response, and reused until setResponse(null) clears
    // it.
    if ( documentHelper == null ) {
      this.documentHelper = new DocumentHelper(this.getResponseDocument());
    }
    
    return this.documentHelper;
  }
  
  /**
   * Get the response content DocHelper which contains
   * inner operations.
   * 
   * @return
   *    DocHelper instance.
   */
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
   * Returns the stored array itself, not a copy.
   */
  public int[] getExpectedHttpStatus() {
    return expectedHttpStatus;
  }

  public void setExpectedHttpStatus(int ... expectedHttpStatus ) {
    // A null or empty argument restores the default of 200. Otherwise the array is stored without
    // copying, so an array passed in explicitly stays shared with the caller.
    if ( expectedHttpStatus == null || expectedHttpStatus.length == 0 ) {
      this.expectedHttpStatus = new int[]{HttpStatus.SC_OK};
    }else {
      this.expectedHttpStatus = expectedHttpStatus;
    }
  }

  public boolean isAlwaysShowDebugDialog() {
    return alwaysShowDebugDialog;
  }

  public void setAlwaysShowDebugDialog(boolean alwaysShowDebugDialog) {
    this.alwaysShowDebugDialog = alwaysShowDebugDialog;
  }

/**
 * Holds the last Location followed by dispatch. It is not reset by a later request that has no
 * redirect.
 */
public String getRedirectUrl() {
	return redirectUrl;
}

public void setRedirectUrl(String redirectUrl) {
	this.redirectUrl = redirectUrl;
}

/**
 * Holds the latest failure recorded by the request methods, including retryable ones that ended in
 * -1. None of the request methods clears it on a later success.
 */
private Exception lastException;

/**
 * Decides whether a failed attempt is retried. Only the cause is inspected. This matches how
 * dispatch wraps IOException subclasses into a WebNavigationException, such as
 * NoHttpResponseException, HttpHostConnectException, SocketTimeoutException and
 * SSLHandshakeException. A matching cause returns trying + 1. Anything else ends the retry loop by
 * throwing: a WebNavigationException is rethrown unchanged, and any other exception is wrapped in
 * one.
 */
private int verifyError(Exception e, int trying, String uri) throws WebNavigationException {
	if(e.getCause() instanceof NoHttpResponseException) {
		logger.info(trying+" - Tentativa de conexão para a url (NoHttpResponseException): "+uri);
		return ++trying; 
	}
	else if (e.getCause() instanceof HttpHostConnectException) {
		logger.info(trying+" - Tentativa de conexão para a url (HttpHostConnectException): "+uri);
		return ++trying; 
	}
	else if (e.getCause() instanceof SocketTimeoutException) {
		logger.info(trying+" - Tentativa de conexão para a url (SocketTimeoutException): "+uri);
		return ++trying; 
	}
	else if (e.getCause() instanceof SSLHandshakeException) {
		logger.info(trying+" - Tentativa de conexão para a url (SSLHandshakeException): "+uri);
		return ++trying; 
	}
	else if (e.getCause() instanceof UnexpectedHttpStatusException) {
		logger.info(trying+" - Tentativa de conexão para a url (UnexpectedHttpStatusException): "+uri);
		return ++trying; 
	} else {
		if (e instanceof WebNavigationException) {
			throw (WebNavigationException) e;
		}
		throw new WebNavigationException(e.getMessage(), e); 
	}
}

public Exception getLastException() {
	return lastException;
}

public void setLastException(Exception lastException) {
	this.lastException = lastException;
}
}

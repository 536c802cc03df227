package com.dortevan.suitegtm.commons.webnavigation.action;

import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.IniWebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.impl.LegacySoftwayCryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.client.response.HttpResponseHelper;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DocumentHelper;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.UnexpectedHttpStatusException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.LabelKey;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.jsoup.nodes.Document;

/**
 * The Class MyHttpClient is a basic web navigation helper. It wraps an
 * instance of {@link WebClient} to do GET/POST/PUT/DELETE requests.
 */
public class MyHttpClient
{

    /** The code to indicate an error has occurred. */
    public static final int DEFAULT_ERROR_STATUS_CODE = 0;

    /** The code to indicate an action was successful. */
    public static final int ACTION_SUCCESS = 1;

    /** The web client instance name. */
    private String webClientInstanceName;

    /** The request. */
    private HttpRequestBase request;

    /** The response. */
    private CloseableHttpResponse response;

    /** The response helper. */
    private HttpResponseHelper responseHelper;

    /** The accept all http status. */
    private boolean acceptAllHttpStatus;

    /** The expected http status. */
    private int[] expectedHttpStatus = { 200 };

    /** The always show debug dialog. */
    private boolean alwaysShowDebugDialog = false;

    /** The doc helper. */
    private DocumentHelper documentHelper;

    /** The redirect url. */
    private String redirectUrl;
    
    private WebClient webClient;
    
    /**
     * Registers the shared client under the alias "Job" each time this class is constructed; the
     * instance name set above is not that alias. A checked configuration failure becomes an
     * IllegalStateException, so the constructor declares no checked exception.
     */
    public MyHttpClient(){
        setWebClientInstanceName("default_instance");
        
        IniWebClientOptions options = new IniWebClientOptions(new LegacySoftwayCryptoStrategy());
        // See WebClient for each flag: the lax strategy also redirects POST and DELETE, client
        // keys come from the OS store, and server certificates keep the default trust and hostname
        // checks.
        options.setUseLaxRedirectStrategy(true);
        options.setLoadClientCertificatesFromOS(true);
        options.setAcceptAnyServerCertificate(false);
        try {
            webClient=WebClient.configureInstance("Job", options);
        } catch (EnvironmentConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Closes the {@link #response} associated with the action <br />
     * <br />
     * <b>NOTE 1:</b> Every time we get a new response we should close the
     * previous response. <br />
     * <br />
     * <b>NOTE 2: </b> The {@link #dispatch()} method already closes the previous
     * response whenever a new request is performed.
     * 
     * @throws WebNavigationException
     *             the web navigation exception
     */
    public void closeResponse() throws WebNavigationException
    {
        // The field still points at the closed response afterwards; only dispatch clears it,
        // through setResponse(null).
        CloseableHttpResponse actualResponse = getResponse();
        if (actualResponse != null)
        {
            try
            {
                actualResponse.close();
            }
            catch (IOException ioe)
            {
                // A failed close is rethrown wrapped, so dispatch aborts before sending the next
                // request.
                throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_FAIL_TO_CLOSE_RESPONSE, ioe);
            }
        }
    }

    /**
     * Executes the {@link #request}, by calling
     * {@link WebClient#execute(HttpRequestBase)}, follows a 302 redirect with a
     * GET request that carries the original URL as referer, and returns the
     * HttpStatusCode.<br />
     * <br />
     * <b>NOTE 1:</b> The response is stored in {@link #response} variable.<br />
     * <br />
     * <b>NOTE 2:</b> Before every request, calls {@link #closeResponse()}
     * 
     * @return the http status code of the {@link #response}.
     * 
     * @throws WebNavigationException
     *             the web navigation exception
     */
    public int dispatch() throws WebNavigationException
    {

        // Closing first releases the previous response's connection before the shared client is
        // used again.
        closeResponse();

        // Passing null also clears responseHelper and the cached documentHelper. A non-null
        // response never clears documentHelper, so this step is what keeps it from wrapping the
        // previous page.
        setResponse(null);

        // Captured before execution so the exceptions below name the URL this call was asked to
        // load.
        final String targetUrl = getRequest().getURI().toString();

        try
        {

            // The response is stored before the status is checked, so after an
            // UnexpectedHttpStatusException its content can still be read through
            // getResponseContent and getResponseDocument.
            setResponse(webClient.execute(getRequest()));

            StatusLine status = getResponse().getStatusLine();
            // Only 302 is followed here. This happens even with acceptAllHttpStatus on and
            // whatever the client's own redirect settings are.
            if (status.getStatusCode() == 302 && getResponse().getFirstHeader("Location").getValue() != null)
            {
                setRedirectUrl(getResponse().getFirstHeader("Location").getValue());

                if (getRedirectUrl().startsWith("/"))
                {
                    setRedirectUrl(
                            getRequest().getURI().getScheme() + "://" + getRequest().getURI().getHost()
                            + (getRequest().getURI().getPort() != -1 ? ":" + getRequest().getURI().getPort() : "")
                            + getResponse().getFirstHeader("Location").getValue());
                }
                
                // The redirect goes out as a fresh GET with the original URL as Referer, and it
                // replaces both request and response. Its status, checked against
                // expectedHttpStatus by the nested dispatch, is what this call returns.
                return this.getWithReferer(getRedirectUrl(), (getRequest().getURI().toString()));
            }
            

            if (!acceptAllHttpStatus && status == null)
            {
                throw new UnexpectedHttpStatusException(DEFAULT_ERROR_STATUS_CODE, I18nUtils.getLabel(LabelKey.SW_UNKNOWN_INFORMATION), targetUrl);
            }

            // With acceptAllHttpStatus off, any code outside expectedHttpStatus throws; by default
            // only 200 passes.
            if (!acceptAllHttpStatus && !ArrayUtils.contains(expectedHttpStatus, status.getStatusCode()))
            {
                throw new UnexpectedHttpStatusException(status.getStatusCode(), status.getReasonPhrase(), targetUrl);
            }

            return status.getStatusCode();

        }
        catch (ClientProtocolException cpe)
        {

            // ClientProtocolException must be caught before IOException because it extends it;
            // each is wrapped with its own message key.
            throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_CLIENT_PROTOCOL_ERROR, cpe);
        }
        catch (IOException ioe)
        {

            throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_REQUEST_IO_ERROR, ioe);
        }

    }

    /**
     * Prepares a new {@link #request} of type {@link HttpGet}.
     * 
     * @param url
     *            the url
     */
    public void prepareGet(String url)
    {

        // Replaces the current request without dispatching; the stored response stays until the
        // next dispatch.
        setRequest(new HttpGet(url));
    }

    /**
     * Prepares a {@link #request} of type {@link HttpGet} and sets it to the
     * {@link #request} dispatch it.
     * 
     * @param url
     *            the url
     * @return the http status code
     * @throws WebNavigationException
     */
    public int get(String url) throws WebNavigationException
    {

        prepareGet(url);

        return dispatch();
    }



    public void prepareDelete(String url)
    {

        setRequest(new HttpDelete(url));
    }

    /**
     * Dispatches whatever request was prepared last, so prepareDelete must be called first.
     */
    public int delete() throws WebNavigationException
    {
        return dispatch();
    }
    /**
     * Dispatches the already prepared {@link #request}.
     * 
     * @return the http status code
     * @throws WebNavigationException
     */
    public int get() throws WebNavigationException
    {
        // The request must already be set, for example by prepareGet.
        return dispatch();
    }
    
    public int getWithToken(String url, String token) throws WebNavigationException
    {
        prepareGet(url);
        getRequest().addHeader("X-Token", token);
        return dispatch();
    }
    
    public int getWithReferer(String url, String referer) throws WebNavigationException
    {
        prepareGet(url);
        getRequest().addHeader("Referer", referer);
        return dispatch();
    }
    
    public int getWithAuthorization(String url, String token) throws WebNavigationException
    {
        prepareGet(url);
        // The header value is "Auth " followed by the token.
        getRequest().addHeader("Authorization", "Auth "+ token);
        return dispatch();
    }

    /**
     * Prepares a new {@link #request} of type {@link HttpPost} with the given
     * entity.
     * 
     * @param url
     *            the url
     * @param entity
     *            the entity
     */
    public void preparePost(String url, HttpEntity entity)
    {
        HttpPost postRequest = new HttpPost(url);
        postRequest.setEntity(entity);
        setRequest(postRequest);
    }
    
    public void preparePut(String url, HttpEntity entity)
    {
        HttpPut putRequest = new HttpPut(url);
        putRequest.setEntity(entity);
        setRequest(putRequest);
    }

    public void preparePostNoAutoRedirection(String url, HttpEntity entity)
    {
        HttpPost postRequest = new HttpPost(url);
        postRequest.setEntity(entity);
        // Sets the redirect-handling parameter on this request alone; a 302 is still followed by
        // dispatch itself.
        postRequest.getParams().setParameter("http.protocol.handle-redirects", Boolean.FALSE); 
        setRequest(postRequest);
    }

    /**
     * Prepares a new {@link #request} of type {@link HttpPost} with the entity
     * built by the given builder.
     * 
     * @param url
     *            the url
     * @param entityBuilder
     *            the entity builder
     */
    public void preparePost(String url, EntityBuilder entityBuilder)
    {

        // The entity is built once, at prepare time.
        preparePost(url, entityBuilder.build());
    }

    /**
     * Prepares a {@link #request} of type {@link HttpPost} and sets it to the
     * {@link #request} dispatch it.
     * 
     * @param url
     *            the url
     * @param entity
     *            the entity
     * @return the http status code
     * @throws WebNavigationException
     */
    public int post(String url, HttpEntity entity) throws WebNavigationException
    {

        preparePost(url, entity);
        
        return dispatch();
    }
    
    /**
     * Dispatches the request as last prepared, whatever its type.
     */
    public int post() throws WebNavigationException
    {
        return dispatch();
    }
    
    /**
     * Dispatches the request as last prepared, normally by preparePut.
     */
    public int put() throws WebNavigationException
    {
        return dispatch();
    }
    
    public int postWithToken(String url, HttpEntity entity, String token) throws WebNavigationException
    {

        preparePost(url, entity);
        getRequest().addHeader("X-Token", token);
        return dispatch();
    }
    
    public int postWithReferer(String url, HttpEntity entity, String referer) throws WebNavigationException
    {
        preparePost(url, entity);
        getRequest().addHeader("Referer", referer);
        return dispatch();
    }
    
    /**
     * Prepares a {@link #request} of type {@link HttpPost} and sets it to the
     * {@link #request} dispatch it.
     * 
     * @param url
     *            the url
     * @param entityBuilder
     *            the entity builder
     * @return the http status code
     * @throws WebNavigationException
     */
    public int post(String url, EntityBuilder entityBuilder) throws WebNavigationException
    {

        preparePost(url, entityBuilder);
        
        return dispatch();
    }

    public int post(String url, HttpEntity entity, boolean disableAutoRedirection) throws WebNavigationException
    {
        // The flag only selects which prepare method runs; dispatch is the same.
        if (disableAutoRedirection)
        {
            preparePostNoAutoRedirection(url, entity);
        }
        else
        {
            preparePost(url, entity);
        }
        
        return dispatch();
    }

     /**
     * Gets the web client instance name.
     * 
     * @return the web client instance name
     */
    public String getWebClientInstanceName()
    {

        return webClientInstanceName;
    }

    /**
     * Sets the web client instance name.
     * 
     * @param webClientInstanceName
     *            the new web client instance name
     */
    public void setWebClientInstanceName(String webClientInstanceName)
    {

        this.webClientInstanceName = webClientInstanceName;
    }


    /**
     * Gets the request.
     * 
     * @return the request
     */
    public HttpRequestBase getRequest()
    {

        return request;
    }

    /**
     * Sets the request.
     * 
     * @param request
     *            the new request
     */
    public void setRequest(HttpRequestBase request)
    {

        this.request = request;
    }

    /**
     * Gets the response.
     * 
     * @return the response
     */
    public CloseableHttpResponse getResponse()
    {

        return response;
    }

    /**
     * Sets the response.
     * 
     * @param response
     *            the new response
     */
    public void setResponse(CloseableHttpResponse response)
    {

        this.response = response;

        // The helpers depend on the response content, so they are reset or
        // rebuilt whenever the response changes
        if (this.response == null)
        {
            this.responseHelper = null;
            this.documentHelper = null;
        }
        else
        {
            // The helper captures the current request URI, so a request must be set before a
            // non-null response is stored. dispatch always sets the request first.
            responseHelper = new HttpResponseHelper(response, getRequest().getURI());
        }
    }

    /**
     * Gets the response header value.
     * 
     * @param headerName
     *            the header name
     * @return the response header value
     */
    public String getResponseHeaderValue(String headerName)
    {

        if (responseHelper != null)
        {
            return responseHelper.getHeaderValue(headerName);
        }
        else
        {
            return null;
        }
    }

    /**
     * Downloads the content of the actual response to a file represented by the
     * input parameter. Before downloading the content, make sure a request has
     * already been dispatched so that the current response is set.
     * 
     * @param downloadedFile
     *            the file to download the content
     * @return true, if the download was successful; false if there is no
     *         response
     * @throws WebNavigationException
     *             the web navigation exception
     */
    public boolean downloadResponseContentToFile(File downloadedFile) throws WebNavigationException
    {

        // Returns false without touching the file when no response is stored.
        if (responseHelper != null)
        {

            return responseHelper.downloadContentToFile(downloadedFile);
        }
        else
        {
            return false;
        }
    }

    /**
     * Gets the response doc.
     * 
     * @return the response doc
     */
    public Document getResponseDocument()
    {
        // With no response, an empty Document is returned whose base URI is the request URI.
        String uri = null;
        if (getRequest() != null)
        {
            uri = getRequest().getURI().toString();
        }
        if (responseHelper != null)
        {
            return responseHelper.getContentDocument();
        }
        else
        {
            return new Document(uri);
        }
    }

    /**
     * Gets the response content.
     * 
     * @return the response content
     */
    public String getResponseContent()
    {

        if (responseHelper != null)
        {
            return responseHelper.getContentAsString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets the response document helper.
     * 
     * @return the response document helper
     */
    public DocumentHelper getResponseDocumentHelper()
    {

        // Built lazily and cached until setResponse(null). If built before any response, it wraps
        // an empty Document until the next dispatch.
        if (documentHelper == null)
        {
            documentHelper = new DocumentHelper(getResponseDocument());
        }
        return documentHelper;
    }

    /**
     * Gets the doc helper.
     * 
     * @return the doc helper
     */
    public DocumentHelper getDocHelper()
    {

        // Alias of getResponseDocumentHelper, sharing its cache.
        return getResponseDocumentHelper();
    }

    /**
     * Checks if is accept all http status.
     * 
     * @return true, if is accept all http status
     */
    public boolean isAcceptAllHttpStatus()
    {

        return acceptAllHttpStatus;
    }

    /**
     * Sets the accept all http status.
     * 
     * @param acceptAllHttpStatus
     *            the new accept all http status
     */
    public void setAcceptAllHttpStatus(boolean acceptAllHttpStatus)
    {

        this.acceptAllHttpStatus = acceptAllHttpStatus;
    }

    /**
     * Gets the expected http status.
     * 
     * @return the expected http status
     */
    public int[] getExpectedHttpStatus()
    {

        // Returns the internal array itself, not a copy.
        return expectedHttpStatus;
    }

    /**
     * Sets the expected http status.
     * 
     * @param expectedHttpStatus
     *            the new expected http status
     */
    public void setExpectedHttpStatus(int... expectedHttpStatus)
    {

        if (expectedHttpStatus == null || expectedHttpStatus.length == 0)
        {
            // If expected http status wasn't informed, set the default to 200
            this.expectedHttpStatus = new int[] { 200 };
        }
        else
        {
            // Stored without copying, so later changes to the caller's array change which codes
            // dispatch accepts.
            this.expectedHttpStatus = expectedHttpStatus;
        }
    }

    /**
     * Checks if is always show debug dialog.
     * 
     * @return true, if is always show debug dialog
     */
    public boolean isAlwaysShowDebugDialog()
    {

        return alwaysShowDebugDialog;
    }

    /**
     * Sets the always show debug dialog.
     * 
     * @param alwaysShowDebugDialog
     *            the new always show debug dialog
     */
    public void setAlwaysShowDebugDialog(boolean alwaysShowDebugDialog)
    {

        this.alwaysShowDebugDialog = alwaysShowDebugDialog;
    }

    public String getRedirectUrl()
    {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl)
    {
        this.redirectUrl = redirectUrl;
    }

}

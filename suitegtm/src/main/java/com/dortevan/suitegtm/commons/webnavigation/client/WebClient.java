/*
 * Keeps a registry of named HTTP clients, each built once from a WebClientOptions object that sets
 * timeouts, redirects, proxy routing, proxy credentials and TLS material. The constructor builds
 * the shared HttpClientContext first and then the CloseableHttpClient, since the builder copies
 * the context's auth scheme registry and credentials provider as client defaults. Callers get an
 * instance through configureInstance or getInstance and send requests through execute, which
 * always passes that same context. Options are read only while the client is built, so changing
 * them later does not reconfigure an existing client.
 */
package com.dortevan.suitegtm.commons.webnavigation.client;

import com.dortevan.suitegtm.commons.webnavigation.client.options.ProxyOptions;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.commons.webnavigation.security.auth.JCIFSNTLMSchemeFactory;
import com.dortevan.suitegtm.commons.webnavigation.security.ssl.ChooseOnDemandPrivateKeyStrategy;
import com.dortevan.suitegtm.commons.webnavigation.security.ssl.DigitalCertificateUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebClient {
    
    /**
     * Logs each configuration choice through I18nUtils message keys; passwords are masked before
     * logging.
     */
    private static final Logger logger = LogManager.getLogger(WebClient.class);
    
    public static final String DEFAULT_INSTANCE_ALIAS = "default_instance";

    private static final int MSEC_IN_A_SEC = 1000;
    
    /**
     * Key under which this client is stored in the registry; it never changes after construction.
     */
    private final String alias;
    /**
     * Read while the client is being built; swapping it later through setOptions does not rebuild
     * httpClient.
     */
    private WebClientOptions options;
    private CloseableHttpClient httpClient;
    private HttpClientContext httpClientContext;
    
    /**
     * Registry shared by all threads, keyed by alias; a ConcurrentHashMap does not keep insertion
     * order.
     */
    private static Map<String,WebClient> instances = new ConcurrentHashMap<String,WebClient>();
    
    /**
     * Reuses the registered client when its options equal the new ones, keeping its built client
     * and context; otherwise builds a new client and replaces any old entry under that alias. The
     * separate get and put calls are not one atomic step.
     */
    public static WebClient configureInstance(String alias, WebClientOptions options) throws EnvironmentConfigurationException {
        if (instances.get(alias) != null && instances.get(alias).getOptions().equals(options))
            instances.get(alias).setOptions(options);
        else
            instances.put(alias,new WebClient(alias,options));
        
        return instances.get(alias);
    }
    
    public static WebClient configureInstance(WebClientOptions options) throws EnvironmentConfigurationException {
        return configureInstance(DEFAULT_INSTANCE_ALIAS,options);
    }
    
    public static WebClient getInstance(String alias) {
        return instances.get(alias);
    }

    public static WebClient getInstance() {
        return getInstance(DEFAULT_INSTANCE_ALIAS);
    }
    
    /**
     * Returns the first value in the map's iteration order, which need not be the first instance
     * configured, or null when the registry is empty.
     */
    public static WebClient getFirstValidInstance() {
        for(Map.Entry<String, WebClient> entry : instances.entrySet())
            if(entry.getValue()!=null) return entry.getValue();

        return null;
    }
    
    /**
     * Alias and options are assigned before startup because every setup step reads options.
     */
    protected WebClient(String alias, WebClientOptions options) throws EnvironmentConfigurationException {
        this.alias = alias;
        this.options = options;
        
        webClientStartup();
    }
    
    /**
     * The context must be created first: createHttpClientBuilder reads httpClientContext, so
     * reversing these lines would dereference a null field.
     */
    protected void webClientStartup() throws EnvironmentConfigurationException {
        httpClientContext = createHttpContext();
        httpClient = createHttpClientBuilder().build();
    }
    
    /**
     * Every request shares one context, so any state the library keeps in it, such as auth state,
     * carries over between requests.
     */
    public CloseableHttpResponse execute(HttpRequestBase request) throws ClientProtocolException, IOException {
        return httpClient.execute(request,httpClientContext);
    }
        
    protected HttpClientContext createHttpContext() throws EnvironmentConfigurationException {
        HttpClientContext context = HttpClientContext.create();
        setupAuthSchemeRegistry(context);
        setupCredentialsProvider(context);
        return context;
    }
    
    /**
     * NTLM is chosen only when the proxy type equals "NTLM" exactly, case-sensitive; any other
     * type gets basic credentials. With no proxy credentials the context keeps no provider, and
     * the builder then sets no default provider.
     */
    protected void setupCredentialsProvider(HttpClientContext context) throws EnvironmentConfigurationException {
        if (options.isProxyCredentialsConfigured()) {
            if ("NTLM".equals(options.getProxyOptions().getType()))
                context.setCredentialsProvider(createNtlmCredentialsProvider());
            else
                context.setCredentialsProvider(createBasicCredentialsProvider());
        } else if (options.isProxyConfigured()) {
            logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_PROXY_CREDENTIALS_NONE));
        }
    }
    
    /**
     * Credentials apply only to the configured proxy host and port. The mask replaces each
     * character with an asterisk, so "abc" is logged as "***".
     */
    protected CredentialsProvider createBasicCredentialsProvider() {
        ProxyOptions opt = options.getProxyOptions();
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(opt.getUser(),opt.getPass());
        
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(new AuthScope(opt.getHost(),opt.getPort()),credentials);

        String passMask = (opt.getPass()==null) ? null : opt.getPass().replaceAll(".", "*");
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_PROXY_CREDENTIALS_DEFAULT,opt.getUser(),passMask));

        return credentialsProvider;
    }
    
    /**
     * Builds NTLM credentials from the local host name, a domain and the user. A failed host name
     * lookup is rethrown as EnvironmentConfigurationException.
     */
    protected CredentialsProvider createNtlmCredentialsProvider() throws EnvironmentConfigurationException {
        ProxyOptions opt = options.getProxyOptions();
        
        String machineName = null;
        // Used unless the configured user carries its own domain prefix.
        String domain = "NMSA";
        String user = opt.getUser();
        
        try {
            machineName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_FAILED_TO_OBTAIN_MACHINE_NAME,e);
        }
        
        // if the user name is prefixed by domain, use it instead of default
        Matcher userMatcher = Pattern.compile("^([^\\\\]+)\\\\(.+)$").matcher(opt.getUser());
        if (userMatcher.matches()) {
            domain = userMatcher.group(1);
            user = userMatcher.group(2);
        }
        
        NTCredentials credentials = new NTCredentials(user,opt.getPass(),machineName,domain);
        
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // ANY_REALM lets these credentials answer a challenge from any realm on the proxy host and
        // port.
        credentialsProvider.setCredentials(new AuthScope(opt.getHost(),opt.getPort(),AuthScope.ANY_REALM),credentials);
        
        String passMask = (opt.getPass()==null) ? null : opt.getPass().replaceAll(".", "*");
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_PROXY_CREDENTIALS_NTLM,domain,machineName,user,passMask));
        
        return credentialsProvider;
    }
    
    /**
     * Maps each scheme name a server or proxy may send to the factory that handles it; NTLM goes
     * through the JCIFS-based factory rather than the library's built-in one.
     */
    protected void setupAuthSchemeRegistry(HttpClientContext context) {
        RegistryBuilder<AuthSchemeProvider> authSchemeRegBuilder = RegistryBuilder.create();
        authSchemeRegBuilder.register("NTLM",new JCIFSNTLMSchemeFactory());
        authSchemeRegBuilder.register("Basic",new BasicSchemeFactory());
        authSchemeRegBuilder.register("Digest",new DigestSchemeFactory());
        authSchemeRegBuilder.register("negotiate",new SPNegoSchemeFactory());
        authSchemeRegBuilder.register("Kerberos",new KerberosSchemeFactory());
        context.setAuthSchemeRegistry(authSchemeRegBuilder.build());
    }
    
    /**
     * A DefaultProxyRoutePlanner routes every request through the single configured proxy; without
     * a proxy the builder keeps its default routing.
     */
    protected void setupHttpRoutePlanner(HttpClientBuilder httpClientBuilder) {
        if (options.isProxyConfigured()) {
            ProxyOptions opt = options.getProxyOptions();

            HttpHost proxy = new HttpHost(opt.getHost(),opt.getPort(),opt.getScheme());
            HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            httpClientBuilder.setRoutePlanner(routePlanner);
            
            logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_PROXY_ROUTE_PLANNER,opt.getScheme(),opt.getHost(),opt.getPort()));
        } else {
            logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_PROXY_NONE));
        }
    }
    
    /**
     * Options hold seconds while RequestConfig expects milliseconds, so 30 becomes 30000. Products
     * are int, so each option must stay below 2147484 seconds to avoid overflow.
     */
    protected void setupDefaultRequestConfig(HttpClientBuilder httpClientBuilder) {
        RequestConfig.Builder configBuilder = RequestConfig.custom()
                .setConnectTimeout(options.getConnectionTimeout()*MSEC_IN_A_SEC)
                .setSocketTimeout(options.getSocketTimeout()*MSEC_IN_A_SEC)
                .setConnectionRequestTimeout(options.getConnectionRequestTimeout()*MSEC_IN_A_SEC);
                
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_CONFIG_TIMEOUT, options.getConnectionRequestTimeout(), 
                options.getConnectionTimeout(), options.getSocketTimeout()));

        httpClientBuilder.setDefaultRequestConfig(configBuilder.build());
    }
    
    protected void setupRedirectStrategy(HttpClientBuilder httpClientBuilder) {
        // When the flag is off, the builder keeps its default redirect strategy; the lax one also
        // follows redirects for methods such as POST.
        if (options.isUseLaxRedirectStrategy()) {
            httpClientBuilder.setRedirectStrategy(new LaxRedirectStrategy());
            logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_CONFIG_USING_LAX_REDIRECT));
        }
    }
    
    /**
     * Installs a custom TLS socket factory only when client certificates come from the OS or any
     * server certificate is accepted; otherwise the builder's default factory stays.
     */
    protected void setupSSLConnectionSocketFactory(HttpClientBuilder httpClientBuilder) throws EnvironmentConfigurationException {
        if (options.isLoadClientCertificatesFromOS() || options.isAcceptAnyServerCertificate()) {
            
            SSLContextBuilder sslContextBuilder = SSLContexts.custom();
            
            if (options.isLoadClientCertificatesFromOS()) {
                logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_CONFIG_LOADING_OS_CLIENT_CERT));
                
                // A null key store is skipped, so the context is then built without client key
                // material and no error is raised.
                KeyStore personalKs = DigitalCertificateUtils.loadPersonalCertificatesFromOS();
                
                if (personalKs != null) {
                    try {
                        // Private keys in the OS store are recovered with a one-space password,
                        // and the strategy object picks which key to present when a server asks
                        // for one.
                        sslContextBuilder.loadKeyMaterial(personalKs," ".toCharArray(),new ChooseOnDemandPrivateKeyStrategy());
                    } catch (UnrecoverableKeyException e) {
                        throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_LOAD_FROM_OS, e);
                    } catch (NoSuchAlgorithmException e) {
                        throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_LOAD_FROM_OS, e);
                    } catch (KeyStoreException e) {
                        throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_LOAD_FROM_OS, e);
                    }
                }
            }
            
            if (options.isAcceptAnyServerCertificate()) {
                logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_CONFIG_ACCEPT_ANY_SERVER_CERTIFICATE));
                // An empty key store is paired with PERMISSIVE_TRUST_STRATEGY, so trust decisions
                // rest on that strategy rather than on stored certificates.
                KeyStore javaKs = DigitalCertificateUtils.loadEmptyJavaKeystore();

                if (javaKs != null) {
                    try {
                        sslContextBuilder.loadTrustMaterial(javaKs,DigitalCertificateUtils.PERMISSIVE_TRUST_STRATEGY);
                    } catch (NoSuchAlgorithmException e) {
                        throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_ACCEPT_ANY_CERT, e);
                    } catch (KeyStoreException e) {
                        throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_ACCEPT_ANY_CERT, e);
                    } 
                }
            }
            
            SSLContext context = null;
            try {
                // Each checked exception from building the context is wrapped with a message key
                // specific to this step.
                context = sslContextBuilder.build();
            } catch (KeyManagementException e) {
                throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_CREATE_SSL_CONTEXT, e);
            } catch (NoSuchAlgorithmException e) {
                throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_CREATE_SSL_CONTEXT, e);
            } 
            // Hostname checking matches the trust choice: allow-all when any certificate is
            // accepted, browser-compatible matching otherwise, such as when only client
            // certificates are loaded.
            SSLConnectionSocketFactory fac = new SSLConnectionSocketFactory(context,options.isAcceptAnyServerCertificate() ? SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER : SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            httpClientBuilder.setSSLSocketFactory(fac);
        }
    }
    
    /**
     * Depends on httpClientContext being already created, as webClientStartup ensures.
     */
    protected HttpClientBuilder createHttpClientBuilder() throws EnvironmentConfigurationException {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.setUserAgent(options.getUserAgent());
        // Retries a failed request up to 5 times, and the true flag allows retrying requests that
        // were already sent.
        httpClientBuilder.setRetryHandler(new DefaultHttpRequestRetryHandler(5, true));

        setupDefaultRequestConfig(httpClientBuilder);
        setupRedirectStrategy(httpClientBuilder);
        setupHttpRoutePlanner(httpClientBuilder);
        setupSSLConnectionSocketFactory(httpClientBuilder);

        // Copies the context's registry and provider as client defaults, so they also apply when a
        // request is executed without this context.
        if (httpClientContext.getAuthSchemeRegistry()!=null) httpClientBuilder.setDefaultAuthSchemeRegistry(httpClientContext.getAuthSchemeRegistry());
        if (httpClientContext.getCredentialsProvider()!=null) httpClientBuilder.setDefaultCredentialsProvider(httpClientContext.getCredentialsProvider());

        return httpClientBuilder;
    }
    
    public String getAlias() {
        return alias;
    }

    public CloseableHttpClient getCloseableHttpClient() {
        return httpClient;
    }

    public HttpClientContext getHttpClientContext() {
        return httpClientContext;
    }

    public WebClientOptions getOptions() {
        return options;
    }

    /**
     * Only replaces the stored reference: the client, context and proxy setup built earlier stay
     * unchanged.
     */
    public void setOptions(WebClientOptions options) {
        this.options = options;
    }
    
    /**
     * Scans in map iteration order and returns the first client whose options report a selected
     * certificate, or null when none does.
     */
    public static WebClient getFirstWebClientCertificateSelected() {
        for (Map.Entry<String, WebClient> entry : instances.entrySet()) {
            if (entry.getValue().getOptions().isCertificateSelected()) {
                return entry.getValue();
            }
        }
        return null;
    }
}

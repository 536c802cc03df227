/*
 * Builds and keeps named, preconfigured Apache HttpClient instances in a static registry keyed by
 * alias, with a default alias for callers that need only one. Construction runs startup at once:
 * an HttpClientContext is built first with auth schemes and optional proxy credentials, then a
 * client builder is given user agent, timeouts, redirect policy, proxy route and optional SSL
 * settings. The builder then copies the context's scheme registry and credentials provider.
 * Requests go through execute, which pairs the built client with that same context on every call.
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
import java.util.HashMap;
import java.util.Map;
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
import org.apache.http.client.config.AuthSchemes;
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
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.log4j.Logger;

/**
 * Each instance owns one built client and one context, both created in the constructor and shared
 * by every request made through it.
 */
public class WebClient {
    private static final Logger logger = Logger.getLogger(WebClient.class);
    
    public static final String DEFAULT_INSTANCE_ALIAS  = "default_instance";
    private static final int MSEC_IN_A_SEC = 1000;
    
    private final String alias;
    /**
     * Not final; setOptions can swap it, but the client and context already built keep the
     * settings they were built from unless webClientStartup runs again.
     */
    private WebClientOptions options;
    private CloseableHttpClient httpClient;
    private HttpClientContext httpClientContext;
    
    // --------------------------- Static factory methods ---------------------------
    
    static private Map<String, WebClient> instances = new HashMap<String, WebClient>();
    
    /**
     * The constructor runs before the put, so a failing configuration throws without touching the
     * registry; a successful one replaces any instance already stored under the same alias.
     */
    public static WebClient configureInstance(String alias, WebClientOptions options) throws EnvironmentConfigurationException {
        instances.put(alias, new WebClient(alias, options));

        return instances.get(alias);
    }
    
    public static WebClient configureInstance(WebClientOptions options) throws EnvironmentConfigurationException {
        return configureInstance(DEFAULT_INSTANCE_ALIAS, options);
    }
    
    /**
     * Returns null when no instance was configured under this alias.
     */
    public static WebClient getInstance(String alias) {
        return instances.get(alias);
    }
    
    public static WebClient getInstance() {
        return getInstance(DEFAULT_INSTANCE_ALIAS);
    }
    
    // --------------------------- Constructor ---------------------------
    
    protected WebClient(String alias, WebClientOptions options) throws EnvironmentConfigurationException {
        this.alias = alias;
        this.options = options;
        
        // Startup reads the options field, so it must be assigned before this call.
        webClientStartup();
    }
    
    protected void webClientStartup() throws EnvironmentConfigurationException {
        // The context must exist first: createHttpClientBuilder reads its scheme registry and
        // credentials provider, and would fail on a null context.
        httpClientContext = createHttpContext();
        httpClient = createHttpClientBuilder().build();
    }
    
    // --------------------------- Main API ---------------------------
    
    public CloseableHttpResponse execute(HttpRequestBase request) throws ClientProtocolException, IOException {
        // The same context object is passed on each call, so attributes the library stores in it
        // during one request stay visible to later ones; the caller must close the returned
        // response.
        return httpClient.execute(request, httpClientContext);
    }
    
    // --------------------------- Setup methods ---------------------------
    
    protected HttpClientContext createHttpContext() throws EnvironmentConfigurationException {
        HttpClientContext context = HttpClientContext.create();
        
        // Both steps only fill the context; createHttpClientBuilder later copies what they set
        // onto the builder as defaults.
        setupAuthSchemeRegistry(context);
        setupCredentialsProvider(context);
        
        return context;
    }
    
    protected void setupCredentialsProvider(HttpClientContext context) throws EnvironmentConfigurationException {
        // Only when proxy credentials are configured is a provider set; the type must equal "NTLM"
        // exactly (case-sensitive), and any other type, null included, gets basic credentials.
        if (options.isProxyCredentialsConfigured()) {
            if ("NTLM".equals(options.getProxyOptions().getType())) {
                context.setCredentialsProvider(createNtlmCredentialsProvider());
            } else {
                context.setCredentialsProvider(createBasicCredentialsProvider());
            }
        }
        else if (options.isProxyConfigured()) {
            // Proxy without credentials: only logged, the context gets no provider, so the builder
            // keeps its own default provider.
            logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_PROXY_CREDENTIALS_NONE));
        }
    }

    
    protected CredentialsProvider createBasicCredentialsProvider() {
        ProxyOptions opt = options.getProxyOptions();
        
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(opt.getUser(), opt.getPass());
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Credentials are bound to the proxy's host and port only, so they are offered to that
        // proxy and not to other hosts.
        credentialsProvider.setCredentials(new AuthScope(opt.getHost(), opt.getPort()), creds);
        
        // Every character becomes '*', so a password "abc" is logged as "***", keeping its length
        // visible but not its content.
        String passMask = (opt.getPass() == null) ? null : opt.getPass().replaceAll(".", "*");
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_PROXY_CREDENTIALS_DEFAULT, opt.getUser(), passMask));
        
        return credentialsProvider;
    }
    
    protected CredentialsProvider createNtlmCredentialsProvider() throws EnvironmentConfigurationException {
        ProxyOptions opt = options.getProxyOptions();
        
        String machineName = null;
        String domain = "NMSA"; // Default domain, if not explicitly configured.
        String user = opt.getUser();

        try {
            // NTCredentials take a workstation name; the local host name is used, and failing to
            // resolve it stops configuration with an EnvironmentConfigurationException.
            machineName = InetAddress.getLocalHost().getHostName();
        }  catch (UnknownHostException e) {
            throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_FAILED_TO_OBTAIN_MACHINE_NAME, e);
        }
        
        // Separate the domain name from the actual user name.
        Pattern pattern = Pattern.compile("^([^\\\\]+)\\\\(.+)$");
        Matcher matcher = pattern.matcher(opt.getUser());
        if (matcher.matches()) {
            domain = matcher.group(1);
            user = matcher.group(2);
        }
        
        // Build credential supplier.
        
        NTCredentials creds = new NTCredentials(user, opt.getPass(), machineName, domain);
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Unlike the basic provider, the scope names any realm explicitly along with the proxy
        // host and port.
        credentialsProvider.setCredentials(new AuthScope(opt.getHost(), opt.getPort(), AuthScope.ANY_REALM), creds);
        
        // Log settings for NTLM.
        
        String passMask = (opt.getPass() == null) ? null : opt.getPass().replaceAll(".", "*");
        logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_PROXY_CREDENTIALS_NTLM, domain, machineName, user, passMask));
        
        return credentialsProvider;
    }
    
    protected void setupAuthSchemeRegistry(HttpClientContext context) {
        RegistryBuilder<AuthSchemeProvider> authSchemeRegBuilder = RegistryBuilder.create();
        // NTLM is served by the project's JCIFSNTLMSchemeFactory; the other four schemes use the
        // library's own factories.
        authSchemeRegBuilder.register(AuthSchemes.NTLM, new JCIFSNTLMSchemeFactory());
        authSchemeRegBuilder.register(AuthSchemes.BASIC, new BasicSchemeFactory());
        authSchemeRegBuilder.register(AuthSchemes.DIGEST, new DigestSchemeFactory());
        authSchemeRegBuilder.register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory());
        authSchemeRegBuilder.register(AuthSchemes.KERBEROS, new KerberosSchemeFactory());
        // Stored on the context here and copied to the builder as its default registry in
        // createHttpClientBuilder.
        context.setAuthSchemeRegistry(authSchemeRegBuilder.build());
    }
    
    protected void setupHttpRoutePlanner(HttpClientBuilder httpClientBuilder) {
        if (options.isProxyConfigured()) {
            // Use the proxy route planner, when needed.
            ProxyOptions opt = options.getProxyOptions();
            
            // The scheme from the options decides how the client talks to the proxy itself,
            // separate from the target URL's scheme.
            HttpHost proxy = new HttpHost(opt.getHost(), opt.getPort(), opt.getScheme());

            HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            // With this planner every request is routed through the one configured proxy.
            httpClientBuilder.setRoutePlanner(routePlanner);
            logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_PROXY_ROUTE_PLANNER, opt.getScheme(), opt.getHost(), opt.getPort()));
        }
        else {
            logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_PROXY_NONE));
        }
    }
    
    /**
     * Option values are seconds; for example a connection timeout of 30 becomes 30000 ms in the
     * request config.
     */
    protected void setupDefaultRequestConfig(HttpClientBuilder httpClientBuilder) {
        // Configure timeouts from the options (converting seconds into milliseconds).
        RequestConfig.Builder configBuilder = RequestConfig.custom()
                .setConnectTimeout(options.getConnectionTimeout() * MSEC_IN_A_SEC)
                .setSocketTimeout(options.getSocketTimeout() * MSEC_IN_A_SEC)
                .setConnectionRequestTimeout(options.getConnectionRequestTimeout() * MSEC_IN_A_SEC);
        
        // Logged in the order request, connect, socket, which differs from the order they are set
        // above.
        logger.info(
                I18nUtils.getMessage(MessageKey.SW_WEB_NAV_CONFIG_TIMEOUT, 
                        options.getConnectionRequestTimeout(), 
                        options.getConnectionTimeout(), 
                        options.getSocketTimeout()));
        
        httpClientBuilder.setDefaultRequestConfig(configBuilder.build());
    }
    
    protected void setupRedirectStrategy(HttpClientBuilder httpClientBuilder)  {
        // OPTIONAL: As an option use Lax redirect strategy.
        if (options.isUseLaxRedirectStrategy()) {
            // The lax strategy also follows redirects of POST and DELETE requests, not only GET
            // and HEAD; without the flag the builder keeps its default strategy.
            httpClientBuilder.setRedirectStrategy(new LaxRedirectStrategy()); 
            logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_CONFIG_USING_LAX_REDIRECT));
        }        
    }
    
    protected void setupSSLConnectionSocketFactory(HttpClientBuilder httpClientBuilder) throws EnvironmentConfigurationException {
        // With neither flag set no socket factory is given, and the builder uses its default SSL
        // handling.
        if (options.isLoadClientCertificatesFromOS() || options.isAcceptAnyServerCertificate()) {
            SSLContextBuilder sslContextBuilder = SSLContexts.custom();
            
            // Configure private keys.
            
            if (options.isLoadClientCertificatesFromOS()) {
                logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_CONFIG_LOADING_OS_CLIENT_CERT));
                
                // When this returns null no key material is loaded and no error is raised, so the
                // context is built without client certificates.
                KeyStore personalKs = DigitalCertificateUtils.loadPersonalCertificatesFromOS();
                
                if (personalKs != null) {
                    // Load personal certificates from the specific keystore (system-specific!).
                    try {
                        // The key password passed is a single space; the key strategy decides
                        // which alias is presented when a server asks for a client certificate.
                        sslContextBuilder.loadKeyMaterial(personalKs, 
                                " ".toCharArray(),
                                new ChooseOnDemandPrivateKeyStrategy());
                    } 
                    catch (UnrecoverableKeyException e) {
                        // All three checked failures are wrapped under the same message key, so
                        // callers see one configuration error type.
                        throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_LOAD_FROM_OS, e);
                    }
                    catch (NoSuchAlgorithmException e) {
                        throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_LOAD_FROM_OS, e);
                    }
                    catch (KeyStoreException e) {
                        throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_LOAD_FROM_OS, e);
                    }
                }
            }
            
            // Configure server, and wildcard server, certificates which are accepted.
                        
            if (options.isAcceptAnyServerCertificate()) {
                logger.info(I18nUtils.getMessage(MessageKey.SW_WEB_NAV_CONFIG_ACCEPT_ANY_SERVER_CERTIFICATE));
            
                // Loaded only to carry the trust strategy; being empty, it adds no trusted
                // certificates of its own, and a null return leaves trust material unset.
                KeyStore javaKs = DigitalCertificateUtils.loadEmptyJavaKeystore();
                
                if (javaKs != null) {
                    // Configure the cert trustStore to be an empty keystore with permissive strategy.
                    try {                        
                        // The permissive trust strategy from DigitalCertificateUtils decides which
                        // server chains pass.
                        sslContextBuilder.loadTrustMaterial(javaKs, DigitalCertificateUtils.PERMISSIVE_TRUST_STRATEGY);
                    } catch (NoSuchAlgorithmException e) {
                        throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_ACCEPT_ANY_CERT, e);
                    } catch (KeyStoreException e) {
                        throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_ACCEPT_ANY_CERT, e);
                    }
                }
            }
            
            // Build SSL context and configure HTTP client builder  for override SSLSocketFactory
            
            SSLContext context;
            try {
                // Built once from whatever key and trust material was loaded above, possibly both,
                // one or neither.
                context = sslContextBuilder.build();
            } catch (KeyManagementException e) {
                throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_CREATE_SSL_CONTEXT, e);
            } catch (NoSuchAlgorithmException e) {
                throw new EnvironmentConfigurationException(MessageKey.SW_WEB_NAV_KEYSTORE_FAILED_TO_CREATE_SSL_CONTEXT, e);
            }      
            
            // Host name verification is only skipped when any server certificate is to be accepted.
            SSLConnectionSocketFactory fac = new SSLConnectionSocketFactory(context, options.isAcceptAnyServerCertificate()
                    ? SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER
                    : SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);   
            // The browser-compatible verifier, chosen when only client certificates are loaded,
            // still checks host names and allows wildcard names.
            httpClientBuilder.setSSLSocketFactory(fac);
        }
    }
    
    protected HttpClientBuilder createHttpClientBuilder() throws EnvironmentConfigurationException {
        // Order matters only for the final copy from httpClientContext, which must already be set
        // by webClientStartup.
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        // A null user agent from the options leaves the builder's default header in place.
        httpClientBuilder.setUserAgent(options.getUserAgent());

        setupDefaultRequestConfig(httpClientBuilder);
        setupRedirectStrategy(httpClientBuilder);
        setupHttpRoutePlanner(httpClientBuilder);
        setupSSLConnectionSocketFactory(httpClientBuilder);
        
        // Transfer security configs from context to builder
        
        if (httpClientContext.getAuthSchemeRegistry() != null) {
            httpClientBuilder.setDefaultAuthSchemeRegistry(httpClientContext.getAuthSchemeRegistry());
        }
        if (httpClientContext.getCredentialsProvider() != null) {
            httpClientBuilder.setDefaultCredentialsProvider(httpClientContext.getCredentialsProvider());
        }
        
        return httpClientBuilder;
    }

    // --------------------------- Getters/Setters ---------------------------
    
    public String getAlias() {
        return alias;
    }

    public CloseableHttpClient getCloseableHttpClient() {
        return httpClient;
    }

    /**
     * Returns the shared context that execute passes on every request, not a fresh one.
     */
    public HttpClientContext getHttpClientContext() {
        return httpClientContext;
    }

    public WebClientOptions getOptions() {
        return options;
    }
    
    /**
     * Replaces the stored options only; the client and context already built are not rebuilt.
     */
    public void setOptions(WebClientOptions options) {
        this.options = options;
    }

}

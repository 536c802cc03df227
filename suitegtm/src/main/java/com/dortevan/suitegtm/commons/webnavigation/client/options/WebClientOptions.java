/*
 * Holds the settings a WebClient is built from: proxy, three timeouts, redirect strategy,
 * certificate choice and user agent. Fields start at defaults (60 for each timeout, a fixed
 * user-agent string, false for every flag, null for proxy and certificate), and the setters store
 * values as given, without checks. The two proxy queries work out readiness from the nested
 * ProxyOptions instead of storing it. equals and hashCode cover the same ten fields, so two option
 * sets can be compared by value.
 */
package com.dortevan.suitegtm.commons.webnavigation.client.options;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Opções de configuração de um WebClient: proxy, timeouts (em segundos),
 * estratégia de redirecionamento e certificados.
 * 
 * Os setters são públicos e recebem String, int ou boolean, pois
 * IniWebClientOptions os chama por reflexão para cada chave da seção
 * [WebClientOptions].
 */
public class WebClientOptions {

    /**
     * Shared default for connectionTimeout, socketTimeout and connectionRequestTimeout, so
     * changing it moves all three.
     */
    private static final int DEFAULT_TIMEOUT = 60;

    private ProxyOptions proxyOptions;
    private int connectionTimeout = DEFAULT_TIMEOUT;
    private int socketTimeout = DEFAULT_TIMEOUT;
    private int connectionRequestTimeout = DEFAULT_TIMEOUT;
    private boolean useLaxRedirectStrategy;
    private boolean loadClientCertificatesFromOS;
    private boolean acceptAnyServerCertificate;
    /**
     * When true, getCertificate holds the certificate picked for the client, and
     * ProcessChildZipAction copies it into a child ini that lacks a certificado/documento entry.
     */
    private boolean certificateSelected;
    private String certificate;
    private String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)";

    /**
     * True only when a ProxyOptions is set, reports itself enabled and has a non-empty host. A
     * null proxyOptions short-circuits before any getter is called, so an unset proxy yields false
     * rather than an exception.
     */
    public boolean isProxyConfigured() {
        return proxyOptions != null && proxyOptions.isEnabled() && StringUtils.isNotEmpty(proxyOptions.getHost());
    }

    /**
     * Builds on isProxyConfigured, so a user name alone is not enough: the proxy must also be set,
     * enabled and have a host. Only the user is checked here; the password is not examined.
     */
    public boolean isProxyCredentialsConfigured() {
        return isProxyConfigured() && StringUtils.isNotEmpty(proxyOptions.getUser());
    }

    public ProxyOptions getProxyOptions() {
        return proxyOptions;
    }

    public void setProxyOptions(ProxyOptions proxyOptions) {
        this.proxyOptions = proxyOptions;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * No range check: zero or negative values are stored exactly as given.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public boolean isUseLaxRedirectStrategy() {
        return useLaxRedirectStrategy;
    }

    public void setUseLaxRedirectStrategy(boolean useLaxRedirectStrategy) {
        this.useLaxRedirectStrategy = useLaxRedirectStrategy;
    }

    public boolean isLoadClientCertificatesFromOS() {
        return loadClientCertificatesFromOS;
    }

    public void setLoadClientCertificatesFromOS(boolean loadClientCertificatesFromOS) {
        this.loadClientCertificatesFromOS = loadClientCertificatesFromOS;
    }

    public boolean isAcceptAnyServerCertificate() {
        return acceptAnyServerCertificate;
    }

    public void setAcceptAnyServerCertificate(boolean acceptAnyServerCertificate) {
        this.acceptAnyServerCertificate = acceptAnyServerCertificate;
    }

    public boolean isCertificateSelected() {
        return certificateSelected;
    }

    public void setCertificateSelected(boolean certificateSelected) {
        this.certificateSelected = certificateSelected;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact runtime classes, so a subclass instance never equals a plain
        // WebClientOptions, even with identical fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WebClientOptions other = (WebClientOptions) obj;
        return connectionTimeout == other.connectionTimeout && socketTimeout == other.socketTimeout
                && connectionRequestTimeout == other.connectionRequestTimeout
                && useLaxRedirectStrategy == other.useLaxRedirectStrategy
                && loadClientCertificatesFromOS == other.loadClientCertificatesFromOS
                && acceptAnyServerCertificate == other.acceptAnyServerCertificate
                && certificateSelected == other.certificateSelected && Objects.equals(certificate, other.certificate)
                && Objects.equals(userAgent, other.userAgent) && Objects.equals(proxyOptions, other.proxyOptions);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal objects get equal hashes; a
        // field added to one method must be added to the other.
        return Objects.hash(proxyOptions, connectionTimeout, socketTimeout, connectionRequestTimeout, useLaxRedirectStrategy,
                loadClientCertificatesFromOS, acceptAnyServerCertificate, certificateSelected, certificate, userAgent);
    }
}

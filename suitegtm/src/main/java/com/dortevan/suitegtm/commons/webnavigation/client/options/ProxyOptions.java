/*
 * Holds the proxy settings as a mutable bean with seven properties and plain getters and setters,
 * and compares two instances by value across all seven, the password included.
 */
package com.dortevan.suitegtm.commons.webnavigation.client.options;

import java.util.Objects;

/**
 * Opções de proxy de um WebClient, lidas das chaves proxy.* da seção
 * [WebClientOptions]. O tipo "NTLM" usa credenciais NT; o usuário pode vir
 * prefixado pelo domínio (DOMINIO\\usuario).
 */
public class ProxyOptions {

    private boolean enabled;
    private String type;
    /**
     * Starts as http when no scheme is set; the other fields start as null, false or 0 until their
     * setters run.
     */
    private String scheme = "http";
    private String host;
    private int port;
    private String user;
    private String pass;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ProxyOptions other = (ProxyOptions) obj;
        // Two instances are equal only when all seven properties match, the password included.
        // Objects.equals lets two null strings match, so two newly built instances are equal.
        return enabled == other.enabled && port == other.port && Objects.equals(type, other.type)
                && Objects.equals(scheme, other.scheme) && Objects.equals(host, other.host)
                && Objects.equals(user, other.user) && Objects.equals(pass, other.pass);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven properties that equals compares, so equal instances hash alike.
        // Every setter changes the hash, so an instance changed after being stored as a key in a
        // hash-based collection is no longer found there.
        return Objects.hash(enabled, type, scheme, host, port, user, pass);
    }
}

/*
 * STAND-IN for the Brazilian foreign-trade government sites (Siscomex Web import, Portal Unico,
 * Siscoserv), which can't be reached from here. One HTTPS server with a self-signed key
 * (servidor.p12 of this module) that wants a client certificate and knows which one called.
 * Each site registers its pages in SITES; each keeps what is sent and answers from what it keeps.
 *
 * Start: java -cp stubs/target/stubs.jar com.dortevan.suitegtm.stubs.GovernmentSitesServer <port>
 */
package com.dortevan.suitegtm.stubs;

import com.dortevan.suitegtm.stubs.mscapi.WindowsMyKeyStore;
import com.dortevan.suitegtm.stubs.portalunico.PortalUnicoSite;
import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.dortevan.suitegtm.stubs.siscoserv.SiscoservSite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class GovernmentSitesServer {

    /** A government site: registers its pages on the server. */
    public interface Site {
        void register(HttpsServer server);
    }

    /** The sites this server stands in for. */
    static final List<Site> SITES = new ArrayList<Site>();

    static {
        SITES.add(PortalUnicoSite.INSTANCE);
        SITES.add(SiscomexImportSite.SITE);
        SITES.add(SiscoservSite.SITE);
    }

    private GovernmentSitesServer() {
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]));
        System.out.println("Government sites stand-in on https://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static HttpsServer start(int port) throws Exception {
        final SSLContext ssl = sslContext();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/certificado", ex -> {
            String caller = clientCertificate(ex);
            reply(ex, caller == null ? 401 : 200, "text/plain", caller == null ? "sem certificado" : caller);
        });
        for (Site site : SITES) {
            site.register(server);
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = GovernmentSitesServer.class.getClassLoader().getResourceAsStream("servidor.p12")) {
            keyStore.load(in, "suitegtm".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "suitegtm".toCharArray());
        TrustManager anyClient = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), new TrustManager[] {anyClient}, null);
        return context;
    }

    /** Common name of the client certificate that called (e.g. "EMPRESA LTDA:12345678000195"), or null. */
    public static String clientCertificate(HttpExchange ex) {
        try {
            Certificate[] chain = ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
            return WindowsMyKeyStore.commonName((X509Certificate) chain[0]);
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    public static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Parameters of the query string and of an urlencoded body. */
    public static Map<String, String> form(HttpExchange ex, Charset charset) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), charset, params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(readBody(ex), StandardCharsets.ISO_8859_1), charset, params);
        }
        return params;
    }

    private static void decode(String encoded, Charset charset, Map<String, String> params) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset.name());
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset.name());
            params.put(key, value);
        }
    }

    /** A part of a multipart/form-data body. */
    public static final class Part {
        public String name;
        public String fileName;
        public byte[] content;
    }

    /** Parts of a multipart/form-data body, by field name. */
    public static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").split(";")[0];
        String body = new String(readBody(ex), StandardCharsets.ISO_8859_1);
        for (String chunk : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = chunk.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = chunk.substring(0, headerEnd);
            Part part = new Part();
            part.name = attribute(headers, "name");
            part.fileName = attribute(headers, "filename");
            String content = chunk.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            part.content = content.getBytes(StandardCharsets.ISO_8859_1);
            parts.put(part.name, part);
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    public static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        reply(ex, status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}

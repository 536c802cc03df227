/*
 * STAND-IN for the Siscomex Web import site of the Receita Federal
 * (https://www1c.siscomex.receita.fazenda.gov.br/), as the import robot
 * (importit.siscomexweb.WebSolution) drives it: the certificate login of siscomexImpweb-7, the
 * DI pages of importacaoweb-7 (DiPages), the DSI pages of dsi-web and siscomexImpweb-7/dsi
 * (DsiPages) and the LI pages of li_web-7 (LiPages). Every page but inicio.html wants the client
 * certificate and answers 403 without one. The site keeps what is sent to it and answers from
 * what it keeps. Its date is today's, or the one given by -Dsuitegtm.stubs.hoje=dd/MM/yyyy when
 * the server starts.
 */
package com.dortevan.suitegtm.stubs.siscomex;

import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SiscomexImportSite implements GovernmentSitesServer.Site {

    /** The site registered on the government sites server (its state is renewed at each start). */
    public static final SiscomexImportSite SITE = new SiscomexImportSite();

    static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** The pages of one part of the site, under one path. */
    interface Pages {
        /** Answers the page (the path after the part's prefix); false if there is no such page. */
        boolean answer(HttpExchange ex, String page, String certificate) throws IOException;
    }

    private final List<String> logins = new ArrayList<String>();
    private DiPages di;
    private DsiPages dsi;
    private LiPages li;

    private SiscomexImportSite() {
    }

    /** The certificates that logged in, in order. */
    public List<String> logins() {
        synchronized (logins) {
            return new ArrayList<String>(logins);
        }
    }

    /** The DI pages and what they keep. */
    public DiPages di() {
        return di;
    }

    /** The DSI pages and what they keep. */
    public DsiPages dsi() {
        return dsi;
    }

    /** The LI pages and what they keep. */
    public LiPages li() {
        return li;
    }

    @Override
    public void register(HttpsServer server) {
        String hoje = System.getProperty("suitegtm.stubs.hoje");
        synchronized (logins) {
            logins.clear();
        }
        LocalDate data = hoje == null || hoje.isEmpty() ? LocalDate.now() : LocalDate.parse(hoje, DATA);
        di = new DiPages(data);
        server.createContext("/siscomexImpweb-7/", ex -> serve(ex, "/siscomexImpweb-7/", new LoginPages()));
        server.createContext("/importacaoweb-7/", ex -> serve(ex, "/importacaoweb-7/", di));
        dsi = new DsiPages(data);
        server.createContext("/dsi-web/", ex -> serve(ex, "/dsi-web/", dsi));
        server.createContext("/siscomexImpweb-7/dsi/", ex -> serve(ex, "/siscomexImpweb-7/dsi/", dsi));
        li = new LiPages(data);
        server.createContext("/li_web-7/", ex -> serve(ex, "/li_web-7/", li));
    }

    private static void serve(HttpExchange ex, String prefix, Pages pages) throws IOException {
        try {
            String page = ex.getRequestURI().getPath().substring(prefix.length());
            String certificate = GovernmentSitesServer.clientCertificate(ex);
            if (certificate == null && !page.equals("inicio.html")) {
                html(ex, 403, "Acesso negado", "<h1>Acesso negado</h1><p>Apresente o certificado digital para acessar o sistema.</p>");
            } else if (!pages.answer(ex, page, certificate)) {
                html(ex, 404, "Página não encontrada", "<h1>Página não encontrada</h1>");
            }
        } catch (RuntimeException e) {
            html(ex, 500, "Erro", "<h1>Erro</h1><p>" + esc(String.valueOf(e)) + "</p>");
        }
    }

    /** The certificate login: the public start page, then the private one. */
    private final class LoginPages implements Pages {
        @Override
        public boolean answer(HttpExchange ex, String page, String certificate) throws IOException {
            if (page.equals("inicio.html")) {
                html(ex, 200, "Siscomex Importação Web",
                        "<h1>Siscomex Importação Web</h1><a href=\"private_siscomeximpweb_inicio.do\">Acesso com certificado digital</a>");
                return true;
            }
            if (page.equals("private_siscomeximpweb_inicio.do")) {
                synchronized (logins) {
                    logins.add(certificate);
                }
                html(ex, 200, "Siscomex Importação Web", "<h1>Siscomex Importação Web</h1><p id=\"usuario\">" + esc(certificate) + "</p>");
                return true;
            }
            if (page.equals("public/pages/logout.jsp")) {
                html(ex, 200, "Siscomex Importação Web", "<h1>Sessão encerrada</h1>");
                return true;
            }
            return false;
        }
    }

    /** Parameters of the query string and of an urlencoded body (ISO-8859-1), each name with all its values. */
    static Map<String, List<String>> params(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        decode(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(GovernmentSitesServer.readBody(ex), StandardCharsets.ISO_8859_1), params);
        }
        return params;
    }

    private static void decode(String encoded, Map<String, List<String>> params) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "ISO-8859-1");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1");
            if (!params.containsKey(key)) {
                params.put(key, new ArrayList<String>());
            }
            params.get(key).add(value);
        }
    }

    static List<String> all(Map<String, List<String>> params, String name) {
        return params.containsKey(name) ? params.get(name) : Collections.<String>emptyList();
    }

    static String first(Map<String, List<String>> params, String name) {
        List<String> values = all(params, name);
        return values.isEmpty() ? "" : values.get(0);
    }

    static String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        GovernmentSitesServer.reply(ex, status, "text/html", "<html><head><meta charset=\"UTF-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>");
    }

    /** A file download, as the site sends it: octet-stream, file name unquoted. */
    static void download(HttpExchange ex, String fileName, byte[] content) throws IOException {
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + fileName);
        GovernmentSitesServer.reply(ex, 200, "application/octet-stream", content);
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

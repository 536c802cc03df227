/*
 * Runs TrSwCrawler against an in-process HttpServer whose replies echo what each request carried,
 * so assertions show what the crawler sent. URL_INI gives each named action's steps (path, HTTP
 * method, parameter style), and CONFIG_INI gives each step's parameters and error rules. The
 * crawler reads both from streams, takes the server URL from an Enviroment.ini in the temp folder,
 * and takes options from a child ini. Tests set parameters, call run with an action name and
 * optional response types, then check the status, the parsed body or the thrown exception.
 */
package com.dortevan.suitegtm.legacy.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.legacy.crawler.exception.TrSwCrawlerSystemException;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructureTypeAnnotation.Type;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseStructured;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrSwCrawlerTest {

    /**
     * Numbered keys are the steps of an action in order, so consultar first GETs /consulta and
     * then POSTs to /registrar.
     */
    static final String URL_INI = "[consultar]\n"
            + "consultar.1 = {\"action\":\"consulta\",\"method\":\"GET\",\"parameterType\":\"nameValue\",\"log\":\"consulta\"}\n"
            + "consultar.2 = {\"action\":\"registrar\",\"method\":\"POST\",\"log\":\"registro\"}\n"
            + "[item]\n"
            + "item.1 = {\"action\":\"item/{id}\",\"method\":\"GET\",\"parameterType\":\"onlyValue\"}\n"
            + "[alterar]\n"
            + "alterar.1 = {\"action\":\"alterar\",\"method\":\"PUT\"}\n"
            + "[excluir]\n"
            + "excluir.1 = {\"action\":\"excluir\",\"method\":\"DELETE\",\"parameterType\":\"nameValue\"}\n"
            + "[lote]\n"
            + "lote.1 = {\"action\":\"lote\",\"method\":\"POST\"}\n"
            + "[enviar]\n"
            + "enviar.1 = {\"action\":\"upload\",\"method\":\"FILE\"}\n"
            + "[baixar]\n"
            + "baixar.1 = {\"action\":\"baixar\",\"method\":\"DOWNLOAD\",\"prefix\":\"DI_\"}\n"
            + "[cortada]\n"
            + "cortada.1 = {\"action\":\"cortada\",\"method\":\"GET\"}\n";

    /**
     * In param.step.n keys, param.2.1 is step 2's first parameter. dynamic takes the value given
     * to setParam under iniTAG, onPage reads the element matched by search on the previous page,
     * and fixed sends value as is.
     */
    static final String CONFIG_INI = "[consultar]\n"
            + "param.1.1 = {\"type\":\"dynamic\",\"contentType\":\"text\",\"key\":\"numero\",\"iniTAG\":\"NUMERO\"}\n"
            + "param.2.1 = {\"type\":\"onPage\",\"contentType\":\"text\",\"key\":\"token\",\"search\":\"#token\"}\n"
            + "param.2.2 = {\"type\":\"fixed\",\"contentType\":\"header\",\"key\":\"Role-Type\",\"value\":\"IMPEXP\"}\n"
            + "param.2.3 = {\"type\":\"dynamic\",\"contentType\":\"text\",\"key\":\"numero\",\"iniTAG\":\"NUMERO\"}\n"
            + "[item]\n"
            + "param.1.1 = {\"type\":\"dynamic\",\"contentType\":\"uri\",\"key\":\"id\",\"iniTAG\":\"ID\"}\n"
            + "[alterar]\n"
            + "param.1.1 = {\"type\":\"dynamic\",\"contentType\":\"text\",\"key\":\"xml\",\"iniTAG\":\"XML\",\"sendType\":\"body\"}\n"
            + "[excluir]\n"
            + "param.1.1 = {\"type\":\"fixed\",\"contentType\":\"text\",\"key\":\"motivo\",\"value\":\"erro de digitacao\"}\n"
            + "checkError.1.1 = {\"type\":\"exists\",\"method\":\"id\",\"key\":\"erro\"}\n"
            + "checkError.1.2 = {\"type\":\"message\",\"method\":\"class\",\"key\":\"mensagem\"}\n"
            + "[lote]\n"
            + "param.1.1 = {\"type\":\"dynamic\",\"contentType\":\"list\",\"key\":\"xml\",\"iniTAG\":\"xml\"}\n"
            + "[enviar]\n"
            + "param.1.1 = {\"type\":\"dynamic\",\"contentType\":\"text/xml\",\"key\":\"arquivo\",\"iniTAG\":\"ARQUIVO\"}\n"
            + "param.1.2 = {\"type\":\"fixed\",\"contentType\":\"text\",\"key\":\"tipo\",\"value\":\"DI\"}\n"
            + "[baixar]\n"
            + "param.1.1 = {\"type\":\"fixed\",\"contentType\":\"text\",\"key\":\"nr\",\"value\":\"1\"}\n";

    /**
     * The JSON reply from /registrar is mapped into these public fields by name.
     */
    @TrSwCommonsWebResponseStructureTypeAnnotation(type = Type.JSON)
    public static class Registro extends TrSwCommonsWebResponseStructured {
        public String numero;
        public String token;
        public String role;

        @Override
        public String toString() {
            return numero;
        }
    }

    /**
     * The namespaced recibo reply from /upload maps into this type, which the upload test picks
     * from two candidates.
     */
    @XmlRootElement(name = "recibo")
    @TrSwCommonsWebResponseStructureTypeAnnotation(type = Type.XML)
    public static class Recibo extends TrSwCommonsWebResponseStructured {
        public String arquivo;
        public String tipo;
        public String conteudo;

        @Override
        public String toString() {
            return arquivo;
        }
    }

    /**
     * Holds both ini files and is where the crawler writes its html logs and downloads.
     */
    @TempDir
    Path dir;
    HttpServer server;
    TrSwCrawler crawler;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        Path env = dir.resolve("Enviroment.ini");
        // The url-production section is the one selected by environment = production in the child
        // ini.
        Files.write(env, ("[url-production]\nurl = http://127.0.0.1:" + server.getAddress().getPort() + "\n").getBytes(StandardCharsets.UTF_8));
        Path child = dir.resolve("filho.ini");
        Files.write(child, ("[config]\nenvironment = production\n[WebClientOptions]\nloadClientCertificatesFromOS = false\n").getBytes(StandardCharsets.UTF_8));
        crawler = new TrSwCrawler(env.toString(), new ByteArrayInputStream(URL_INI.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(CONFIG_INI.getBytes(StandardCharsets.UTF_8)));
        crawler.setWebOptions(child.toString());
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        // ISO-8859-1 maps every byte to one character, so multipart bodies survive the regexes
        // below.
        String body = new String(readAll(ex), StandardCharsets.ISO_8859_1);
        String reply;
        String type = "text/html";
        if (path.equals("/consulta")) {
            // Puts the raw GET query into the token, so the test can see which parameters the
            // first step sent.
            reply = "<html><body><input id=\"token\" value=\"tk-" + query + "\"></body></html>";
        } else if (path.equals("/registrar")) {
            type = "application/json";
            String[] form = body.split("&");
            // substring(7) drops "numero=" and substring(6) drops "token="; this relies on token
            // being sent before numero.
            reply = "{\"numero\":\"" + form[1].substring(7) + "\",\"token\":\"" + form[0].substring(6)
                    + "\",\"role\":\"" + ex.getRequestHeaders().getFirst("Role-Type") + "\"}";
        } else if (path.startsWith("/item/")) {
            // substring(6) strips "/item/". getRawQuery is null when there is no query, which
            // gives "77 null".
            reply = "<html><body><p id=\"item\">" + path.substring(6) + " " + query + "</p></body></html>";
        } else if (path.equals("/alterar") || path.equals("/lote")) {
            reply = "<html><body><pre id=\"eco\">" + ex.getRequestMethod() + ":" + body + "</pre></body></html>";
        } else if (path.equals("/excluir")) {
            reply = "<html><body><div id=\"erro\"></div><span class=\"mensagem\">DI " + query + " nao pode ser excluida</span></body></html>";
        } else if (path.equals("/upload")) {
            type = "application/xml";
            // Pulls out the uploaded file name, the di element (with < escaped so it travels as
            // text inside conteudo), and the value that follows the blank line after the tipo
            // part's headers.
            String file = body.replaceAll("(?s).*filename=\"([^\"]+)\".*", "$1");
            String content = body.replaceAll("(?s).*(<di>.*</di>).*", "$1").replace("<", "&lt;");
            String tipo = body.replaceAll("(?s).*name=\"tipo\"[^\\n]*\\r\\n(?:[^\\n]*\\r\\n)*?\\r\\n([^\\r]*)\\r\\n.*", "$1");
            reply = "<recibo xmlns=\"http://www.pucomex.serpro.gov.br/cct\"><arquivo>" + file + "</arquivo><tipo>" + tipo
                    + "</tipo><conteudo>" + content + "</conteudo></recibo>";
        } else if (path.equals("/cortada")) {
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // Announces 100 bytes but writes only 10 before closing, so the client gets a body cut
            // short.
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write("{\"numero\":".getBytes(StandardCharsets.UTF_8));
            ex.close();
            return;
        } else {
            // Any other path, /baixar here, gets an attachment named extrato.pdf whose bytes are
            // "%PDF " followed by the request body.
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=extrato.pdf");
            byte[] pdf = ("%PDF " + body).getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(200, pdf.length);
            ex.getResponseBody().write(pdf);
            ex.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(path.equals("/excluir") ? 400 : 200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Reads until read returns 0 or -1.
     */
    static byte[] readAll(HttpExchange ex) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    void getThenPostWithOnPageHeaderAndDynamicParamsMapsTheJsonReply() throws Exception {
        crawler.setParam("NUMERO", "2112345678");
        // Passing a Registro asks the crawler to map the JSON reply into that type.
        TrSwCommonsWebResponse response = crawler.run("consultar", new Registro());

        assertEquals(200, response.getStatus());
        Registro registro = (Registro) response.getBody().getStrucuteredResponse();
        assertEquals("2112345678", registro.numero);
        // The page's token arrives with = encoded as %3D, so it is decoded before comparing.
        assertEquals("tk-numero=2112345678", registro.token.replace("%3D", "="));
        assertEquals("IMPEXP", registro.role);
        File[] html = dir.toFile().listFiles((d, name) -> name.endsWith(".html"));
        assertTrue(html.length >= 1, "respostas gravadas na pasta do filho");
    }

    @Test
    void uriTemplatePutBodyAndListParams() throws Exception {
        crawler.setParam("ID", "77");
        // The id is placed in the URI path and no query is sent, hence "77 null".
        assertEquals("77 null", crawler.run("item").getBody().getResponseDocument().getElementById("item").text());

        crawler.setParam("XML", "di 1");
        assertEquals("PUT:di 1", crawler.run("alterar").getBody().getResponseDocument().getElementById("eco").text().trim());

        crawler.setListParam("xml", Arrays.asList("a", "b"));
        // A list parameter repeats its key once per value.
        assertEquals("POST:xml=a&xml=b", crawler.run("lote").getBody().getResponseDocument().getElementById("eco").text());
    }

    @Test
    void checkErrorRuleFailsTheRunWithTheSiteMessage() {
        // The page has the erro element and a mensagem span, so the run fails with the span's
        // text; the spaces in motivo were form-encoded as +.
        TrSwCrawlerSystemException e = assertThrows(TrSwCrawlerSystemException.class, () -> crawler.run("excluir"));
        assertTrue(String.valueOf(e.getMessage()).contains("DI motivo=erro+de+digitacao nao pode ser excluida"), e.getMessage());
    }

    @Test
    void aReplyCutShortFailsTheRunInsteadOfGivingNoContent() {
        // The truncated reply must raise an error rather than come back as an empty body.
        TrSwCrawlerSystemException e = assertThrows(TrSwCrawlerSystemException.class, () -> crawler.run("cortada", new Registro()));
        assertTrue(String.valueOf(e.getMessage()).contains("IO error while reading response"), e.getMessage());
    }

    @Test
    void fileUploadMapsTheXmlReplyAndDownloadSavesInTheChildFolder() throws Exception {
        Files.write(dir.resolve("di.xml"), "<di>123</di>".getBytes(StandardCharsets.UTF_8));
        crawler.setParam("ARQUIVO", "di.xml");
        List<TrSwCommonsWebResponseStructured> types = new ArrayList<TrSwCommonsWebResponseStructured>();
        types.add(new Registro());
        types.add(new Recibo());
        // Given two candidate types, the XML reply is mapped into Recibo.
        Recibo recibo = (Recibo) crawler.run("enviar", (ArrayList<TrSwCommonsWebResponseStructured>) types).getBody().getStrucuteredResponse();
        assertEquals("di.xml", recibo.arquivo);
        assertEquals("DI", recibo.tipo);
        assertEquals("<di>123</di>", recibo.conteudo);

        crawler.run("baixar");
        // The name is the DI_ prefix from URL_INI plus the Content-Disposition file name, saved in
        // the child's folder.
        File pdf = dir.resolve("DI_extrato.pdf").toFile();
        assertTrue(pdf.exists());
        // The request body echoed after "%PDF " starts with "--".
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF --"));
    }
}

/*
 * Exercises the web action base class against a local HTTP server on a free loopback port. One
 * test chains a GET, a URL-encoded POST and a binary download inside a single action and checks
 * the statuses, the parsed pages and the saved bytes. The other checks that a 404 surfaces as a
 * WebNavigationException wrapping an UnexpectedHttpStatusException. Each test gets a fresh server
 * and a default client reset to new options, and the server is stopped after it.
 */
package com.dortevan.suitegtm.commons.webnavigation.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.UnexpectedHttpStatusException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractWebActionTest {

    /**
     * Body served by /extrato.pdf and compared byte for byte with the file the action saves; it
     * mixes printable and non-printable bytes, so the download has to keep raw bytes rather than
     * text.
     */
    static final byte[] PDF = {'%', 'P', 'D', 'F', 1, 2, 3, (byte) 0xff};

    /**
     * Minimal concrete context to parametrize the actions with; no doAction body here reads it.
     */
    static class Context extends AbstractWebNavigationContext {
    }

    HttpServer server;
    String base;

    @TempDir
    Path dir;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, so repeated runs do not clash; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Always answers 200 with a fixed page whose title the first test reads back.
        server.createContext("/pagina", ex -> reply(ex, 200, "text/html", "<html><head><title>Inicio</title></head><body>ok</body></html>"));
        // Echoes the request method and the raw body inside #eco, so the test sees both how the
        // form was sent and how its fields were encoded.
        server.createContext("/form", ex -> {
            String body = read(ex.getRequestBody());
            reply(ex, 200, "text/html", "<html><body><p id=\"eco\">" + ex.getRequestMethod() + " " + body + "</p></body></html>");
        });
        // Written by hand instead of through reply, because reply takes a String body and appends
        // a charset to the content type.
        server.createContext("/extrato.pdf", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/pdf");
            ex.sendResponseHeaders(200, PDF.length);
            ex.getResponseBody().write(PDF);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Resets the default client before each test so options left by another test, such as a
        // proxy, do not carry over.
        WebClient.configureInstance(WebClient.DEFAULT_INSTANCE_ALIAS, new WebClientOptions());
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Reads to the end of the stream and decodes as UTF-8 only after all bytes are collected, so a
     * multi-byte character split across two reads stays whole.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The length given to sendResponseHeaders is the byte count, not the character count, so
     * accented text in UTF-8 is not cut short.
     */
    static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Test
    void getPostAndDownloadThroughTheWebClient() throws Exception {
        File pdf = dir.resolve("extrato.pdf").toFile();
        String[] seen = new String[3];
        int[] status = new int[2];

        // Results leave doAction through the arrays because the anonymous class can only capture
        // effectively final locals.
        AbstractWebAction<Context> action = new AbstractWebAction<Context>() {
            @Override
            protected int doAction(Context context) throws WebNavigationException {
                // get and post return the HTTP status; getResponseDocument then parses the page of
                // the request just made, here the /pagina title.
                status[0] = get(base + "/pagina");
                seen[0] = getResponseDocument().title();
                // The form is URL-encoded in UTF-8, so /form echoes the single pair
                // nrDeclaracao=2112345678 after the method.
                status[1] = post(base + "/form", new UrlEncodedFormEntity(
                        Arrays.asList(new BasicNameValuePair("nrDeclaracao", "2112345678")), StandardCharsets.UTF_8));
                seen[1] = getResponseDocument().getElementById("eco").text();
                get(base + "/extrato.pdf");
                // The boolean result of the download is kept as text so all three observations fit
                // one String array.
                seen[2] = String.valueOf(downloadResponseContentToFile(pdf));
                return ACTION_SUCCESS;
            }
        };
        // callAction must hand back what doAction returned, here ACTION_SUCCESS.
        assertEquals(AbstractWebAction.ACTION_SUCCESS, action.callAction(new Context()));

        assertEquals(200, status[0]);
        assertEquals(200, status[1]);
        assertEquals("Inicio", seen[0]);
        assertEquals("POST nrDeclaracao=2112345678", seen[1]);
        assertEquals("true", seen[2]);
        assertArrayEquals(PDF, Files.readAllBytes(pdf.toPath()));
    }

    @Test
    void unexpectedStatusFailsTheAction() {
        AbstractWebAction<Context> action = new AbstractWebAction<Context>() {
            @Override
            protected int doAction(Context context) throws WebNavigationException {
                // No context on the server matches this path, so HttpServer answers 404; the test
                // expects get to throw rather than return 404, and callAction to wrap that
                // failure.
                return get(base + "/nao-existe");
            }
        };
        WebNavigationException e = assertThrows(WebNavigationException.class, () -> action.callAction(new Context()));
        UnexpectedHttpStatusException cause = assertInstanceOf(UnexpectedHttpStatusException.class, e.getCause());
        // The cause message must name the status; it is also passed as the assertion message so a
        // failure shows it.
        assertTrue(cause.getMessage().contains("404"), cause.getMessage());
    }
}

package com.dortevan.suitegtm.commons.webnavigation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.client.options.ProxyOptions;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.junit.jupiter.api.Test;

class WebClientNtlmProxyTest {

    static class Context extends AbstractWebNavigationContext {
    }

    @Test
    void ntlmProxyIsAnsweredWithTheDomainAndUserOfTheIni() throws Exception {
        // Every type 3 message the proxy accepts; exactly one is expected, so a repeated handshake
        // fails the test.
        List<Type3Message> authenticated = new ArrayList<Type3Message>();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches any request path, which covers the absolute target URL the
        // client sends to a proxy.
        proxy.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
            byte[] body = new byte[0];
            // Every reply is 407 unless a type 3 message arrives.
            int status = 407;
            if (auth == null) {
                // First round: no credentials yet, so the proxy only names the NTLM scheme.
                ex.getResponseHeaders().add("Proxy-Authenticate", "NTLM");
            } else {
                byte[] message = Base64.decode(auth.substring("NTLM ".length()));
                // Offset 8 holds the NTLM message type; type 1 gets a challenge and anything else
                // is read as the type 3 answer.
                if (message[8] == 1) {
                    // The challenge is built from the client's type 1 message with a fixed server
                    // nonce and target domain.
                    Type2Message challenge = new Type2Message(new Type1Message(message), new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "EMPRESA");
                    ex.getResponseHeaders().add("Proxy-Authenticate", "NTLM " + Base64.encode(challenge.toByteArray()));
                } else {
                    authenticated.add(new Type3Message(message));
                    status = 200;
                    body = ("pagina " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
                }
            }
            // With no body, -1 tells HttpServer to send no content, whereas 0 would mean chunked
            // encoding.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        proxy.start();
        try {
            ProxyOptions proxyOptions = new ProxyOptions();
            proxyOptions.setEnabled(true);
            proxyOptions.setType("NTLM");
            proxyOptions.setHost("127.0.0.1");
            proxyOptions.setPort(proxy.getAddress().getPort());
            // Domain and user are given together, split at the backslash; the test expects them to
            // reach the type 3 message as separate fields.
            proxyOptions.setUser("EMPRESA\\joao");
            proxyOptions.setPass("segredo");
            WebClientOptions options = new WebClientOptions();
            options.setProxyOptions(proxyOptions);
            WebClient.configureInstance(options);

            String[] content = new String[1];
            new AbstractWebAction<Context>() {
                @Override
                protected int doAction(Context context) throws WebNavigationException {
                    // The host need not resolve: the request goes to the proxy, which answers for
                    // any URI.
                    int status = get("http://siscomex.exemplo/consulta");
                    content[0] = getResponseContent();
                    return status;
                }
            }.callAction(new Context());

            assertEquals("pagina http://siscomex.exemplo/consulta", content[0]);
            // A single recorded answer means the client did not restart the handshake.
            assertEquals(1, authenticated.size());
            assertEquals("joao", authenticated.get(0).getUser());
            assertEquals("EMPRESA", authenticated.get(0).getDomain());
        } finally {
            proxy.stop(0);
        }
    }
}

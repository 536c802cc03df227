/*
 * Tests the LI cancellation calls of TrSwSiscomexImpService over HTTPS against a local server that
 * is started once for the class. Setup fixes the date property, configures the shared WebClient
 * with a certificate, and writes an ini file that points the service at the server. Each test
 * first registers a fresh LI through registrar, using its own identification so the lookup finds
 * only that LI. It then checks both the service's parsed response and the LI's state, read
 * directly from SiscomexImportSite.SITE.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseCancelLI;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseCancelLIItem;
import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.dortevan.suitegtm.stubs.siscomex.LiPages;
import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LI cancellation calls of the import service against the stand-in, on LIs registered there first. */
class TrSwSiscomexImpServiceLiTest {

    /**
     * Empty concrete subclass, needed because AbstractWebAction takes a context type and
     * callAction takes a context instance.
     */
    static class Context extends AbstractWebNavigationContext {
    }

    /**
     * Shared by every test and stopped once in stop.
     */
    static HttpsServer server;
    /**
     * Path of the ini file written in start; each test builds its service from it.
     */
    static String ini;

    /** Registers an LI on the stand-in as the new LI form does (save, then register), returns it. */
    static LiPages.Licenca registrar(String identificacao) throws WebNavigationException {
        // The port is read back from the running server because start is given 0.
        String base = "https://127.0.0.1:" + server.getAddress().getPort() + "/li_web-7/";
        new AbstractWebAction<Context>() {
            @Override
            protected int doAction(Context context) throws WebNavigationException {
                // Any status is accepted, so registration is judged by the site lookup after the
                // action rather than by these replies.
                setAcceptAllHttpStatus(true);
                List<NameValuePair> form = new ArrayList<NameValuePair>();
                // Flat list of name/value pairs: even indexes are names and odd ones their values,
                // such as campos[0] "numeroIdentUsuario" with campos[1] identificacao. An odd
                // length would make the loop read past the end.
                String[] campos = {"numeroIdentUsuario", identificacao, "numeroIdentImportador", "12345678000195", "cdPaisProcMerc", "249",
                    "cdUrfDespacho", "0817600", "cdUrfEntrada", "0817600", "nomeFornecEstr", "GLOBAL TECH INC", "cdPaisAquisMerc", "249",
                    "cdSubItemNCM", "8471.30.12", "cdMoedaNegociada", "220", "cdIncontermsVenda", "FOB", "cdRegimeTrib", "1",
                    "tipoCoberturaCambial", "1", "listaProcAnuentes", "{\"data\":[{\"sgOrgProcAnuente\":\"ANVISA\",\"numeroProcAnuente\":\"1\"}]}",
                    "listaMercadorias", "{\"data\":[{\"txDescDetalhadoMerc\":\"NOTEBOOK\",\"quantidadeMercUnComerc\":\"1\",\"valorUnidCondVenda\":\"1\"}]}"};
                for (int i = 0; i < campos.length; i += 2) {
                    form.add(new BasicNameValuePair(campos[i], campos[i + 1]));
                }
                post(base + "liweb_salvar_li_ajax.do", new UrlEncodedFormEntity(form, StandardCharsets.ISO_8859_1));
                // Pulls the digits of idLI out of the save reply, so {"idLI":"42"} gives "42"; if
                // the pattern does not match, replaceAll returns the whole reply unchanged, and
                // that is what gets sent as the selected item.
                String idLI = getResponseContent().replaceAll(".*\"idLI\":\"(\\d+)\".*", "$1");
                List<NameValuePair> selecionada = new ArrayList<NameValuePair>();
                selecionada.add(new BasicNameValuePair("itensSelecionados", idLI));
                // The status of this second post is the action's result; the save post's status is
                // not returned.
                return post(base + "liweb_registrar_li_selecionada.do", new UrlEncodedFormEntity(selecionada, StandardCharsets.ISO_8859_1), true);
            }
        }.callAction(new Context());
        // Only an entry with this identification that also has a number counts; an entry without a
        // number falls through to the error below.
        for (LiPages.Licenca licenca : SiscomexImportSite.SITE.li().licencas()) {
            if (licenca.identificacao().equals(identificacao) && licenca.numero() != null) {
                return licenca;
            }
        }
        // Thrown as an AssertionError so the calling test fails with this message.
        throw new AssertionError("LI " + identificacao + " not registered");
    }

    @BeforeAll
    static void start(@TempDir Path workspace) throws Exception {
        // Set before the server is started, with the same value the other test class uses.
        System.setProperty("suitegtm.stubs.hoje", "05/01/2025");
        server = GovernmentSitesServer.start(0);
        WebClientOptions options = new WebClientOptions();
        // These options apply to the actions in registrar; the service is built from the ini file
        // written below.
        options.setLoadClientCertificatesFromOS(true);
        options.setAcceptAnyServerCertificate(true);
        options.setCertificateSelected(true);
        options.setCertificate("12345678000195");
        WebClient.configureInstance(options);
        Path file = workspace.resolve("li.ini");
        // The certificado documento matches the certificate set on the options above.
        Files.write(file, ("[config]\nurl=https://127.0.0.1:" + server.getAddress().getPort() + "/\n\n[WebClientOptions]\n"
                + "acceptAnyServerCertificate=true\n\n[certificado]\ndocumento=12345678000195\n").getBytes(StandardCharsets.UTF_8));
        ini = file.toString();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void cancelLICancelsACancellableLiAndThenReportsItAsNotCancellable() throws Exception {
        LiPages.Licenca licenca = registrar("SERVICO-1");
        TrSwSiscomexImpService service = new TrSwSiscomexImpService(ini);

        // The cast throws ClassCastException if the structured response is of another type.
        TrSwSiscomexImpResponseCancelLI resposta = (TrSwSiscomexImpResponseCancelLI) service.cancelLI(licenca.numero()).getBody().getStrucuteredResponse();

        // licenca is the object held in the site's list, so its situacao shows the cancellation
        // made over HTTP.
        assertEquals(LiPages.CANCELADA, licenca.situacao());
        assertNull(resposta.getNaoPassivel());
        TrSwSiscomexImpResponseCancelLIItem cancelada = resposta.getCanceladas().get(0);
        assertEquals(licenca.numero(), cancelada.getNumberLi());
        assertEquals("18", cancelada.getStatusLi());

        // A second cancel of the same LI moves it from canceladas to naoPassivel, with the status
        // unchanged.
        resposta = (TrSwSiscomexImpResponseCancelLI) service.cancelLI(licenca.numero()).getBody().getStrucuteredResponse();

        assertNull(resposta.getCanceladas());
        TrSwSiscomexImpResponseCancelLIItem naoPassivel = resposta.getNaoPassivel().get(0);
        assertEquals(licenca.numero(), naoPassivel.getNumberLi());
        assertEquals("LI já cancelada.", naoPassivel.getMensagem());
        assertEquals("18", naoPassivel.getStatusLi());
    }

    @Test
    void doCancelLICancelsTheLiAndAnswersTheSitesResult() throws Exception {
        LiPages.Licenca licenca = registrar("SERVICO-2");

        TrSwCommonsWebResponse resposta = new TrSwSiscomexImpService(ini).doCancelLI(licenca.numero());

        assertEquals(200, resposta.getStatus());
        assertEquals(LiPages.CANCELADA, licenca.situacao());
        // get(1) takes the second row of the result table; the first row is skipped.
        String linha = resposta.getBody().getResponseDocument().select("#tblresultadoCancelamentoLI tr").get(1).text();
        // substring(2, 9) keeps the seven characters after the first two, so a number "2512345670"
        // gives "1234567"; the row itself is passed as the failure message.
        assertTrue(linha.contains(licenca.numero().substring(2, 9)) && linha.endsWith("LI cancelada com sucesso."), linha);
    }
}

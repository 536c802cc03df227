/*
 * Tests the DI diagnostic, DI XML, DI batch and DSI queries of TrSwSiscomexImpService against a
 * local server. Setup in start transmits three DI files through the site and asks for the
 * diagnostic of the second and third. It also sends one DSI XML, then writes an ini file and
 * builds the single service that all tests share. Only the last test carries @Order; under
 * OrderAnnotation, tests without it get JUnit's default order, which sorts below
 * Integer.MAX_VALUE. That keeps the test that stops the server after the others, which need it
 * running.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.core.TrSwSiscomexImpContentError;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseDIDiagnostic;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseDesembaraco;
import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.dortevan.suitegtm.stubs.siscomex.DiPages;
import com.dortevan.suitegtm.stubs.siscomex.DsiPages;
import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The public calls of TrSwSiscomexImpService that no robot job makes, against the Siscomex Web import stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrSwSiscomexImpServiceTest {

    /**
     * Used as the client certificate, as the importer number in the DI and DSI files, and as the
     * ini documento.
     */
    static final String ACME = "12345678000195";

    /**
     * Static, so one directory serves the whole class and is available to start.
     */
    @TempDir
    static Path dir;
    static HttpsServer server;
    static String base;
    static TrSwSiscomexImpService service;
    /** Three DI files sent: the first still to be diagnosed, the others registered. */
    static List<DiPages.Transmissao> transmissoes;
    /**
     * The first DSI in the site's list, the one sent in start.
     */
    static DsiPages.Dsi dsi;

    static class Context extends AbstractWebNavigationContext {
    }

    /** Posts to the stand-in with the ACME certificate, as the robot's jobs do. */
    static void post(String page, HttpEntity entity) throws WebNavigationException {
        new AbstractWebAction<Context>() {
            @Override
            protected int doAction(Context context) throws WebNavigationException {
                return post(base + page, entity);
            }
        }.callAction(new Context());
    }

    /**
     * Builds a multipart body with one text/plain part named "arquivo" under the given file name.
     */
    static HttpEntity arquivo(String name, String content) {
        return MultipartEntityBuilder.create().addBinaryBody("arquivo", content.getBytes(StandardCharsets.UTF_8),
                ContentType.create("text/plain"), name).build();
    }

    @BeforeAll
    static void start() throws Exception {
        // Same date that getDSIGivesTheDispatchSituationOfTheDsi expects in situacaoData.
        System.setProperty("suitegtm.stubs.hoje", "05/01/2025");
        server = GovernmentSitesServer.start(0);
        base = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        WebClientOptions options = new WebClientOptions();
        options.setLoadClientCertificatesFromOS(true);
        options.setAcceptAnyServerCertificate(true);
        options.setCertificateSelected(true);
        options.setCertificate(ACME);
        WebClient.configureInstance(options);
        // One DI file per NCM code, giving three transmissions that differ only in their addition.
        for (String ncm : new String[] {"84713012", "85171231", "90183119"}) {
            post("importacaoweb-7/TransmitirDeclaracao.do", arquivo("di.txt", "importadorNumero=" + ACME
                    + "\nurfDespachoCodigo=0817600\ncargaDataChegada=20250102\nadicao=001;" + ncm + "\n"));
        }
        transmissoes = SiscomexImportSite.SITE.di().transmissoes();
        // subList(1, 3) covers indexes 1 and 2; index 0 is left undiagnosed for
        // getDIDiagnosticShowsTheTransmissionInProcessingThenItsResult.
        for (DiPages.Transmissao transmissao : transmissoes.subList(1, 3)) {
            post("importacaoweb-7/ConsultarDiagnostico.do", EntityBuilder.create().setText("nrTransmissao=" + transmissao.numero())
                    .setContentType(ContentType.APPLICATION_FORM_URLENCODED).build());
        }
        // Its URF 0817700 differs from the DI files' 0817600 and is the value getDSI is expected
        // to report.
        post("dsi-web/EnviaArquivoEstruturaPropria.do", arquivo("dsi.xml", "<ListaDeclaracoes><declaracaoSimplificada><importadorNumero>"
                + ACME + "</importadorNumero><urfDespachoCodigo>0817700</urfDespachoCodigo><adicao><numeroAdicao>001</numeroAdicao>"
                + "<dadosMercadoriaCodigoNcm>84713012</dadosMercadoriaCodigoNcm></adicao></declaracaoSimplificada></ListaDeclaracoes>"));
        dsi = SiscomexImportSite.SITE.dsi().dsis().get(0);

        // Keys are written as "key = value" with spaces, and loadClientCertificatesFromOS is set
        // here as well.
        Path ini = Files.write(dir.resolve("servico.ini"), ("[config]\nurl = " + base + "\n[WebClientOptions]\n"
                + "loadClientCertificatesFromOS = true\nacceptAnyServerCertificate = true\n[certificado]\ndocumento = " + ACME + "\n")
                .getBytes(StandardCharsets.UTF_8));
        service = new TrSwSiscomexImpService(ini.toString());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Gives the DI number of the declaration, not the transmission number used for diagnostics.
     */
    static String numero(DiPages.Transmissao transmissao) {
        return transmissao.declaracao().numero();
    }

    @Test
    void getDIDiagnosticShowsTheTransmissionInProcessingThenItsResult() throws Exception {
        // A transmission number; the first query reports it still processing and the second
        // reports it registered, so this test changes the state of transmission 0.
        String numero = transmissoes.get(0).numero();
        TrSwSiscomexImpResponseDIDiagnostic primeiro = (TrSwSiscomexImpResponseDIDiagnostic) service.getDIDiagnostic(numero)
                .getBody().getStrucuteredResponse();
        TrSwSiscomexImpResponseDIDiagnostic segundo = (TrSwSiscomexImpResponseDIDiagnostic) service.getDIDiagnostic(numero)
                .getBody().getStrucuteredResponse();

        assertEquals("Protocolo Em Processamento", primeiro.getStatus());
        assertEquals("Declaração Registrada", segundo.getStatus());
    }

    @Test
    void getDIGivesTheXmlOfTheDi() throws Exception {
        String xml = service.getDI(numero(transmissoes.get(1))).getBody().getResponseString();

        assertTrue(xml.contains("<numeroDI>" + numero(transmissoes.get(1)) + "</numeroDI>"), xml);
        // Shows that only the requested DI is returned, not the other registered one.
        assertFalse(xml.contains("<numeroDI>" + numero(transmissoes.get(2)) + "</numeroDI>"), xml);
    }

    @Test
    void getDIsLoteGivesTheXmlOfTheDisListed() throws Exception {
        String primeira = numero(transmissoes.get(1));
        String segunda = numero(transmissoes.get(2));

        // The first number is given formatted and the second as plain digits; for example
        // "2500000011" becomes "25/0000001-1@00" from substring(0, 2), substring(2, 9), charAt(9)
        // and the "@00" suffix.
        String xml = service.getDIsLote(Arrays.asList(primeira.substring(0, 2) + "/" + primeira.substring(2, 9) + "-" + primeira.charAt(9) + "@00", segunda))
                .getBody().getResponseString();

        assertTrue(xml.contains("<numeroDI>" + primeira + "</numeroDI>") && xml.contains("<numeroDI>" + segunda + "</numeroDI>"), xml);
    }

    @Test
    void getDSIGivesTheDispatchSituationOfTheDsi() throws Exception {
        TrSwSiscomexImpResponseDesembaraco desembaraco = (TrSwSiscomexImpResponseDesembaraco) service.getDSI(dsi.numero())
                .getBody().getStrucuteredResponse();

        assertEquals("DESEMBARAÇADA", desembaraco.getDescricaoSituacao());
        assertEquals("06", desembaraco.getStatusSituacao());
        assertEquals("05/01/2025", desembaraco.getSituacaoData());
        assertEquals("0817700", desembaraco.getUrf());
    }

    /** Last: it stops the stand-in. */
    @Test
    @Order(Integer.MAX_VALUE)
    void aCallTheSiteNoLongerAnswersFailsWithTheServiceMessageAndCode() throws Exception {
        // Succeeds while the server is up, so the failure below comes from stopping the server and
        // not from the input.
        service.getDI(numero(transmissoes.get(1)));
        // Any test that ran after this line would find the server gone.
        server.stop(0);

        // The same DI number that just worked now fails with code TR0003 and the short message.
        TrSwSiscomexImpContentError e = assertThrows(TrSwSiscomexImpContentError.class, () -> service.getDI(numero(transmissoes.get(1))));
        assertEquals("TR0003", e.getCodigoErro());
        assertEquals("Erro ao chamar crawler para consultar DI!", e.getMensagemReduzida());
    }
}

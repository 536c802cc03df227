/*
 * Calls TrSwPortalUnicoService operations against GovernmentSitesServer, an HTTPS server started
 * once for the class on a free port. What the site recorded is read back through
 * PortalUnicoSite.INSTANCE. Two services share one ini: depositario sends the cargo messages and
 * exportador, with the IMPEXP profile, makes the LPCO calls. Cargo tests compare the service's
 * parsed reply with the last cargo the site kept. Error tests expect a TrSwPortalUnicoContentError
 * carrying the site's message and code.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.core.TrSwPortalUnicoContentError;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseEnvio;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoCampo;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoConsultaModeloLista;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoModelo;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoModeloNCM;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseLpcoPedido;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.util.TrSwPortalUnicoPerfilEnum;
import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.dortevan.suitegtm.stubs.portalunico.PortalUnicoSite;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public calls of TrSwPortalUnicoService that no robot job makes, against the Portal Unico stand-in. */
class TrSwPortalUnicoServiceTest {

    /**
     * Shared singleton that holds what the site received; its state carries over from one test to
     * the next.
     */
    static final PortalUnicoSite SITE = PortalUnicoSite.INSTANCE;

    @TempDir
    static Path dir;
    static HttpsServer server;
    /** CCT calls: the service's default profile (DEPOSIT). */
    static TrSwPortalUnicoService depositario;
    static TrSwPortalUnicoService exportador;

    @BeforeAll
    static void start() throws Exception {
        server = GovernmentSitesServer.start(0);
        // The url carries the port the server actually bound, and [certificado] gives the document
        // number the service reads.
        Path ini = Files.write(dir.resolve("servico.ini"), ("[config]\nurl = https://127.0.0.1:" + server.getAddress().getPort()
                + "/\n[WebClientOptions]\nloadClientCertificatesFromOS = true\nacceptAnyServerCertificate = true\n"
                + "[certificado]\ndocumento = 12345678000195\n").getBytes(StandardCharsets.UTF_8));
        depositario = new TrSwPortalUnicoService(ini.toString());
        // Same ini with the IMPEXP profile; every LPCO test here goes through this service.
        exportador = new TrSwPortalUnicoService(ini.toString(), TrSwPortalUnicoPerfilEnum.IMPEXP);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** The operation the site answered is the cargo message it kept last, for this operation and XML. */
    static void assertReceived(TrSwCommonsWebResponse response, String operacao, String xml, String codigo) {
        // The structured body must be a TrSwPortaUnicoResponseEnvio, or the cast fails.
        TrSwPortaUnicoResponseEnvio envio = (TrSwPortaUnicoResponseEnvio) response.getBody().getStrucuteredResponse();
        List<PortalUnicoSite.Carga> cargas = SITE.cargas();
        // Takes the last recorded cargo, so the check depends on no other cargo call happening
        // between the service call and this point.
        PortalUnicoSite.Carga carga = cargas.get(cargas.size() - 1);
        assertEquals(operacao, carga.operacao);
        assertEquals(xml, carga.xml);
        // The protocol the site assigned must come back as the operation id, and the first message
        // code must equal the expected one.
        assertEquals(carga.protocolo, envio.getOperacao().getId());
        assertEquals(codigo, envio.getOperacao().getMensagens().getMensagem().get(0).getCodigo());
    }

    @Test
    void recepcionarPorNFE() throws Exception {
        String xml = "<recepcoesNFE><recepcaoNFE><chaveAcesso>35201212345678000195550010000012341000012345</chaveAcesso></recepcaoNFE></recepcoesNFE>";
        // recepcionarPorNFE is recorded as recepcao-nfe, and a first reception answers
        // CCTR-IN0001.
        assertReceived(depositario.recepcionarPorNFE(xml), "recepcao-nfe", xml, "CCTR-IN0001");
    }

    @Test
    void entregaDueRucOfAMalformedXmlFailsWithTheSiteMessage() {
        // The entrega element is never closed, so the site rejects the XML and the service raises
        // its reply as TrSwPortalUnicoContentError.
        TrSwPortalUnicoContentError e = assertThrows(TrSwPortalUnicoContentError.class,
                () -> depositario.entregaDueRuc("<entregasDocumentoCarga><entrega></entregasDocumentoCarga>"));
        assertTrue(e.getMessage().startsWith("XML mal formado"), e.getMessage());
        assertEquals("CCTR-ER0001", e.getCodigoErro());
    }

    @Test
    void recepcaoCargaDue() throws Exception {
        String xml = "<recepcoesDocumentoCarga><recepcao><numeroDUE>BR0000000001</numeroDUE></recepcao></recepcoesDocumentoCarga>";
        assertReceived(depositario.recepcaoCargaDue(xml), "recepcao-due-ruc", xml, "CCTR-IN0001");
    }

    @Test
    void recepcaoCargaTransitoTwiceIsAcceptedUnderTheFirstProtocol() throws Exception {
        String xml = "<recepcoesTransito><recepcao><numeroDTA>2012345678</numeroDTA></recepcao></recepcoesTransito>";
        depositario.recepcaoCargaTransito(xml);
        // The first call's result is not checked; the repeat must answer CCTR-IN0002 and still
        // match the last recorded cargo.
        assertReceived(depositario.recepcaoCargaTransito(xml), "recepcao-transito", xml, "CCTR-IN0002");
    }

    @Test
    void entregaCargaTransito() throws Exception {
        String xml = "<entregasTransito><entrega><numeroDTA>2012345678</numeroDTA></entrega></entregasTransito>";
        assertReceived(depositario.entregaCargaTransito(xml), "entrega-transito", xml, "CCTR-IN0001");
    }

    @Test
    void lpcoDetalharModeloGivesItsFieldsAndTheOrgaoAsked() throws Exception {
        TrSwPortaUnicoResponseLpcoModelo modelo = (TrSwPortaUnicoResponseLpcoModelo) exportador.lpcoDetalharModelo("E00001", "MAPA")
                .getBody().getStrucuteredResponse();
        List<String> campos = new ArrayList<String>();
        for (TrSwPortaUnicoResponseLpcoCampo campo : modelo.getCampos()) {
            campos.add(campo.getCodigo());
        }
        // Field codes must arrive in the site's order.
        assertEquals("[PAIS_DESTINO, NOME_CIENTIFICO, QUANTIDADE]", campos.toString());
        // The model reports the orgao that was asked for.
        assertEquals("MAPA", modelo.getOrgao());
    }

    @Test
    void lpcoDetalharModeloNCMOfAnNcmTheModelDoesNotTreatFails() throws Exception {
        TrSwPortaUnicoResponseLpcoModeloNCM ncm = (TrSwPortaUnicoResponseLpcoModeloNCM) exportador.lpcoDetalharModeloNCM("E00001", "09011110")
                .getBody().getStrucuteredResponse();
        assertEquals("E00001", ncm.getModelo());
        // For an NCM the model treats, the first field is TRATAMENTO.
        assertEquals("TRATAMENTO", ncm.getCampos().get(0).getCodigo());

        TrSwPortalUnicoContentError e = assertThrows(TrSwPortalUnicoContentError.class,
                () -> exportador.lpcoDetalharModeloNCM("E00001", "30049099"));
        // The message joins the site's text with the model and the NCM, separated by " - ".
        assertEquals("NCM 30049099 n\u00e3o tratada pelo modelo E00001 - MODELO E00001 - NCM - 30049099", e.getMessage());
    }

    @Test
    void lpcoConsultaModelosListsTheModelsOfTheOrgao() throws Exception {
        TrSwPortaUnicoResponseLpcoConsultaModeloLista modelos = (TrSwPortaUnicoResponseLpcoConsultaModeloLista) exportador
                .lpcoConsultaModelos("ANVISA").getBody().getStrucuteredResponse();
        // Exactly one model, E00002, is listed for the orgao asked.
        assertEquals(1, modelos.getLista().size());
        assertEquals("E00002", modelos.getLista().get(0).getCodigo());
    }

    @Test
    void lpcoConsultaAnswersTheKeptPedido() throws Exception {
        String pedido = "{\"codigoModelo\":\"E00002\",\"camposFormulario\":[{\"codigo\":\"FABRICANTE\",\"valor\":\"ACME\"}]}";
        // Registers a pedido first so there is a number to look up.
        String numero = ((TrSwPortaUnicoResponseLpcoPedido) exportador.lpcoRegistraPedido(pedido).getBody().getStrucuteredResponse()).getNumero();

        String consulta = exportador.lpcoConsulta(numero).getBody().getResponseString();
        // Compares the raw JSON text: it must start with the number and situacao Em exigência, and
        // end with the pedido exactly as the site kept it.
        assertTrue(consulta.startsWith("{\"numero\":\"" + numero + "\",\"situacao\":\"Em exig\u00eancia\""), consulta);
        assertTrue(consulta.endsWith("\"pedido\":" + SITE.lpco(numero).json + "}"), consulta);
    }

    @Test
    void lpcoConsultarPedidoWithoutANumberIsRefusedBeforeAnyQuery() {
        TrSwPortalUnicoContentError e = assertThrows(TrSwPortalUnicoContentError.class, () -> exportador.lpcoConsultarPedido(""));
        // Only part of the message is matched; an empty number must fail with
        // TrSwPortalUnicoContentError.
        assertTrue(e.getMessage().contains("foi encontrado o n"), e.getMessage());
    }
}

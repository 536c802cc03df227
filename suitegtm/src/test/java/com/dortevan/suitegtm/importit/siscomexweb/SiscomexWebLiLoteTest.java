/*
 * Sends one XML batch of two requests in setup, one expected to register and one to be refused.
 * The tests then check the batch result written into the return, and a batch consultation started
 * from child inis. The server, the setup's return and the site's recorded batch are static and
 * shared by both tests, and the consultation test reuses the batch number the site assigned.
 * Results are compared with the site's own records in SiscomexImportSite.SITE rather than with
 * fixed numbers.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.ini;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.li;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.xml;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.child;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.Retorno;
import com.dortevan.suitegtm.stubs.siscomex.LiPages;
import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LI send by XML batch file and the batch consultation (ConsultLicenseImportPartAction), from the
 * program's main against the stand-in. The stand-in answers "lote não processado" at the first
 * consultation of a batch: chained from the send, the consultation waits in the queue (30 s) and
 * consults again; started from the child ini, it writes what the site answered and ends.
 */
class SiscomexWebLiLoteTest {

    static HttpsServer server;
    static Retorno envio;
    /**
     * Read right after the send, assuming it is the first batch the site holds.
     */
    static LiPages.Lote lote;

    @TempDir
    Path root;

    @BeforeAll
    static void sendABatchOfTwoLis(@TempDir Path envioRoot) throws Exception {
        server = SiscomexWebRun.startSite();
        // One child sends both requests in lote.xml with MODO_ENVIO=XML; LI-L2 carries an extra
        // name and is expected to be refused.
        envio = SiscomexWebRun.run(server, envioRoot, "LI_LOTE", Collections.singletonMap("LOTE", child(ini(server,
                "[SISCOMEXWEBLI]\nARQUIVO_ENVIO_LI=lote.xml\n\n[REGISTRO]\nMODO_ENVIO=XML\n"), "lote.xml",
                xml(li("LI-L1", "MAPA", "", "02023000"), li("LI-L2", "MAPA", "", "02023000", "CdMercadoriaNcm")))), "-SD");
        lote = SiscomexImportSite.SITE.li().lotes().get(0);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void batchSendWaitsForTheProcessingAndWritesEachLiWithItsSituation() throws Exception {
        // Requests in the batch keep their send order: index 0 is LI-L1 and index 1 is LI-L2.
        LiPages.Licenca registrada = lote.licencas().get(0);
        LiPages.Licenca recusada = lote.licencas().get(1);

        assertEquals(lote.numero(), envio.ini("LOTE").get("REGISTRO", "NUM_LOTE"));
        String xml = envio.text("LOTE", lote.numero() + ".xml");
        assertTrue(xml.contains("<idLote>" + lote.numero() + "</idLote>"), xml);
        assertTrue(xml.contains("<idSolicitacao>LI-L1</idSolicitacao><numeroLI>" + registrada.numero() + "</numeroLI><status>03</status>"), xml);
        // A refused request keeps its identification but gets empty numeroLI and status elements,
        // with the site's first error given as mensagemDiagnostico.
        assertTrue(xml.contains("<idSolicitacao>LI-L2</idSolicitacao><numeroLI/><status/>"), xml);
        assertTrue(xml.contains("<mensagemDiagnostico>" + recusada.erros().get(0) + "</mensagemDiagnostico>"), xml);
        // Besides <batch>.xml, the child also returns a ResultadoLote_<batch>.xml file.
        assertTrue(envio.children.get("LOTE").containsKey("ResultadoLote_" + lote.numero() + ".xml"));
    }

    /**
     * The separate-thread timeout ends the test if the consultation waits in the queue instead of
     * writing what the site answered.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void batchConsultationFromTheIniListsTheAskedLisOrWritesTheSitesMessage() throws Exception {
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        // Asks only for LI-L1 within the real batch, so LI-L2 must not appear in the written file.
        children.put("IDENTIFICACAO", child(ini(server, "[SISCOMEXWEBLI]\nCONSULTA_LOTES={'parts':[{'numPart':'" + lote.numero()
                + "','identifications':[{'idSolicitation':'LI-L1'}]}]}\n\n[DIAGNOSTICO]\n")));
        // An unknown batch number with no identifications; the site's message is written to a file
        // named after that number.
        children.put("DESCONHECIDO", child(ini(server, "[SISCOMEXWEBLI]\nCONSULTA_LOTES={'parts':[{'numPart':'RLI25999999',"
                + "'identifications':[]}]}\n\n[DIAGNOSTICO]\n")));

        Retorno retorno = SiscomexWebRun.run(server, root, "LI_LOTES", children, "-SD");

        String xml = retorno.text("IDENTIFICACAO", lote.numero() + ".xml");
        assertTrue(xml.contains("<numeroLI>" + lote.licencas().get(0).numero() + "</numeroLI><status>03</status>"), xml);
        assertTrue(!xml.contains("LI-L2"), xml);
        xml = retorno.text("DESCONHECIDO", "RLI25999999.xml");
        assertTrue(xml.contains("<idLote>RLI25999999</idLote><mensagem>Nao foi possivel recuperar as informacoes do lote RLI25999999."), xml);
    }
}

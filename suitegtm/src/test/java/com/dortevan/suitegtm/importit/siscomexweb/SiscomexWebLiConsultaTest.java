/*
 * Checks the LI query jobs of the import program against the stub Siscomex site. The @BeforeAll
 * first sends three LIs by form, finds them in the site by identification, and then runs seven
 * query children, consultation, PDF, XML by number, by period and by NCM, batch consultation and
 * cancellation, in one second run. Tests mostly read that single result; the cancellation test
 * adds a second cancellation run. Setup and query outputs go to separate temp directories.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.ini;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.li;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.licenca;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.xml;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ACME;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.child;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.Retorno;
import com.dortevan.suitegtm.stubs.siscomex.LiPages;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ini4j.Wini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LI queries of the import program, from its main against the stand-in, on three LIs sent by
 * form first: consultation, extract PDF, LI XML by number, period and NCM, batch-file consultation
 * and cancellation, run as the children of one request.
 */
class SiscomexWebLiConsultaTest {

    static HttpsServer server;
    /**
     * LI-A, used by the consultation, PDF and batch queries.
     */
    static LiPages.Licenca deferida;
    /**
     * LI-B, whose NCM 02023000 differs from the other two.
     */
    static LiPages.Licenca emExigencia;
    /**
     * LI-C, which the setup's query run cancels.
     */
    static LiPages.Licenca paraCancelar;
    /**
     * Result of the seven-child query run that most tests read.
     */
    static Retorno retorno;

    @TempDir
    Path root;

    @BeforeAll
    static void sendThreeLisAndQueryThem(@TempDir Path envioRoot, @TempDir Path consultaRoot) throws Exception {
        server = SiscomexWebRun.startSite();
        Map<String, Map<String, String>> envio = new LinkedHashMap<String, Map<String, String>>();
        // Each row holds an identification, an agency, a process number and an NCM; LI-B has an
        // empty process number.
        String[][] lis = {{"LI-A", "ANVISA", "25351000001202511", "84713012"}, {"LI-B", "MAPA", "", "02023000"},
            {"LI-C", "ANVISA", "25351000003202511", "84713012"}};
        for (String[] li : lis) {
            envio.put(li[0], child(ini(server, "[SISCOMEXWEBLI]\nARQUIVO_ENVIO_LI=li.xml\n\n[REGISTRO]\nMODO_ENVIO=FORM\n"), "li.xml",
                    xml(li(li[0], li[1], li[2], li[3]))));
        }
        // The send's result is not kept; the LIs are found in the site by identification instead.
        SiscomexWebRun.run(server, envioRoot, "LI_FORM", envio, "-SD");
        deferida = licenca("LI-A");
        emExigencia = licenca("LI-B");
        paraCancelar = licenca("LI-C");

        // Period and importer keys shared by the PERIODO and NCM children.
        String periodo = "DATA_INICIO=01/01/2025\nDATA_FIM=31/01/2025\nNUM_CNPJ=" + ACME + "\n";
        Map<String, Map<String, String>> consultas = new LinkedHashMap<String, Map<String, String>>();
        // This child's ini is written by hand, with null passed instead of ACME, and sets the
        // certificate and url itself.
        consultas.put("CONSULTA", child(SiscomexWebRun.ini(null, "[CERTIFICADO]\nDOCUMENTO=" + ACME + "\n\n[config]\nurl=https://127.0.0.1:"
                + server.getAddress().getPort() + "/\n\n[SISCOMEXWEBLI]\nNUM_LI=" + deferida.numero() + "\n\n[CONSULTA]\n")));
        consultas.put("PDF", child(ini(server, "[SISCOMEXWEBLI]\nNUM_LI=" + deferida.numero() + "\n\n[PDF]\n")));
        consultas.put("XML", child(ini(server, "[SISCOMEXWEBLI]\nNUM_LI=" + emExigencia.numero() + "\n\n[EXTRATO]\n")));
        consultas.put("PERIODO", child(ini(server, "[SISCOMEXWEBLI]\n" + periodo + "\n[EXTRATO]\nTIPO_BUSCA=PERIODO\n")));
        // NCM adds NUM_NCM with LI-B's NCM to the same period.
        consultas.put("NCM", child(ini(server, "[SISCOMEXWEBLI]\n" + periodo + "NUM_NCM=02023000\n\n[EXTRATO]\nTIPO_BUSCA=NCM\n")));
        // The batch file lists LI-A, LI-B and a number the site has no LI for.
        consultas.put("CONSULTA_LOTE", child(ini(server, "[SISCOMEXWEBLI]\nARQUIVO_CONSULTA_LI=consulta.xml\n\n[CONSULTA_LOTE]\n"),
                "consulta.xml", "<consulta-lote-li><numeroLI>" + deferida.numero() + "</numeroLI><numeroLI>" + emExigencia.numero()
                        + "</numeroLI><numeroLI>2599999990</numeroLI></consulta-lote-li>"));
        consultas.put("CANCELAMENTO", child(ini(server, "[SISCOMEXWEBLI]\nNUM_LI=" + paraCancelar.numero() + "\n\n[CANCELAMENTO]\n")));
        // All seven queries run as children of a single request.
        retorno = SiscomexWebRun.run(server, consultaRoot, "LI_CONSULTAS", consultas, "-SD");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** The content of the only file of the child whose name starts with the prefix. */
    static String file(Retorno retorno, String child, String prefix) {
        // Fails when two files share the prefix or none has it, naming the child's files in either
        // case.
        String found = null;
        for (Map.Entry<String, byte[]> file : retorno.children.get(child).entrySet()) {
            if (file.getKey().startsWith(prefix)) {
                assertNull(found, "more than one " + prefix + " in " + retorno.children.get(child).keySet());
                found = new String(file.getValue(), StandardCharsets.UTF_8);
            }
        }
        assertNotNull(found, prefix + " not in " + retorno.children.get(child).keySet());
        return found;
    }

    @Test
    void consultationWritesTheSituationAndTheAnuenciasWithoutTheProgramsLogin() throws Exception {
        Wini ini = retorno.ini("CONSULTA");

        assertEquals(deferida.numero(), ini.get("CONSULTA", "NUM_LI"));
        assertEquals("05", ini.get("CONSULTA", "STATUS"));
        assertEquals("05/01/2025", ini.get("CONSULTA", "DATA_REGISTRO"));
        assertEquals("05/04/2025", ini.get("CONSULTA", "DATA_VALIDADE"));
        assertEquals("ANVISA", ini.get("ANUENCIA_1", "COD_ORGAO"));
        assertEquals("05", ini.get("ANUENCIA_1", "SITUACAO_ANUENCIA"));
        // The text comes from the site's first anuencia for LI-A.
        assertEquals(deferida.anuencias().get(0).texto(), ini.get("ANUENCIA_1", "TEXTO_ANUENCIA"));
    }

    @Test
    void extractPdfIsSavedUnderTheLiNumber() throws Exception {
        String pdf = retorno.text("PDF", deferida.numero() + ".pdf");

        // The PDF shows the number as "LI: 25/", then its characters from index 2 through 8, then
        // a hyphen.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("LI: 25/" + deferida.numero().substring(2, 9) + "-"), pdf);
        assertNull(retorno.ini("PDF").get("PDF", "ERRO"));
    }

    @Test
    void liXmlByNumberHasTheTagsOfTheLiFile() throws Exception {
        String xml = file(retorno, "XML", "consulta_li_");

        assertTrue(xml.contains("<NrOperTratPrev>" + emExigencia.numero() + "</NrOperTratPrev>"), xml);
        assertTrue(xml.contains("<CdSituacOpTrat>03</CdSituacOpTrat>"), xml);
        assertTrue(xml.contains("<CdMercadoriaNcm>02023000</CdMercadoriaNcm>"), xml);
        assertTrue(xml.contains("<VlMercMnegEmb>000000001250000</VlMercMnegEmb>"), xml);
        // CdOrigemLI comes back as an empty self-closing tag.
        assertTrue(xml.contains("<CdOrigemLI/>"), xml);
        // The sent 15-digit VltotLocalEmb comes back unchanged as VlMercMnegEmb, while VlTotLocEmb
        // is a 20-digit value.
        assertTrue(xml.contains("<VlTotLocEmb>00000000125000000000</VlTotLocEmb>"), xml);
        assertTrue(xml.contains("<TxInfoCompl>Pedido LI-B</TxInfoCompl>"), xml);
    }

    @Test
    void liXmlByPeriodListsTheMonthsLisAndByNcmOnlyThoseOfTheNcm() throws Exception {
        String periodo = file(retorno, "PERIODO", "consulta_li_");
        String ncm = file(retorno, "NCM", "consulta_li_");

        for (LiPages.Licenca licenca : new LiPages.Licenca[] {deferida, emExigencia, paraCancelar}) {
            // A period covering the whole month lists all three LIs.
            assertTrue(periodo.contains("<NrOperTratPrev>" + licenca.numero() + "</NrOperTratPrev>"), licenca.numero());
        }
        assertTrue(ncm.contains("<NrOperTratPrev>" + emExigencia.numero() + "</NrOperTratPrev>"), ncm);
        // The NCM query must exclude LI-A, whose NCM differs.
        assertTrue(!ncm.contains("<NrOperTratPrev>" + deferida.numero() + "</NrOperTratPrev>"), ncm);
    }

    @Test
    void batchFileConsultationDownloadsTheSitesAnswer() throws Exception {
        String xml = file(retorno, "CONSULTA_LOTE", "ConsultaLoteLI_");

        // Matching includes the newline and four-space indent between the tags, so a change to the
        // site's formatting breaks these checks.
        assertTrue(xml.contains("<numeroLI>" + deferida.numero() + "</numeroLI>\n    <situacao>DEFERIDA</situacao>"), xml);
        assertTrue(xml.contains("<numeroLI>" + emExigencia.numero() + "</numeroLI>\n    <situacao>EM EXIGENCIA</situacao>"), xml);
        // The unknown number gets a mensagem in place of a situacao.
        assertTrue(xml.contains("<numeroLI>2599999990</numeroLI>\n    <mensagem>"), xml);
    }

    @Test
    void cancellationCancelsOnceAndThenReportsTheLiAsNotCancellable() throws Exception {
        String numero = paraCancelar.numero();
        String xml = retorno.text("CANCELAMENTO", "cancelamento_li_" + numero + ".xml");
        assertTrue(xml.contains("<li><numeroLi>" + numero + "</numeroLi><mensagem>LI cancelada com sucesso.</mensagem><status>18</status></li>"), xml);
        // The Licenca found in setup already reflects the cancellation made by the query run.
        assertEquals(LiPages.CANCELADA, paraCancelar.situacao());

        // A second run, with its output in this test's own directory, cancels the same LI again.
        Retorno again = SiscomexWebRun.run(server, root, "LI_CANCELAMENTO", Collections.singletonMap("CANCELAMENTO",
                child(ini(server, "[SISCOMEXWEBLI]\nNUM_LI=" + numero + "\n\n[CANCELAMENTO]\n"))), "-SD");

        xml = again.text("CANCELAMENTO", "cancelamento_li_" + numero + ".xml");
        // The second request answers that the LI is already cancelled, with the same status 18.
        assertTrue(xml.contains("<li><numeroLi>" + numero + "</numeroLi><mensagem>LI já cancelada.</mensagem><status>18</status></li>"), xml);
    }
}

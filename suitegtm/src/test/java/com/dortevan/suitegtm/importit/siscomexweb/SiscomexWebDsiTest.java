/*
 * Runs the import program's DSI jobs from its main against the stub Siscomex site. The @BeforeAll
 * sends three DSI XML files on three threads: one child that also holds a diagnosis, one plain,
 * and one the site refuses. It keeps the result and the site's DSIs in static fields. Later tests
 * build their own children on top of those DSIs, run them as DSI_CONSULTA into a per-test
 * directory, and match outputs against registradas by transmission number, channel or list index.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ACME;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.child;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ini;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.Retorno;
import com.dortevan.suitegtm.stubs.siscomex.DsiPages;
import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ini4j.Wini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DSI jobs of the import program, from its main, against the stand-in: XML send, then queries on the DSIs. */
class SiscomexWebDsiTest {

    /**
     * Base ini for a DSI send. Tests append sections to it, or insert keys into [SISCOMEXWEBDSI]
     * by replacing the "[REGISTRO]" header text.
     */
    static final String ENVIO = "[SISCOMEXWEBDSI]\nARQUIVO_ENVIO=dsi.xml\n\n[REGISTRO]\nTIPO_ENVIO=REGISTRO\n";

    static HttpsServer server;
    static Retorno envio;
    /**
     * DSIs the site returned after the setup send; two are expected, since the erroneous child is
     * refused.
     */
    static List<DsiPages.Dsi> registradas;

    @TempDir
    Path root;

    /** A DSI file the stand-in reads. */
    static String dsi(String cnpj, String urf, String ncm) {
        // One ListaDeclaracoes with a single declaracaoSimplificada and one adicao numbered 001;
        // only the importer, the URF and the NCM vary.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListaDeclaracoes><declaracaoSimplificada><importadorNumero>" + cnpj
                + "</importadorNumero><urfDespachoCodigo>" + urf + "</urfDespachoCodigo><adicao><numeroAdicao>001</numeroAdicao>"
                + "<dadosMercadoriaCodigoNcm>" + ncm + "</dadosMercadoriaCodigoNcm></adicao></declaracaoSimplificada></ListaDeclaracoes>\n";
    }

    /** Three DSIs sent in three threads: one with the diagnosis in the same child, one plain, one with structural errors. */
    @BeforeAll
    static void sendDsis(@TempDir Path envioRoot) throws Exception {
        // The server must be running before run sends the children to it.
        server = SiscomexWebRun.startSite();
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        // This child also has a [DIAGNOSTICO] section, so its diagnosis is fetched in the same run
        // as the send.
        children.put("DSI_DIAGNOSTICO", child(ini(ACME, ENVIO + "\n[DIAGNOSTICO]\n"), "dsi.xml", dsi(ACME, "0817600", "90183119")));
        children.put("DSI", child(ini(ACME, ENVIO), "dsi.xml", dsi(ACME, "0817700", "84713012")));
        // Importer "123" and NCM "8471" make the site refuse the file.
        children.put("DSI_ERRO", child(ini(ACME, ENVIO), "dsi.xml", dsi("123", "0817600", "8471")));
        // -T3 gives one thread per child.
        envio = SiscomexWebRun.run(server, envioRoot, "DSI", children, "-SD", "-T3");
        registradas = SiscomexImportSite.SITE.dsi().dsis();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Compares after removing hyphens from the number read from the ini, since the program may
     * write it with hyphens; returns null when no DSI in registradas matches.
     */
    static DsiPages.Dsi transmitida(String numero) {
        for (DsiPages.Dsi dsi : registradas) {
            if (dsi.transmissao().equals(numero.replace("-", ""))) {
                return dsi;
            }
        }
        return null;
    }

    /**
     * First DSI in registradas with this channel, or null if none.
     */
    static DsiPages.Dsi noCanal(String canal) {
        for (DsiPages.Dsi dsi : registradas) {
            if (dsi.canal().equals(canal)) {
                return dsi;
            }
        }
        return null;
    }

    /**
     * Every query test runs under the section DSI_CONSULTA with -SD and the children it builds
     * itself.
     */
    Retorno run(Map<String, Map<String, String>> children) throws Exception {
        return SiscomexWebRun.run(server, root, "DSI_CONSULTA", children, "-SD");
    }

    @Test
    void sendWritesTheTransmissionAndDownloadsTheDiagnosisAndAFileWithErrorsIsRefused() throws Exception {
        assertEquals(2, registradas.size());
        for (String child : new String[] {"DSI_DIAGNOSTICO", "DSI"}) {
            Wini ini = envio.ini(child);
            DsiPages.Dsi dsi = transmitida(ini.get("REGISTRO", "NUM_TRANSMISSAO"));
            assertNotNull(dsi, child + " " + ini.get("REGISTRO", "NUM_TRANSMISSAO"));
            assertEquals("ACME COMERCIO EXTERIOR LTDA:" + ACME, dsi.certificado());
            // Each sending child saves its diagnosis as <transmission>.xml, and that file must
            // carry the DSI number the site assigned.
            assertTrue(envio.text(child, dsi.transmissao() + ".xml").contains("<numeroDSI>" + dsi.numero() + "</numeroDSI>"));
            // No diagnosis error in either child, including the plain one, which has no
            // [DIAGNOSTICO] section.
            assertNull(ini.get("DIAGNOSTICO", "ERRO"), child);
        }
        Wini erro = envio.ini("DSI_ERRO");
        assertNull(erro.get("REGISTRO", "NUM_TRANSMISSAO"));
        // The refused child gets no transmission number, only the site's structural-error message
        // in [REGISTRO] ERRO.
        assertEquals("O arquivo enviado possui erros estruturais.", erro.get("REGISTRO", "ERRO"));
        assertTrue(envio.entries.containsKey("SuiteGTM.log"), envio.entries.keySet().toString());
    }

    @Test
    void sendDownloadsTheDiagnosisOfItsOwnTransmissionWhenTheIniHoldsAnEarlierOne() throws Exception {
        DsiPages.Dsi anterior = registradas.get(0);
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        // Puts an earlier DSI's NUM_TRANSMISSAO into [SISCOMEXWEBDSI] just above [REGISTRO], so
        // the ini already names a transmission before the new send.
        children.put("REENVIO", child(ini(ACME, ENVIO.replace("[REGISTRO]", "NUM_TRANSMISSAO=" + anterior.transmissao() + "\n\n[REGISTRO]")),
                "dsi.xml", dsi(ACME, "0817600", "90183119")));

        Retorno retorno = run(children);

        // Hyphens are removed so the number can be compared with registradas and with the saved
        // file name.
        String transmissao = retorno.ini("REENVIO").get("REGISTRO", "NUM_TRANSMISSAO").replace("-", "");
        // The transmission written must be a new one, not any transmission in registradas.
        assertNull(transmitida(transmissao), transmissao);
        assertTrue(String.valueOf(retorno.text("REENVIO", transmissao + ".xml")).contains("<numeroDSI>"), retorno.children.get("REENVIO").keySet().toString());
        // No file is saved under the earlier transmission's number.
        assertNull(retorno.text("REENVIO", anterior.transmissao() + ".xml"));
    }

    @Test
    void diagnosisDownloadsTheXmlOfTheTransmissionAndAnotherProcessIsAnError() throws Exception {
        DsiPages.Dsi dsi = registradas.get(0);
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        // PROCESSO_DSI matches the DSI's rascunho here; the second child gives R1, which does not
        // match that transmission.
        children.put("DIAGNOSTICO", child(ini(ACME, "[SISCOMEXWEBDSI]\nNUM_TRANSMISSAO=" + dsi.transmissao() + "\nPROCESSO_DSI="
                + dsi.rascunho() + "\n\n[DIAGNOSTICO]\n")));
        children.put("OUTRO_PROCESSO", child(ini(ACME, "[SISCOMEXWEBDSI]\nNUM_TRANSMISSAO=" + dsi.transmissao() + "\nPROCESSO_DSI=R1\n\n[DIAGNOSTICO]\n")));

        Retorno retorno = run(children);

        assertTrue(retorno.text("DIAGNOSTICO", dsi.transmissao() + ".xml").contains("<numeroDSI>" + dsi.numero() + "</numeroDSI>"));
        assertNull(retorno.text("OUTRO_PROCESSO", dsi.transmissao() + ".xml"));
        // A mismatched process yields an ERRO in [DIAGNOSTICO] and no XML download.
        assertTrue(retorno.ini("OUTRO_PROCESSO").get("DIAGNOSTICO", "ERRO").startsWith("Falha ao tentar recuperar o arquivo XML de diagn"));
    }

    @Test
    void dispatchSituationOfAClearedDsiAndOfOneInTheYellowChannel() throws Exception {
        // One DSI each from the green and the yellow channel; the test relies on the site having
        // put the two sent DSIs in different channels.
        DsiPages.Dsi verde = noCanal("VERDE");
        DsiPages.Dsi amarelo = noCanal("AMARELO");
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        children.put("VERDE", child(ini(ACME, "[SISCOMEXWEBDSI]\nNUM_DSI=" + verde.numero() + "\n\n[DESEMBARACO]\n")));
        children.put("AMARELO", child(ini(ACME, "[SISCOMEXWEBDSI]\nNUM_DSI=" + amarelo.numero() + "\n\n[DESEMBARACO]\n")));

        Retorno retorno = run(children);

        Wini ini = retorno.ini("VERDE");
        assertEquals("DESEMBARAÇADA", ini.get("DESEMBARACO", "TEXTO_SIT_DESP"));
        assertEquals("06", ini.get("DESEMBARACO", "CANAL_DESPACHANTE"));
        assertEquals("05/01/2025", ini.get("DESEMBARACO", "DATA_DESEMBARACO"));
        // The URF written is the first seven characters of the one the site holds.
        assertEquals(verde.urf().substring(0, 7), ini.get("DESEMBARACO", "URF_DESPACHO"));
        ini = retorno.ini("AMARELO");
        assertEquals("SELECIONADA PARA CANAL AMARELO", ini.get("DESEMBARACO", "TEXTO_SIT_DESP"));
        assertEquals("03", ini.get("DESEMBARACO", "CANAL_DESPACHANTE"));
        // The yellow DSI has no clearance date yet, so the key is present but empty rather than
        // absent.
        assertEquals("", ini.get("DESEMBARACO", "DATA_DESEMBARACO"));
        assertEquals(amarelo.urf().substring(0, 7), ini.get("DESEMBARACO", "URF_DESPACHO"));
    }

    @Test
    void extractPdfAndXml() throws Exception {
        String numero = registradas.get(1).numero();
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        children.put("EXTRATO", child(ini(ACME, "[SISCOMEXWEBDSI]\nNUM_DSI=" + numero + "\n\n[EXTRATO]\n")));

        Retorno retorno = run(children);

        String pdf = retorno.text("EXTRATO", numero + ".pdf");
        // The PDF shows the ten-character number as ab/cdefghi-j, with the same split used for the
        // DI extract.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("Declaracao: " + numero.substring(0, 2) + "/" + numero.substring(2, 9) + "-"
                + numero.charAt(9)), pdf);
        assertTrue(retorno.text("EXTRATO", "DSI_" + numero + ".xml").contains("<numeroDSI>" + numero + "</numeroDSI>"));
        assertNull(retorno.ini("EXTRATO").get("EXTRATO", "ERRO"));
    }
}

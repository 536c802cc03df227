/*
 * Runs the import program's main against the stub Siscomex site for its DI jobs. The @BeforeAll
 * sends two identical TXT DIs once and keeps the run result and the site's declarations in static
 * fields. Each test then either reads that state or starts its own run into a fresh per-test
 * directory, against the same server. Lookups go through the shared SiscomexImportSite.SITE, so a
 * test sees every transmission and declaration the site holds at that moment, including those
 * added by earlier runs. The server is stopped once, after all tests.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ACME;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.child;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.di;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ini;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.Retorno;
import com.dortevan.suitegtm.stubs.siscomex.DiPages;
import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ini4j.Wini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DI jobs of the import program, from its main, against the stand-in: TXT send, then queries on the DIs. */
class SiscomexWebDiTest {

    static HttpsServer server;
    /**
     * Result of the setup send, holding the children DI_TXT_1 and DI_TXT_2.
     */
    static Retorno envio;
    /**
     * Declarations the site returned right after the setup send; the first test expects two, and
     * later tests take indexes 0 and 1 as known registered DIs.
     */
    static List<DiPages.Declaracao> registradas;

    /**
     * JUnit gives each test its own directory here, so output files from different tests' runs
     * never mix.
     */
    @TempDir
    Path root;

    @BeforeAll
    static void sendTwoTxtDis(@TempDir Path envioRoot) throws Exception {
        // The server must be up before run, which sends every child to it.
        server = SiscomexWebRun.startSite();
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        for (String name : new String[] {"DI_TXT_1", "DI_TXT_2"}) {
            // Both children get the same ini: ARQUIVO_ENVIO names di.txt, which is stored beside
            // the ini, with MODO_ENVIO=TXT and TIPO_ENVIO=REGISTRO; so the site should register
            // one DI per child.
            children.put(name, child(ini(ACME, "[SISCOMEXWEB]\nARQUIVO_ENVIO=di.txt\n\n[REGISTRO]\nMODO_ENVIO=TXT\nTIPO_ENVIO=REGISTRO\n"),
                    "di.txt", di(false, ACME, "20250102", "84713012")));
        }
        // No -T flag is passed here, unlike the clearance test, which adds -T2.
        envio = SiscomexWebRun.run(server, envioRoot, "REMESSA", children, "-SD");
        registradas = SiscomexImportSite.SITE.di().declaracoes();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Linear search over the site's transmissions that returns the first with this number, or null
     * so callers can fail with their own message through assertNotNull.
     */
    static DiPages.Transmissao transmissao(String numero) {
        for (DiPages.Transmissao transmissao : SiscomexImportSite.SITE.di().transmissoes()) {
            if (transmissao.numero().equals(numero)) {
                return transmissao;
            }
        }
        return null;
    }

    /**
     * Builds a single child named after the section, whose ini holds the given keys under
     * [SISCOMEXWEB] followed by an empty section header. For example, run("EXTRATO",
     * "NUM_DI=X\nTIME=0\n") gives "[SISCOMEXWEB]\nNUM_DI=X\nTIME=0\n\n[EXTRATO]\n" inside the
     * ini(ACME, ...) wrapper.
     */
    Retorno run(String section, String keys, String... args) throws Exception {
        // -SD always comes first, then the caller's extra flags.
        List<String> all = new ArrayList<String>(Collections.singletonList("-SD"));
        Collections.addAll(all, args);
        return SiscomexWebRun.run(server, root, section, Collections.singletonMap(section,
                child(ini(ACME, "[SISCOMEXWEB]\n" + keys + "\n[" + section + "]\n"))), all.toArray(new String[0]));
    }

    @Test
    void txtSendWritesTheTransmissionNumberAndDownloadsItsDiagnosis() throws Exception {
        // Exactly two: one DI per TXT child of the setup run.
        assertEquals(2, registradas.size());
        for (String child : new String[] {"DI_TXT_1", "DI_TXT_2"}) {
            // The program writes the transmission number back into each child's ini, and it is
            // read from there.
            String numero = envio.ini(child).get("REGISTRO", "NUM_TRANSMISSAO");
            DiPages.Transmissao transmissao = transmissao(numero);
            assertNotNull(transmissao, child + " " + numero);
            // The site records the certificate as the holder's name, a colon, then ACME.
            assertEquals("ACME COMERCIO EXTERIOR LTDA:" + ACME, transmissao.certificado());
            // The diagnosis downloaded right after the send is saved as <number>.xml and still
            // shows the processing status.
            assertTrue(envio.text(child, numero + ".xml").contains("<situacao>Protocolo Em Processamento</situacao>"));
        }
        // The program's log is returned among the top-level entries of the run, not inside a
        // child.
        assertTrue(envio.entries.containsKey("SuiteGTM.log"), envio.entries.keySet().toString());
    }

    @Test
    void diagnosisWritesTheDiNumberAndDownloadsTheDiagnosisAndTheDiXml() throws Exception {
        String numero = envio.ini("DI_TXT_1").get("REGISTRO", "NUM_TRANSMISSAO");
        String di = transmissao(numero).declaracao().numero();

        // A DIAGNOSTICO job given only the transmission number has to find the DI number on its
        // own.
        Retorno retorno = run("DIAGNOSTICO", "NUM_TRANSMISSAO=" + numero + "\n");

        assertEquals(di, retorno.ini("DIAGNOSTICO").get("SISCOMEXWEB", "NUM_DI"));
        // Two files are expected: the diagnosis under the transmission number and the DI XML under
        // DI_<number>.
        assertTrue(retorno.text("DIAGNOSTICO", numero + ".xml").contains("<numeroDI>" + di + "</numeroDI>"));
        assertTrue(retorno.text("DIAGNOSTICO", "DI_" + di + ".xml").contains("<numeroDI>" + di + "</numeroDI>"));
    }

    @Test
    void diagnosisInTheChildThatSendsTheTxtReadsTheTransmissionItWrote() throws Exception {
        // One child both sends a TXT, with no TIPO_ENVIO key, and holds a [DIAGNOSTICO] section,
        // so the diagnosis must use the transmission number written in that same run.
        Retorno retorno = SiscomexWebRun.run(server, root, "TXT_DIAGNOSTICO", Collections.singletonMap("TXT_DIAGNOSTICO",
                child(ini(ACME, "[SISCOMEXWEB]\nARQUIVO_ENVIO=di.txt\n\n[REGISTRO]\nMODO_ENVIO=TXT\n\n[DIAGNOSTICO]\n"),
                        "di.txt", di(false, ACME, "20250102", "85171231"))), "-SD");

        Wini ini = retorno.ini("TXT_DIAGNOSTICO");
        String numero = ini.get("REGISTRO", "NUM_TRANSMISSAO");
        assertEquals(transmissao(numero).declaracao().numero(), ini.get("SISCOMEXWEB", "NUM_DI"));
        // Here the diagnosis already shows the DI registered, while the setup's immediate download
        // still showed it processing.
        assertTrue(retorno.text("TXT_DIAGNOSTICO", numero + ".xml").contains("<situacao>Declaração Registrada</situacao>"));
    }

    @Test
    void clearanceStatusIsWrittenFromTheRegisteredDiAndAMissingNumberIsAnError() throws Exception {
        DiPages.Declaracao di = registradas.get(0);
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        children.put("DESEMBARACO", child(ini(ACME, "[SISCOMEXWEB]\nNUM_DI=" + di.numero() + "\n\n[DESEMBARACO]\n")));
        // SEM_DI has no NUM_DI, to check the error path next to a good child in the same run.
        children.put("SEM_DI", child(ini(ACME, "[SISCOMEXWEB]\n\n[DESEMBARACO]\n")));

        // -T2 runs the two children on two threads.
        Retorno retorno = SiscomexWebRun.run(server, root, "DESEMBARACO", children, "-SD", "-T2");

        Wini ini = retorno.ini("DESEMBARACO");
        assertEquals("DESEMBARACADA", ini.get("DESEMBARACO", "TEXTO_SIT_DESP"));
        assertEquals(di.urf(), ini.get("DESEMBARACO", "URF_DESPACHO"));
        assertEquals(di.canal(), ini.get("DESEMBARACO", "CANAL_DESPACHANTE"));
        assertEquals(di.fiscal(), ini.get("DESEMBARACO", "FISCAL_RESPONSAVEL"));
        assertEquals("05/01/2025", ini.get("DESEMBARACO", "DATA_DESEMBARACO"));
        // A missing number produces an ERRO key in the child's [DESEMBARACO], not a failed run.
        assertTrue(retorno.ini("SEM_DI").get("DESEMBARACO", "ERRO").startsWith("ERRO - Nao foi possivel recuperar"));
    }

    @Test
    void extractPdfAndXmlByNumber() throws Exception {
        String di = registradas.get(1).numero();

        Retorno retorno = run("EXTRATO", "NUM_DI=" + di + "\nTIME=0\n");

        String pdf = retorno.text("EXTRATO", di + ".pdf");
        // The PDF shows the ten-character number split as ab/cdefghi-j: two characters, a slash,
        // the next seven, a hyphen and the last one.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("Declaracao: " + di.substring(0, 2) + "/" + di.substring(2, 9) + "-" + di.charAt(9)), pdf);
        assertTrue(retorno.text("EXTRATO", "DI_" + di + ".xml").contains("<numeroDI>" + di + "</numeroDI>"));
        assertNull(retorno.ini("EXTRATO").get("EXTRATO", "ERRO"));
    }

    @Test
    void aChildIniWithoutWebClientOptionsRunsOnTheDefaultOptions() throws Exception {
        String di = registradas.get(1).numero();

        // This ini is written by hand, with only [CERTIFICADO] DOCUMENTO and the job keys, and
        // none of the sections that the ini(ACME, ...) helper adds. String.valueOf turns a missing
        // PDF into "null", so the assertion fails with the child's file list instead of throwing.
        Retorno retorno = SiscomexWebRun.run(server, root, "EXTRATO", Collections.singletonMap("EXTRATO",
                child("[CERTIFICADO]\nDOCUMENTO=" + ACME + "\n\n[SISCOMEXWEB]\nNUM_DI=" + di + "\nTIME=0\n\n[EXTRATO]\n")), "-SD");

        assertTrue(String.valueOf(retorno.text("EXTRATO", di + ".pdf")).startsWith("%PDF-"), retorno.children.get("EXTRATO").keySet().toString());
    }

    @Test
    void xmlByPeriodGivesOneFilePerMonthFromDecemberIntoJanuary() throws Exception {
        // The range 15/12/2024 to 31/01/2025 covers two months, December and January.
        Retorno retorno = run("EXTRATO", "DATA_INICIO=15/12/2024\nDATA_FIM=31/01/2025\nCNPJ_IMPORTADOR=" + ACME + "\nTIME=0\n");

        String janeiro = null;
        for (Map.Entry<String, byte[]> file : retorno.children.get("EXTRATO").entrySet()) {
            // The file whose name ends in -2.xml is the one for the second month of the range,
            // January.
            if (file.getKey().endsWith("-2.xml")) {
                janeiro = new String(file.getValue(), "UTF-8");
            }
        }
        assertNotNull(janeiro, retorno.children.get("EXTRATO").keySet().toString());
        // Every declaration the site holds at this moment must be in January's file, including any
        // that other tests' runs registered.
        for (DiPages.Declaracao di : SiscomexImportSite.SITE.di().declaracoes()) {
            assertTrue(janeiro.contains("<numeroDI>" + di.numero() + "</numeroDI>"), di.numero());
        }
        Wini ini = retorno.ini("EXTRATO");
        // December gives exactly one error line, LINHA.1, covering 15/12/2024 to 31/12/2024 with
        // the accented word HTML-escaped; LINHA.2 must be absent.
        assertTrue(ini.get("LISTA_ERRO", "LINHA.1").contains("15/12/2024 at&eacute; 31/12/2024"));
        assertNull(ini.get("LISTA_ERRO", "LINHA.2"));
    }

    @Test
    void xmlByLoteGivesOneFileWithTheListedDis() throws Exception {
        String first = registradas.get(0).numero();
        String second = registradas.get(1).numero();

        // Numbered NUM_DI#n keys list the DIs of one batch.
        Retorno retorno = run("EXTRATO_LOTE", "NUM_DI#1=" + first + "\nNUM_DI#2=" + second + "\nTIME=0\n");

        // The single output file is named after the first DI, with the suffix _2.
        String xml = retorno.text("EXTRATO_LOTE", "DI_" + first + "_2.xml");
        assertTrue(xml.contains("<numeroDI>" + first + "</numeroDI>") && xml.contains("<numeroDI>" + second + "</numeroDI>"), xml);
    }
}

/*
 * Runs the program's main once before all tests to send three LI requests by form to the stub
 * site. It then checks the returned child inis against what the site recorded, as read through
 * licenca. The server and the setup's return are static and shared, and the site keeps what each
 * run sends. Later tests therefore build on the setup: a corrected resend of a refused request, a
 * resend of an identification already registered, and diagnosis queries by transmission number and
 * by identification. Each of those later runs gets its own temporary root.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.ini;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.iniLatin1;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.li;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.licenca;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebLi.xml;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.child;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.Retorno;
import com.dortevan.suitegtm.stubs.siscomex.LiPages;
import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ini4j.Wini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LI send by form, from the program's main against the stand-in, and the LI diagnosis. */
class SiscomexWebLiFormTest {

    /**
     * Started once in setup and stopped after all tests; every run in this class targets it.
     */
    static HttpsServer server;
    /**
     * Return of the setup run, with one child per request sent; the tests only read it.
     */
    static Retorno envio;

    /**
     * Fresh per test, so runs made inside a test don't overwrite the setup's workspace in
     * envioRoot.
     */
    @TempDir
    Path root;

    /**
     * One child for a form send: an ini that names li.xml as the file to send, gives the
     * identification and sets MODO_ENVIO=FORM, plus li.xml itself built from the given LI text.
     */
    static Map<String, String> form(String identificacao, String li) {
        return child(ini(server, "[SISCOMEXWEBLI]\nARQUIVO_ENVIO_LI=li.xml\nIDENTIFICACAO_LI=" + identificacao
                + "\n\n[REGISTRO]\nMODO_ENVIO=FORM\n"), "li.xml", xml(li));
    }

    /**
     * Sends three requests in one run: LI-1 complete, LI-2 with two extra names and expected to be
     * refused with two errors, and LI-3 under MAPA with one extra name, refused here and resent
     * corrected in a later test.
     */
    @BeforeAll
    static void sendThreeLis(@TempDir Path envioRoot) throws Exception {
        server = SiscomexWebRun.startSite();
        // LinkedHashMap keeps the children in insertion order, which run preserves inside the main
        // zip.
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        children.put("LI", form("LI-1", li("LI-1", "ANVISA", "25351000001202511", "84713012")));
        children.put("RECUSADA", form("LI-2", li("LI-2", "ANVISA", "25351000002202511", "84713012", "CdPaisProcMerc", "NmFornEstr")));
        children.put("RECUSADA_3", form("LI-3", li("LI-3", "MAPA", "", "02023000", "CdMercadoriaNcm")));
        // The child keys LI, RECUSADA and RECUSADA_3 are the names the tests later pass to read
        // each return.
        envio = SiscomexWebRun.run(server, envioRoot, "LI_FORM", children, "-SD");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void formSendRegistersTheLiAndWritesItsConsultation() throws Exception {
        // Compares the return with the site's own record of LI-1, so numbers the site generates
        // need not be written into the test.
        LiPages.Licenca licenca = licenca("LI-1");
        Wini ini = iniLatin1(envio, "LI");

        assertEquals(licenca.numero(), ini.get("REGISTRO", "NUM_LI"));
        assertEquals(licenca.transmissao(), ini.get("REGISTRO", "NUM_TRANSMISSAO"));
        assertEquals(licenca.idLI(), ini.get("REGISTRO", "ID_LI"));
        // The registration date comes from the fixed day that SiscomexWebRun.startSite sets before
        // the server starts.
        assertEquals("05/01/2025", ini.get("REGISTRO", "DATA_REGISTRO"));
        assertEquals("05", ini.get("REGISTRO", "STATUS"));
        assertEquals("ANVISA", ini.get("ANUENCIA_1", "COD_ORGAO"));
        assertEquals("05", ini.get("ANUENCIA_1", "SITUACAO_ANUENCIA"));
        assertEquals(licenca.anuencias().get(0).texto(), ini.get("ANUENCIA_1", "TEXTO_ANUENCIA"));
        assertEquals("GLOBAL TECH INC", licenca.campo("nomeFornecEstr"));
        assertEquals("Pedido LI-1", licenca.campo("txInfoCompl"));
        // The certificate recorded for the send is the company name joined by a colon to the ACME
        // document number.
        assertEquals("ACME COMERCIO EXTERIOR LTDA:" + SiscomexWebRun.ACME, licenca.certificado());
    }

    @Test
    void aRequestMissingFieldsIsRefusedWithTheSiteErrorList() throws Exception {
        LiPages.Licenca licenca = licenca("LI-2");
        Wini ini = iniLatin1(envio, "RECUSADA");

        // A refused request gets no LI number on the site, and at 91 the return writes NUM_LI as
        // an empty value rather than leaving the key out.
        assertNull(licenca.numero());
        List<String> erros = licenca.erros();
        assertEquals(2, erros.size());
        // Error i of the site's list is written under LINHA.(i+1): erros.get(0) goes to LINHA.1
        // and erros.get(1) to LINHA.2.
        for (int i = 0; i < erros.size(); i++) {
            assertEquals(erros.get(i), ini.get("LISTA_ERRO", "LINHA." + (i + 1)));
        }
        // STATUS -1 marks the refusal, while NUM_TRANSMISSAO still carries the transmission number
        // the site gave the attempt.
        assertEquals("-1", ini.get("REGISTRO", "STATUS"));
        assertEquals(licenca.transmissao(), ini.get("REGISTRO", "NUM_TRANSMISSAO"));
        assertEquals("", ini.get("REGISTRO", "NUM_LI"));
    }

    @Test
    void aRefusedRequestSentAgainCorrectedReplacesItsDraftAndIsRegistered() throws Exception {
        // Read before the resend: this LI-3 record is the refused draft, which the resend is
        // expected to mark as deleted.
        LiPages.Licenca recusada = licenca("LI-3");

        // Same identification, agency and NCM as the setup's LI-3 but without the extra name, sent
        // in a separate workspace.
        Retorno retorno = SiscomexWebRun.run(server, root, "LI_CORRIGIDA", Collections.singletonMap("CORRIGIDA",
                form("LI-3", li("LI-3", "MAPA", "", "02023000"))), "-SD");

        Wini ini = iniLatin1(retorno, "CORRIGIDA");
        // Read after the run, this lookup is expected to give the newly registered request rather
        // than the deleted draft.
        LiPages.Licenca licenca = licenca("LI-3");
        assertTrue(recusada.excluida());
        // EXCLUSAO_SOLICITACAO=S reports that the draft was deleted before the new send.
        assertEquals("S", ini.get("REGISTRO", "EXCLUSAO_SOLICITACAO"));
        assertEquals(licenca.idLI(), ini.get("REGISTRO", "ID_LI"));
        assertEquals(licenca.numero(), ini.get("REGISTRO", "NUM_LI"));
        // This MAPA request ends with STATUS 03, where the ANVISA one sent in setup ends with 05.
        assertEquals("03", ini.get("REGISTRO", "STATUS"));
        assertEquals("03", ini.get("ANUENCIA_1", "SITUACAO_ANUENCIA"));
    }

    @Test
    void anIdentificationAlreadyRegisteredIsAnsweredFromItsDiagnosisAfterLoggingInAgain() throws Exception {
        LiPages.Licenca registrada = licenca("LI-1");

        // Resends LI-1 unchanged; the return must carry the number and transmission of the request
        // already registered.
        Retorno retorno = SiscomexWebRun.run(server, root, "LI_REENVIO", Collections.singletonMap("REENVIO",
                form("LI-1", li("LI-1", "ANVISA", "25351000001202511", "84713012"))), "-SD");

        Wini ini = iniLatin1(retorno, "REENVIO");
        assertEquals(registrada.numero(), ini.get("REGISTRO", "NUM_LI"));
        assertEquals(registrada.transmissao(), ini.get("REGISTRO", "NUM_TRANSMISSAO"));
        assertEquals("05", ini.get("REGISTRO", "STATUS"));
        // Counts site records for LI-1 that hold a number; exactly one shows the resend did not
        // register a second LI.
        int registradas = 0;
        for (LiPages.Licenca licenca : SiscomexImportSite.SITE.li().licencas()) {
            registradas += "LI-1".equals(licenca.identificacao()) && licenca.numero() != null ? 1 : 0;
        }
        assertEquals(1, registradas);
    }

    @Test
    void diagnosisByTransmissionAndByIdentification() throws Exception {
        LiPages.Licenca registrada = licenca("LI-1");
        LiPages.Licenca recusada = licenca("LI-2");
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        // A diagnosis child sends no file: child gets only the ini, which carries just
        // NUM_TRANSMISSAO or IDENTIFICACAO_LI plus an empty DIAGNOSTICO section.
        children.put("TRANSMISSAO", child(ini(server, "[SISCOMEXWEBLI]\nNUM_TRANSMISSAO=" + registrada.transmissao() + "\n\n[DIAGNOSTICO]\n")));
        children.put("IDENTIFICACAO", child(ini(server, "[SISCOMEXWEBLI]\nIDENTIFICACAO_LI=LI-2\n\n[DIAGNOSTICO]\n")));

        Retorno retorno = SiscomexWebRun.run(server, root, "LI_DIAGNOSTICO", children, "-SD");

        Wini ini = retorno.ini("TRANSMISSAO");
        // Answers land in the DIAGNOSTICO section, under the same keys the send wrote under
        // REGISTRO.
        assertEquals(registrada.numero(), ini.get("DIAGNOSTICO", "NUM_LI"));
        assertEquals("05/01/2025", ini.get("DIAGNOSTICO", "DATA_REGISTRO"));
        assertEquals("05", ini.get("DIAGNOSTICO", "STATUS"));
        ini = retorno.ini("IDENTIFICACAO");
        assertEquals(recusada.transmissao(), ini.get("DIAGNOSTICO", "NUM_TRANSMISSAO"));
        // The diagnosis of a refused identification repeats its STATUS -1 and its error list.
        assertEquals("-1", ini.get("DIAGNOSTICO", "STATUS"));
        assertEquals(recusada.erros().get(0), ini.get("LISTA_ERRO", "LINHA.1"));
    }
}

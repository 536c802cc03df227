/*
 * Sends four DI XML files in one run of the program's main, using two threads, and then checks
 * each child's ini and downloads against what the stub site recorded. The @BeforeAll builds the
 * children with xmlChild, which differ only in REG_DIAG_AMARELO and the DI content: a normal DI
 * with two goods, two DIs with a null date that lead to an impediment, and one with invalid
 * importer and NCM values. Each test finds its child's transmission in SiscomexImportSite.SITE
 * through the NUM_TRANSMISSAO that the program wrote to the child's ini.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ACME;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.child;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.di;
import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ini;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.Retorno;
import com.dortevan.suitegtm.stubs.siscomex.DiPages;
import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ini4j.Wini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DI send by XML file, from the program's main with two threads (-T2) on four children: the
 * stand-in answers "Protocolo Em Processamento" first, so each child goes through the 15 s
 * re-check (CheckProcessingProtocolDeclarationAction) before the register step and the DI XML download.
 */
class SiscomexWebDiXmlTest {

    /**
     * Shared server, stopped once after all tests.
     */
    static HttpsServer server;
    /**
     * Result of the single four-child run that every test reads.
     */
    static Retorno retorno;

    /**
     * Child ini for an XML send with the given REG_DIAG_AMARELO value ("S" or "N"); the DI text is
     * stored as di.xml, the file ARQUIVO_ENVIO names.
     */
    static Map<String, String> xmlChild(String regDiagAmarelo, String di) {
        return child(ini(ACME, "[SISCOMEXWEB]\nARQUIVO_ENVIO=di.xml\nREG_DIAG_AMARELO=" + regDiagAmarelo
                + "\n\n[REGISTRO]\nMODO_ENVIO=XML\nTIPO_ENVIO=REGISTRO\n"), "di.xml", di);
    }

    @BeforeAll
    static void sendFourXmlDis(@TempDir Path root) throws Exception {
        server = SiscomexWebRun.startSite();
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        // This DI carries two NCMs, and the last test on it checks the second one in the
        // downloaded DI XML.
        children.put("DI_XML", xmlChild("N", di(true, ACME, "20250102", "84713012", "84716052")));
        // A null date is passed to di for both IMPEDIMENTO children; what differs between them is
        // the REG_DIAG_AMARELO flag.
        children.put("IMPEDIMENTO_S", xmlChild("S", di(true, ACME, null, "84733049")));
        children.put("IMPEDIMENTO_N", xmlChild("N", di(true, ACME, null, "85171231")));
        // Importer "123" and NCM "8471" make the send fail on the XML's structure, so this child
        // never gets a transmission.
        children.put("ERROS", xmlChild("N", di(true, "123", "20250102", "8471")));
        retorno = SiscomexWebRun.run(server, root, "DI_XML", children, "-SD", "-T2");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Unlike the lookup in SiscomexWebDiTest, this throws when the transmission is not found, and
     * the message includes the child's whole [REGISTRO] section.
     */
    static DiPages.Transmissao transmissao(Wini ini) {
        for (DiPages.Transmissao transmissao : SiscomexImportSite.SITE.di().transmissoes()) {
            if (transmissao.numero().equals(ini.get("REGISTRO", "NUM_TRANSMISSAO"))) {
                return transmissao;
            }
        }
        throw new AssertionError("transmission not kept by the site: " + ini.get("REGISTRO"));
    }

    @Test
    void xmlSendRegistersAfterTheProcessingProtocolAndDownloadsTheDiXml() throws Exception {
        Wini ini = retorno.ini("DI_XML");
        DiPages.Transmissao transmissao = transmissao(ini);
        String di = transmissao.declaracao().numero();

        // After the processing protocol is re-checked, the register step writes the DI number into
        // [REGISTRO].
        assertEquals(di, ini.get("REGISTRO", "NUM_DI"));
        assertTrue(retorno.text("DI_XML", transmissao.numero() + ".xml").contains("<numeroDI>" + di + "</numeroDI>"));
        // The DI XML must hold the second of the two NCMs that were sent.
        assertTrue(retorno.text("DI_XML", "DI_" + di + ".xml").contains("<dadosMercadoriaCodigoNcm>84716052</dadosMercadoriaCodigoNcm>"));
    }

    @Test
    void anImpedimentIsOverriddenByRegDiagAmareloS() throws Exception {
        Wini ini = retorno.ini("IMPEDIMENTO_S");
        DiPages.Transmissao transmissao = transmissao(ini);
        String di = transmissao.declaracao().numero();

        // With REG_DIAG_AMARELO=S, the DI number appears in both ENVIO_PARA_REGISTRO and REGISTRO.
        assertEquals(di, ini.get("ENVIO_PARA_REGISTRO", "NUM_DI"));
        assertEquals(di, ini.get("REGISTRO", "NUM_DI"));
        assertTrue(retorno.text("IMPEDIMENTO_S", "DI_" + di + ".xml").contains("<dadosMercadoriaCodigoNcm>84733049</dadosMercadoriaCodigoNcm>"));
    }

    @Test
    void anImpedimentLeavesTheDiUnregisteredWithoutRegDiagAmarelo() throws Exception {
        Wini ini = retorno.ini("IMPEDIMENTO_N");
        DiPages.Transmissao transmissao = transmissao(ini);

        // With N, the site leaves the transmission in the impediment state and no NUM_DI is
        // written.
        assertEquals("Relatório de Impedimento", transmissao.situacao());
        assertNull(ini.get("REGISTRO", "NUM_DI"));
        assertTrue(retorno.text("IMPEDIMENTO_N", transmissao.numero() + ".xml").contains("<impedimento>"));
    }

    @Test
    void structuralErrorsOfTheXmlAreWrittenToTheIni() throws Exception {
        Wini ini = retorno.ini("ERROS");

        // The error text is the site's structural report, beginning with its first problem, the
        // importadorNumero field.
        assertTrue(ini.get("REGISTRO", "ERRO").startsWith("Erro de estrutura xml. Problema 1 -  Campo: importadorNumero"), ini.get("REGISTRO", "ERRO"));
        assertNull(ini.get("REGISTRO", "NUM_TRANSMISSAO"));
        // Three transmissions: one for each child except ERROS.
        assertEquals(3, SiscomexImportSite.SITE.di().transmissoes().size());
    }
}

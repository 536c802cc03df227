/*
 * Static helpers for the LI tests that build child inis and LI XML and read back results. ini adds
 * a [config] url pointing at the running server's port, li and xml compose an LI transmission file
 * from fixed field values, iniLatin1 decodes a child's returned ini as ISO-8859-1, and licenca
 * finds a request kept by the stub site by its identification.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import static com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.ACME;

import com.dortevan.suitegtm.importit.siscomexweb.SiscomexWebRun.Retorno;
import com.dortevan.suitegtm.stubs.siscomex.LiPages;
import com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.ini4j.Wini;

/** LI children of the import program: their ini (the import service is pointed at the stand-in) and LI XML. */
final class SiscomexWebLi {

    /** A child ini of ACME whose [config] url points the import service at the stand-in. */
    static String ini(HttpsServer server, String sections) {
        // The port comes from the server's bound address, so the url follows whichever port the
        // site was started on.
        return SiscomexWebRun.ini(ACME, "[config]\nurl=https://127.0.0.1:" + server.getAddress().getPort() + "/\n\n" + sections);
    }

    /** One LicencaImportacao of ACME (one good, FOB, 1.250,00 USD), without the tags named in semCampos. */
    static String li(String identificacao, String orgao, String processo, String ncm, String... semCampos) {
        // Tag and value pairs, written in this order; only the identification, which also goes
        // into TxInfoCompl, and the NCM vary.
        String[][] campos = {
            {"NrIdentUsuario", identificacao}, {"CdTipoImportador", "1"}, {"NrImportador", ACME}, {"CdPaisProcMerc", "249"},
            {"CdUrfDespacho", "0817600"}, {"CdUrfEntrMerc", "0817600"}, {"TxInfoCompl", "Pedido " + identificacao},
            {"CdAusenciaFabric", "1"}, {"NmFornEstr", "GLOBAL TECH INC"}, {"CdPaisAquisMerc", "249"}, {"CdMercadoriaNcm", ncm},
            {"CdMoedaNegociada", "220"}, {"CdIncotermsVenda", "FOB"}, {"CdRegimeTributar", "1"}, {"CdCobertCambial", "1"},
            {"CdModalidadePgto", "01"}, {"QtDiaLimitePgto", "090"}, {"InRegDrawback", "3"},
        };
        List<String> sem = Arrays.asList(semCampos);
        StringBuilder li = new StringBuilder("<LicencaImportacao>\n");
        for (String[] campo : campos) {
            // Tags listed in semCampos are left out entirely rather than written empty.
            if (!sem.contains(campo[0])) {
                li.append("<").append(campo[0]).append(">").append(campo[1]).append("</").append(campo[0]).append(">\n");
            }
        }
        // The ProcessoAnuente block is always added, even when the process number is the empty
        // string.
        li.append("<ProcessoAnuente><NrProcAnuente>").append(processo).append("</NrProcAnuente><SgOrgProcAnuent>").append(orgao)
                .append("</SgOrgProcAnuent></ProcessoAnuente>\n");
        // Fixed goods detail: one unit with the same value on every LI.
        li.append("<DetalheMercComTratamento><QtMercUnComerc>00000001000000</QtMercUnComerc><NmUnMedidComer>UNIDADE</NmUnMedidComer>"
                + "<VlUnidCondVenda>00000000001250000000</VlUnidCondVenda><TxDescDetMerc>NOTEBOOK</TxDescDetMerc>"
                + "<QtUnEstatistica>00000001000000</QtUnEstatistica><VltotLocalEmb>000000001250000</VltotLocalEmb>"
                + "</DetalheMercComTratamento>\n");
        return li.append("</LicencaImportacao>\n").toString();
    }

    static String xml(String... lis) {
        // The header declares ISO-8859-1, and the LI strings are appended unchanged, with nothing
        // escaped.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<listaLicencasTransmissao>\n");
        for (String li : lis) {
            xml.append(li);
        }
        return xml.append("</listaLicencasTransmissao>\n").toString();
    }

    /** A child ini written by the LI send jobs, which store it in ISO-8859-1. */
    static Wini iniLatin1(Retorno retorno, String child) throws IOException {
        // Fails on a child that returned no di.ini, since get then gives null.
        return new Wini(new InputStreamReader(new ByteArrayInputStream(retorno.children.get(child).get("di.ini")), StandardCharsets.ISO_8859_1));
    }

    /** The last LI request the stand-in keeps with this identification. */
    static LiPages.Licenca licenca(String identificacao) {
        // The loop keeps overwriting achada, so the match that comes last in licencas() wins.
        LiPages.Licenca achada = null;
        for (LiPages.Licenca licenca : SiscomexImportSite.SITE.li().licencas()) {
            if (licenca.identificacao().equals(identificacao)) {
                achada = licenca;
            }
        }
        if (achada == null) {
            throw new AssertionError("no LI request kept by the site with the identification " + identificacao);
        }
        return achada;
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SiscomexWebLi() {
    }
}

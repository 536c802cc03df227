/*
 * STAND-IN for the DSI pages of the Siscomex Web import site (dsi-web, and the upload menu
 * siscomexImpweb-7/dsi), part of SiscomexImportSite. It keeps the DSI files sent ("estrutura
 * propria" XML, upload field "arquivo"): a file with structural errors is refused with the list of
 * them; else it gives a transmission number and the identification of the draft (input "xml",
 * "<transmission>@<draft>") and registers the DSI at once with a DSI number and a channel (verde,
 * amarelo, vermelho in turn). A DSI in the green channel is cleared on its registration date; the
 * others stay selected for their channel. The diagnosis (page and XML, by transmission number and,
 * when given, the draft's identification), the dispatch situation, the extract PDF and the DSI XML
 * are answered from the DSIs it keeps. The dispatch situation is shown "code - text", as the robot
 * reads it (the situations of the import service's TrSwSiscomexImpEnumStatusDispatchDsi).
 *
 * The file it reads (one DSI), with the field names of the DI XML of DiPages:
 *   <ListaDeclaracoes><declaracaoSimplificada> importadorNumero (CNPJ), importadorNome,
 *   urfDespachoCodigo, and one or more <adicao> numeroAdicao (3 digits),
 *   dadosMercadoriaCodigoNcm (8 digits) </adicao>
 */
package com.dortevan.suitegtm.stubs.siscomex;

import static com.dortevan.suitegtm.stubs.siscomex.DiPages.formatar;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.all;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.digits;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.esc;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.first;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.html;

import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DsiPages implements SiscomexImportSite.Pages {

    static final String REGISTRADA = "DSI Registrada";

    /** Channel, and the dispatch situation of a DSI selected for it ("code - text"). */
    private static final String[][] CANAIS = {
        {"VERDE", "06 - DESEMBARAÇADA"},
        {"AMARELO", "03 - SELECIONADA PARA CANAL AMARELO"},
        {"VERMELHO", "04 - SELECIONADA PARA CANAL VERMELHO"},
    };

    private static final DateTimeFormatter AAAAMMDD = DateTimeFormatter.BASIC_ISO_DATE;

    /** A DSI transmitted and registered. */
    public static final class Dsi {
        private final String numero;
        private final String transmissao;
        private final String rascunho;
        private final String certificado;
        private final DiPages.Dados dados;
        private final LocalDate registro;
        private final String[] canal;
        private final String[] urf;

        Dsi(String numero, String transmissao, String certificado, DiPages.Dados dados, LocalDate registro, String[] canal) {
            this.numero = numero;
            this.transmissao = transmissao;
            this.rascunho = "R" + transmissao;
            this.certificado = certificado;
            this.dados = dados;
            this.registro = registro;
            this.canal = canal;
            this.urf = DiPages.urf(dados.urf);
        }

        /** Ten digits. */
        public String numero() {
            return numero;
        }

        /** Ten digits. */
        public String transmissao() {
            return transmissao;
        }

        /** The identification of the draft (the process the robot sends back with the transmission). */
        public String rascunho() {
            return rascunho;
        }

        /** The certificate that sent it. */
        public String certificado() {
            return certificado;
        }

        public String canal() {
            return canal[0];
        }

        /** The dispatch situation, "code - text". */
        public String situacao() {
            return canal[1];
        }

        /** The clearance date, or null while not cleared (green channel: its registration date). */
        public LocalDate desembaraco() {
            // Only a green-channel DSI ever gets a clearance date in this stub. Yellow and red
            // DSIs keep their "selected" situation and a null date forever, whereas on Siscomex
            // they are cleared once the customs examination ends.
            return "VERDE".equals(canal[0]) ? registro : null;
        }

        public String urf() {
            return urf[0] + " - " + urf[1];
        }
    }

    private final LocalDate hoje;
    private final Map<String, Dsi> transmissoes = new LinkedHashMap<String, Dsi>();
    private final Map<String, Dsi> dsis = new LinkedHashMap<String, Dsi>();

    DsiPages(LocalDate hoje) {
        this.hoje = hoje;
    }

    public synchronized List<Dsi> dsis() {
        return new ArrayList<Dsi>(dsis.values());
    }

    @Override
    public synchronized boolean answer(HttpExchange ex, String page, String certificate) throws IOException {
        switch (page) {
            case "EstruturaPropriaDSIMenu.do":
                html(ex, 200, "DSI - Estrutura Própria", "<form method=\"post\" enctype=\"multipart/form-data\""
                        + " action=\"../../dsi-web/EnviaArquivoEstruturaPropria.do\"><input type=\"file\" name=\"arquivo\">"
                        + "<input type=\"submit\" value=\"Transmitir\"></form>");
                return true;
            case "EnviaArquivoEstruturaPropria.do":
                transmitir(ex, certificate);
                return true;
            case "dsi/ConsultarDiagnosticoMenu.do":
                html(ex, 200, "DSI - Consultar Diagnóstico", "<form method=\"post\" action=\"../ConsultarDiagnostico.do\">"
                        + "<input name=\"nrTransmissao\"><input name=\"identificacaoRascunho\"><input type=\"submit\" value=\"Consultar\"></form>");
                return true;
            case "ConsultarDiagnostico.do":
                diagnostico(ex);
                return true;
            case "ConsultarDiagnosticoXml.do":
                diagnosticoXml(ex);
                return true;
            case "ConsultarDIMenu.do":
            case "dsi/ConsultarDIMenu.do":
                html(ex, 200, "Consultar DSI", "<form method=\"post\" action=\"" + (page.startsWith("dsi/") ? "../" : "") + "ConsultarDI.do\">"
                        + "<input type=\"hidden\" name=\"perfil\" value=\"IMPORTADOR\"><input name=\"nrDeclaracao\">"
                        + "<input type=\"radio\" name=\"consultaOuExtrato\" value=\"C\"><input type=\"radio\" name=\"consultaOuExtrato\" value=\"E\">"
                        + "<input type=\"submit\" name=\"enviar\" value=\"Consultar\"></form>");
                return true;
            case "ConsultarDI.do":
                consultar(ex);
                return true;
            case "ConsultarDiXml.do":
                dsiXml(ex);
                return true;
            default:
                return false;
        }
    }

    private void transmitir(HttpExchange ex, String certificate) throws IOException {
        GovernmentSitesServer.Part arquivo = GovernmentSitesServer.multipart(ex).get("arquivo");
        List<DiPages.Erro> erros = new ArrayList<DiPages.Erro>();
        DiPages.Dados dados = arquivo == null ? null : DiPages.lerXml(arquivo.content, "declaracaoSimplificada", erros);
        if (arquivo == null) {
            erros.add(new DiPages.Erro("Arquivo", "arquivo", "Arquivo não informado."));
        }
        if (!erros.isEmpty()) {
            StringBuilder linhas = new StringBuilder("<fieldset><legend>Erros de validação</legend><table>");
            for (DiPages.Erro erro : erros) {
                linhas.append("<tr><td>").append(esc(erro.ocorrencia)).append("</td><td>").append(esc(erro.campo))
                        .append("</td><td>").append(esc(erro.motivo)).append("</td></tr>");
            }
            html(ex, 200, "Erros de validação", linhas.append("</table></fieldset>").toString());
            return;
        }
        String transmissao = DiPages.comDigito(String.valueOf(200000000 + transmissoes.size() + 1));
        int sequencia = dsis.size() + 1;
        String numero = DiPages.comDigito(String.format("%02d%07d", hoje.getYear() % 100, sequencia));
        // The channel follows only the order of registration in a fixed cycle of three: DSI 1 is
        // green, 2 yellow, 3 red, and 4 green again. Siscomex instead picks the channel through
        // the Receita Federal's risk parametrisation.
        Dsi dsi = new Dsi(numero, transmissao, certificate, dados, hoje, CANAIS[(sequencia - 1) % CANAIS.length]);
        transmissoes.put(transmissao, dsi);
        dsis.put(numero, dsi);
        String formatada = formatar(transmissao, "#########-#");
        html(ex, 200, "DSI transmitida", "<form method=\"post\" action=\"ConsultarDiagnostico.do\"><table>"
                + "<tr><td>DSI transmitida. Número da transmissão:</td><td>" + formatada + "</td></tr>"
                + "<tr><td>Identificação do rascunho:</td><td>" + dsi.rascunho + "</td></tr></table>"
                + "<input type=\"hidden\" name=\"xml\" value=\"" + formatada + "@" + dsi.rascunho + "\">"
                + "<input type=\"submit\" value=\"Consultar diagnóstico\"></form>");
    }

    /** The DSI of the transmission asked, if the draft's identification, when given, is its own. */
    private Dsi transmissao(Map<String, List<String>> params) {
        Dsi dsi = transmissoes.get(digits(first(params, "nrTransmissao")));
        String rascunho = first(params, "identificacaoRascunho");
        return dsi == null || (!rascunho.isEmpty() && !rascunho.equals(dsi.rascunho)) ? null : dsi;
    }

    private void diagnostico(HttpExchange ex) throws IOException {
        Dsi dsi = transmissao(SiscomexImportSite.params(ex));
        if (dsi == null) {
            html(ex, 200, "Diagnóstico", "<h1>Transmissão não encontrada</h1>");
            return;
        }
        html(ex, 200, "Diagnóstico", "<table id=\"diagnostico\"><tr><td>Transmissão</td><td>" + formatar(dsi.transmissao, "#########-#")
                + "</td><td>" + REGISTRADA + "</td></tr><tr><td>DSI</td><td>" + formatar(dsi.numero, "##/#######-#") + "</td></tr></table>"
                + "<input type=\"hidden\" name=\"identificacaoRascunho\" value=\"" + dsi.rascunho + "\">");
    }

    private void diagnosticoXml(HttpExchange ex) throws IOException {
        Dsi dsi = transmissao(SiscomexImportSite.params(ex));
        if (dsi == null) {
            html(ex, 200, "Diagnóstico", "<h1>Transmissão não encontrada</h1>");
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<diagnostico>\n"
                + "  <numeroTransmissao>" + dsi.transmissao + "</numeroTransmissao>\n"
                + "  <identificacaoRascunho>" + dsi.rascunho + "</identificacaoRascunho>\n"
                + "  <situacao>" + REGISTRADA + "</situacao>\n"
                + "  <numeroDSI>" + dsi.numero + "</numeroDSI>\n"
                + "  <dataRegistro>" + dsi.registro.format(AAAAMMDD) + "</dataRegistro>\n</diagnostico>\n";
        SiscomexImportSite.download(ex, dsi.transmissao + ".xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The DSI consultation (consultaOuExtrato C) or its extract in PDF (E). */
    private void consultar(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = SiscomexImportSite.params(ex);
        Dsi dsi = dsis.get(digits(first(params, "nrDeclaracao")));
        if (dsi == null) {
            html(ex, 200, "Consultar DSI", "<p>Declaração não encontrada.</p>");
            return;
        }
        String numero = formatar(dsi.numero, "##/#######-#");
        String registro = dsi.registro.format(SiscomexImportSite.DATA);
        String desembaraco = dsi.desembaraco() == null ? "" : dsi.desembaraco().format(SiscomexImportSite.DATA);
        if ("E".equals(first(params, "consultaOuExtrato"))) {
            List<String> linhas = new ArrayList<String>(Arrays.asList("EXTRATO DA DECLARACAO SIMPLIFICADA DE IMPORTACAO",
                    "Declaracao: " + numero, "Data do registro: " + registro,
                    "Importador: " + formatar(dsi.dados.importador, "##.###.###/####-##") + " " + dsi.dados.nome,
                    "URF de despacho: " + dsi.urf(), "Canal: " + dsi.canal(), "Situacao: " + dsi.situacao(),
                    "Data do desembaraco: " + desembaraco));
            for (String[] adicao : dsi.dados.adicoes) {
                linhas.add("Adicao " + adicao[0] + " - NCM " + adicao[1]);
            }
            SiscomexImportSite.download(ex, "ExtratoDSI_" + dsi.numero + ".pdf", Pdf.texto(linhas));
            return;
        }
        html(ex, 200, "Consultar DSI", "<h2>Declaração Simplificada de Importação " + numero + "</h2>"
                + "<table id=\"idTableSituacaoEntregaCarga\">"
                + "<tr><td class=\"pergunta\">Situação do despacho:</td><td class=\"resposta\">" + esc(dsi.situacao()) + "</td></tr>"
                + "<tr><td class=\"pergunta\">Data do desembaraço:</td><td class=\"resposta\">" + desembaraco + "</td></tr></table>"
                + "<table id=\"idTableDadosDespacho\">"
                + "<tr><td class=\"pergunta\">URF de despacho:</td><td class=\"resposta\">" + esc(dsi.urf()) + "</td></tr>"
                + "<tr><td class=\"pergunta\">Canal:</td><td class=\"resposta\">" + dsi.canal() + "</td></tr>"
                + "<tr><td class=\"pergunta\">Data do registro:</td><td class=\"resposta\">" + registro + "</td></tr></table>"
                + "<form method=\"post\" action=\"ConsultarDiXml.do\"><input type=\"hidden\" name=\"xml\" value=\"" + numero + "\">"
                + "<input type=\"submit\" value=\"XML\"></form>");
    }

    private void dsiXml(HttpExchange ex) throws IOException {
        List<Dsi> achadas = new ArrayList<Dsi>();
        for (String xml : all(SiscomexImportSite.params(ex), "xml")) {
            Dsi dsi = dsis.get(digits(xml.split("@")[0]));
            if (dsi != null && !achadas.contains(dsi)) {
                achadas.add(dsi);
            }
        }
        if (achadas.isEmpty()) {
            html(ex, 200, "Consultar DSI", "<p>Nenhuma declaração selecionada.</p>");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListaDeclaracoes>\n");
        for (Dsi dsi : achadas) {
            xml.append("  <declaracaoSimplificada>\n");
            xml.append("    <numeroDSI>").append(dsi.numero).append("</numeroDSI>\n");
            xml.append("    <dataRegistro>").append(dsi.registro.format(AAAAMMDD)).append("</dataRegistro>\n");
            xml.append("    <importadorNumero>").append(dsi.dados.importador).append("</importadorNumero>\n");
            xml.append("    <importadorNome>").append(esc(dsi.dados.nome)).append("</importadorNome>\n");
            xml.append("    <urfDespachoCodigo>").append(dsi.urf[0]).append("</urfDespachoCodigo>\n");
            xml.append("    <urfDespachoNome>").append(esc(dsi.urf[1])).append("</urfDespachoNome>\n");
            xml.append("    <canalSelecao>").append(dsi.canal()).append("</canalSelecao>\n");
            xml.append("    <situacaoDespacho>").append(esc(dsi.situacao())).append("</situacaoDespacho>\n");
            for (String[] adicao : dsi.dados.adicoes) {
                xml.append("    <adicao>\n      <numeroAdicao>").append(adicao[0]).append("</numeroAdicao>\n")
                        .append("      <dadosMercadoriaCodigoNcm>").append(adicao[1]).append("</dadosMercadoriaCodigoNcm>\n    </adicao>\n");
            }
            xml.append("  </declaracaoSimplificada>\n");
        }
        String nome = "DSI_" + achadas.get(0).numero + (achadas.size() > 1 ? "_" + achadas.size() : "") + ".xml";
        SiscomexImportSite.download(ex, nome, xml.append("</ListaDeclaracoes>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}

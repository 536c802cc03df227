/*
 * STAND-IN for the DI pages of the Siscomex Web import site (importacaoweb-7), part of
 * SiscomexImportSite. It keeps the DI files sent (by TXT or XML "estrutura propria" file, upload
 * field "arquivo"), gives each a transmission number, and diagnoses it on the first consultation:
 * that one answers "Protocolo Em Processamento", the next ones the result. A DI whose cargo arrival
 * is not informed gets an impediment report, which RegistrarDiagnostico registrar=S overrides; else
 * it is registered at once with a DI number, a channel (verde, amarelo, vermelho in turn) and cleared
 * at the URF of dispatch on its registration date. Clearance status, extract PDF and DI XML (by
 * number, by period and importer, by a list of numbers) are answered from the DIs it keeps.
 *
 * The files it reads (one DI each; field names of the DI XML of the site):
 *   XML: <ListaDeclaracoes><declaracaoImportacao> importadorNumero (CNPJ), importadorNome,
 *        urfDespachoCodigo, cargaDataChegada (yyyyMMdd, optional), and one or more
 *        <adicao> numeroAdicao (3 digits), dadosMercadoriaCodigoNcm (8 digits) </adicao>
 *   TXT: one "campo=valor" a line with the same names, each adicao as "adicao=<numero>;<ncm>".
 */
package com.dortevan.suitegtm.stubs.siscomex;

import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.all;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.digits;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.esc;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.first;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.html;

import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DiPages implements SiscomexImportSite.Pages {

    static final String EM_PROCESSAMENTO = "Protocolo Em Processamento";
    static final String REGISTRADA = "Declaração Registrada";
    static final String IMPEDIMENTO = "Relatório de Impedimento";
    static final String NAO_REGISTRADA = "Declaração Não Registrada";

    /** The URFs of dispatch the site knows: code, name, customs officer in charge. */
    private static final String[][] URFS = {
        {"0817600", "ALF - PORTO DE SANTOS", "MARIA APARECIDA SOUZA"},
        {"0817700", "ALF - AEROPORTO INTERNACIONAL DE SAO PAULO", "JOAO CARLOS PEREIRA"},
        {"0717600", "ALF - PORTO DO RIO DE JANEIRO", "ANA LUCIA FERREIRA"},
    };

    private static final String[] CANAIS = {"VERDE", "AMARELO", "VERMELHO"};

    private static final DateTimeFormatter AAAAMMDD = DateTimeFormatter.BASIC_ISO_DATE;

    /** The data of a DI file. */
    static final class Dados {
        String importador = "";
        String nome = "";
        String urf = "";
        String chegada = "";
        final List<String[]> adicoes = new ArrayList<String[]>();
    }

    /** An error found in a DI file: where (declaration or addition), field, reason. */
    static final class Erro {
        final String ocorrencia;
        final String campo;
        final String motivo;

        Erro(String ocorrencia, String campo, String motivo) {
            this.ocorrencia = ocorrencia;
            this.campo = campo;
            this.motivo = motivo;
        }
    }

    /** A DI file transmitted, and its diagnosis. */
    public static final class Transmissao {
        private final String numero;
        private final String rascunho;
        private final String certificado;
        private final Dados dados;
        private String situacao = EM_PROCESSAMENTO;
        private String impedimento;
        private Declaracao declaracao;

        Transmissao(String numero, String rascunho, String certificado, Dados dados) {
            this.numero = numero;
            this.rascunho = rascunho;
            this.certificado = certificado;
            this.dados = dados;
        }

        /** Ten digits. */
        public String numero() {
            return numero;
        }

        /** The certificate that sent it. */
        public String certificado() {
            return certificado;
        }

        public String situacao() {
            return situacao;
        }

        public Declaracao declaracao() {
            return declaracao;
        }
    }

    /** A registered DI. */
    public static final class Declaracao {
        private final String numero;
        private final Transmissao transmissao;
        private final LocalDate registro;
        private final String canal;
        private final String[] urf;

        Declaracao(String numero, Transmissao transmissao, LocalDate registro, String canal, String[] urf) {
            this.numero = numero;
            this.transmissao = transmissao;
            this.registro = registro;
            this.canal = canal;
            this.urf = urf;
        }

        /** Ten digits. */
        public String numero() {
            return numero;
        }

        public String transmissao() {
            return transmissao.numero;
        }

        public String importador() {
            return transmissao.dados.importador;
        }

        public LocalDate registro() {
            return registro;
        }

        public String canal() {
            return canal;
        }

        public String urf() {
            return urf[0] + " - " + urf[1];
        }

        public String fiscal() {
            return urf[2];
        }
    }

    private final LocalDate hoje;
    private final Map<String, Transmissao> transmissoes = new LinkedHashMap<String, Transmissao>();
    private final Map<String, Declaracao> declaracoes = new LinkedHashMap<String, Declaracao>();

    DiPages(LocalDate hoje) {
        this.hoje = hoje;
    }

    public synchronized List<Transmissao> transmissoes() {
        return new ArrayList<Transmissao>(transmissoes.values());
    }

    public synchronized List<Declaracao> declaracoes() {
        return new ArrayList<Declaracao>(declaracoes.values());
    }

    @Override
    public synchronized boolean answer(HttpExchange ex, String page, String certificate) throws IOException {
        switch (page) {
            case "EstruturaPropriaMenu.do":
                String xml = first(SiscomexImportSite.params(ex), "xml");
                String action = "s".equals(xml) ? "TransmitirDeclaracaoXml.do" : "TransmitirDeclaracao.do";
                html(ex, 200, "Estrutura Própria", "<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + action
                        + "\"><input type=\"file\" name=\"arquivo\"><input type=\"submit\" value=\"Transmitir\"></form>");
                return true;
            case "TransmitirDeclaracao.do":
                transmitirTxt(ex, certificate);
                return true;
            case "TransmitirDeclaracaoXml.do":
                transmitirXml(ex, certificate);
                return true;
            case "ConsultarDiagnostico.do":
                Transmissao transmissao = transmissao(SiscomexImportSite.params(ex));
                String mostrada = transmissao == null ? null : consultar(transmissao);
                html(ex, 200, "Diagnóstico", diagnostico(transmissao, mostrada));
                return true;
            case "ConsultarDiagnosticoXml.do":
                diagnosticoXml(ex);
                return true;
            case "RegistrarDiagnostico.do":
                registrarDiagnostico(ex);
                return true;
            case "AcompanharSituacaoDespachoMenu.do":
                html(ex, 200, "Acompanhar Situação do Despacho", "<form method=\"post\" action=\"AcompanharSituacaoDespacho.do\">"
                        + "<input type=\"hidden\" name=\"fase\" value=\"a\"><textarea name=\"declaracoesArray\"></textarea></form>");
                return true;
            case "AcompanharSituacaoDespacho.do":
                situacaoDespacho(ex);
                return true;
            case "ExtratoDI.do":
                extrato(ex);
                return true;
            case "ConsultarDIMenu.do":
                html(ex, 200, "Consultar DI", "<form method=\"post\" action=\"ConsultarDI.do\"><input type=\"hidden\" name=\"perfil\""
                        + " value=\"IMPORTADOR\"><input name=\"nrDeclaracao\"><input name=\"inicioConsulta\"><input name=\"fimConsulta\">"
                        + "<input name=\"cnpjImport\"><input type=\"submit\" name=\"enviar\" value=\"Consultar\"></form>");
                return true;
            case "ConsultarDI.do":
                consultarDi(ex);
                return true;
            case "ConsultarDiXml.do":
                diXml(ex);
                return true;
            default:
                return false;
        }
    }

    private void transmitirTxt(HttpExchange ex, String certificate) throws IOException {
        GovernmentSitesServer.Part arquivo = GovernmentSitesServer.multipart(ex).get("arquivo");
        List<Erro> erros = new ArrayList<Erro>();
        Dados dados = arquivo == null ? null : lerTxt(new String(arquivo.content, StandardCharsets.ISO_8859_1), erros);
        if (arquivo == null) {
            erros.add(new Erro("Arquivo", "arquivo", "Arquivo não informado."));
        }
        if (erros.isEmpty()) {
            Transmissao transmissao = transmitir(dados, certificate);
            html(ex, 200, "Transmissão", "<table id=\"TABLE_1\"><tr><th colspan=\"2\">Declaração transmitida</th></tr>"
                    + "<tr><td>Número da transmissão</td><td>" + formatar(transmissao.numero, "#########-#") + "</td></tr></table>");
            return;
        }
        StringBuilder linhas = new StringBuilder("<table id=\"tabListaDI\"><tr><th>Campo</th><th>Erro</th></tr>");
        for (Erro erro : erros) {
            linhas.append("<tr><td>").append(esc(erro.campo)).append("</td><td>").append(esc(erro.motivo)).append("</td></tr>");
        }
        html(ex, 200, "Erros na declaração", linhas.append("</table>").toString());
    }

    private void transmitirXml(HttpExchange ex, String certificate) throws IOException {
        GovernmentSitesServer.Part arquivo = GovernmentSitesServer.multipart(ex).get("arquivo");
        List<Erro> erros = new ArrayList<Erro>();
        Dados dados = arquivo == null ? null : lerXml(arquivo.content, erros);
        if (arquivo == null) {
            erros.add(new Erro("Arquivo", "arquivo", "Arquivo não informado."));
        }
        if (erros.isEmpty()) {
            Transmissao transmissao = transmitir(dados, certificate);
            html(ex, 200, "Transmissão", "<div id=\"corpo\"><table><tr><td>Declaração transmitida. Número da transmissão:</td><td>"
                    + formatar(transmissao.numero, "#########-#") + "</td></tr></table><input type=\"button\" value=\"Consultar\""
                    + " onclick=\"onClickButtonConsulta('" + transmissao.numero + "')\"></div>");
            return;
        }
        String indent = "; vertical-align: top;\"";
        StringBuilder linhas = new StringBuilder("<div id=\"corpo\"><fieldset><legend>Erros de validação</legend><table>"
                + "<tr><th colspan=\"2\">Erros encontrados no arquivo</th></tr><tr><td colspan=\"2\">"
                + esc(arquivo == null ? "" : arquivo.fileName) + "</td></tr>");
        String ocorrencia = null;
        for (Erro erro : erros) {
            if (!erro.ocorrencia.equals(ocorrencia)) {
                ocorrencia = erro.ocorrencia;
                linhas.append("<tr><td style=\"text-indent: 30px").append(indent).append(">").append(esc(ocorrencia)).append("</td></tr>");
            }
            linhas.append("<tr><td style=\"text-indent: ").append(ocorrencia.startsWith("Adição") ? "90px" : "60px").append(indent)
                    .append(">").append(esc(erro.campo)).append("</td><td><table><tr><td>").append(esc(erro.motivo))
                    .append("</td></tr></table></td></tr>");
        }
        html(ex, 200, "Erros de validação", linhas.append("</table></fieldset></div>").toString());
    }

    private Transmissao transmitir(Dados dados, String certificate) {
        String numero = comDigito(String.valueOf(100000000 + transmissoes.size() + 1));
        Transmissao transmissao = new Transmissao(numero, "R" + numero, certificate, dados);
        transmissoes.put(numero, transmissao);
        return transmissao;
    }

    /** A consultation of the diagnosis: the first one finds the transmission in processing and processes it. */
    private String consultar(Transmissao transmissao) {
        String mostrada = transmissao.situacao;
        if (EM_PROCESSAMENTO.equals(transmissao.situacao)) {
            if (transmissao.dados.chegada.isEmpty()) {
                transmissao.situacao = IMPEDIMENTO;
                transmissao.impedimento = "Carga não informada como presente na URF de despacho (registro antecipado).";
            } else {
                registrar(transmissao);
            }
        }
        return mostrada;
    }

    private void registrar(Transmissao transmissao) {
        int sequencia = declaracoes.size() + 1;
        String numero = comDigito(String.format("%02d%07d", hoje.getYear() % 100, sequencia));
        Declaracao declaracao = new Declaracao(numero, transmissao, hoje, CANAIS[(sequencia - 1) % CANAIS.length],
                urf(transmissao.dados.urf));
        declaracoes.put(numero, declaracao);
        transmissao.declaracao = declaracao;
        transmissao.situacao = REGISTRADA;
        transmissao.impedimento = null;
    }

    private Transmissao transmissao(Map<String, List<String>> params) {
        return transmissoes.get(digits(first(params, "nrTransmissao")));
    }

    /** The diagnosis page, as the transmission was shown (mostrada) at this consultation. */
    private String diagnostico(Transmissao transmissao, String mostrada) {
        String numero = transmissao == null ? "" : formatar(transmissao.numero, "#########-#");
        boolean resultado = transmissao != null && !EM_PROCESSAMENTO.equals(mostrada);
        Declaracao declaracao = resultado ? transmissao.declaracao : null;
        StringBuilder page = new StringBuilder("<form id=\"registrarDiagnostico\" method=\"post\" action=\"RegistrarDiagnostico.do\">");
        page.append("<table><tr><td><label>Número da declaração: ");
        if (declaracao != null) {
            page.append("<b>").append(formatar(declaracao.numero, "##/#######-#")).append("</b>");
        }
        page.append("</label></td></tr></table>");
        page.append("<input type=\"hidden\" id=\"identificacaoRascunho\" name=\"identificacaoRascunho\" value=\"")
                .append(transmissao == null ? "" : transmissao.rascunho).append("\">");
        page.append("<input type=\"hidden\" name=\"nrTransmissao\" value=\"").append(numero).append("\">");
        page.append("<input type=\"button\" name=\"xml\" value=\"Arquivo XML\" onclick=\"baixarXml('").append(numero).append("')\">");
        page.append("<table><tr><td>Transmissão: ").append(numero).append("</td></tr></table>");
        page.append("<table><tr><td><h1>").append(transmissao == null ? "Transmissão não encontrada" : esc(mostrada))
                .append("</h1></td></tr></table>");
        page.append("<table><tr><td>Transmissão</td><td>").append(numero).append("</td><td>")
                .append(transmissao == null ? "" : esc(mostrada)).append("</td></tr></table>");
        if (resultado && IMPEDIMENTO.equals(transmissao.situacao)) {
            page.append("<table><tr><td>").append(esc(transmissao.impedimento)).append("</td></tr></table>");
            page.append("<input type=\"submit\" id=\"registrar\" value=\"Registrar a declaração mesmo assim\">");
        }
        return page.append("</form>").toString();
    }

    private void diagnosticoXml(HttpExchange ex) throws IOException {
        Transmissao transmissao = transmissao(SiscomexImportSite.params(ex));
        if (transmissao == null) {
            html(ex, 200, "Diagnóstico", "<h1>Transmissão não encontrada</h1>");
            return;
        }
        String mostrada = consultar(transmissao);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<diagnostico>\n");
        xml.append("  <numeroTransmissao>").append(transmissao.numero).append("</numeroTransmissao>\n");
        xml.append("  <situacao>").append(esc(mostrada)).append("</situacao>\n");
        if (!EM_PROCESSAMENTO.equals(mostrada) && transmissao.declaracao != null) {
            xml.append("  <numeroDI>").append(transmissao.declaracao.numero).append("</numeroDI>\n");
        }
        if (!EM_PROCESSAMENTO.equals(mostrada) && transmissao.impedimento != null) {
            xml.append("  <impedimento>").append(esc(transmissao.impedimento)).append("</impedimento>\n");
        }
        SiscomexImportSite.download(ex, transmissao.numero + ".xml", xml.append("</diagnostico>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void registrarDiagnostico(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = SiscomexImportSite.params(ex);
        Transmissao transmissao = transmissao(params);
        if (transmissao != null && IMPEDIMENTO.equals(transmissao.situacao)
                && transmissao.rascunho.equals(first(params, "identificacaoRascunho"))) {
            if ("S".equalsIgnoreCase(first(params, "registrar"))) {
                registrar(transmissao);
            } else {
                transmissao.situacao = NAO_REGISTRADA;
            }
        }
        html(ex, 200, "Diagnóstico", diagnostico(transmissao, transmissao == null ? null : transmissao.situacao));
    }

    private void situacaoDespacho(HttpExchange ex) throws IOException {
        StringBuilder page = new StringBuilder();
        for (String numero : all(SiscomexImportSite.params(ex), "declaracoesArray")) {
            Declaracao declaracao = declaracoes.get(digits(numero));
            if (declaracao == null) {
                continue;
            }
            page.append("<div id=\"").append(declaracao.numero).append("\"><h2>Declaração ")
                    .append(formatar(declaracao.numero, "##/#######-#")).append("</h2><div class=\"conteudo-frame\"><table>");
            page.append("<tr><td>Situação: <b>DESEMBARACADA</b></td></tr>");
            page.append("<tr><td>URFB de Despacho</td><td>").append(esc(declaracao.urf())).append("</td></tr>");
            page.append("<tr><td>Canal</td><td></td><td>").append(declaracao.canal).append("</td></tr>");
            page.append("<tr><td>Fiscal Responsável</td><td>").append(esc(declaracao.fiscal())).append("</td></tr>");
            page.append("<tr><td>Data de Desembaraço</td><td>").append(declaracao.registro.format(SiscomexImportSite.DATA))
                    .append("</td></tr>");
            page.append("</table></div></div>");
        }
        html(ex, 200, "Situação do Despacho", page.length() == 0 ? "<p>Nenhuma declaração encontrada.</p>" : page.toString());
    }

    private void extrato(HttpExchange ex) throws IOException {
        Declaracao declaracao = declaracoes.get(digits(first(SiscomexImportSite.params(ex), "nrDeclaracao")));
        if (declaracao == null) {
            html(ex, 200, "Extrato da DI", "<p>Declaração não encontrada.</p>");
            return;
        }
        Dados dados = declaracao.transmissao.dados;
        List<String> linhas = new ArrayList<String>(Arrays.asList("EXTRATO DA DECLARACAO DE IMPORTACAO",
                "Declaracao: " + formatar(declaracao.numero, "##/#######-#"),
                "Data do registro: " + declaracao.registro.format(SiscomexImportSite.DATA),
                "Importador: " + formatar(dados.importador, "##.###.###/####-##") + " " + dados.nome,
                "URF de despacho: " + declaracao.urf(), "Canal: " + declaracao.canal));
        for (String[] adicao : dados.adicoes) {
            linhas.add("Adicao " + adicao[0] + " - NCM " + adicao[1]);
        }
        SiscomexImportSite.download(ex, "ExtratoDI_" + declaracao.numero + ".pdf", Pdf.texto(linhas));
    }

    /** The DIs asked by number, by a list of numbers, or by period and importer. */
    private List<Declaracao> procurar(Map<String, List<String>> params) {
        List<Declaracao> achadas = new ArrayList<Declaracao>();
        List<String> numeros = new ArrayList<String>(all(params, "listaNrsDeclaracao"));
        if (!first(params, "nrDeclaracao").isEmpty()) {
            numeros.add(first(params, "nrDeclaracao"));
        }
        for (String numero : numeros) {
            if (declaracoes.containsKey(digits(numero))) {
                achadas.add(declaracoes.get(digits(numero)));
            }
        }
        if (numeros.isEmpty() && !first(params, "inicioConsulta").isEmpty()) {
            try {
                LocalDate inicio = LocalDate.parse(first(params, "inicioConsulta"), SiscomexImportSite.DATA);
                LocalDate fim = LocalDate.parse(first(params, "fimConsulta"), SiscomexImportSite.DATA);
                for (Declaracao declaracao : declaracoes.values()) {
                    if (!declaracao.registro.isBefore(inicio) && !declaracao.registro.isAfter(fim)
                            && declaracao.importador().equals(digits(first(params, "cnpjImport")))) {
                        achadas.add(declaracao);
                    }
                }
            } catch (DateTimeParseException e) {
                return achadas;
            }
        }
        return achadas;
    }

    private void consultarDi(HttpExchange ex) throws IOException {
        List<Declaracao> achadas = procurar(SiscomexImportSite.params(ex));
        if (achadas.isEmpty()) {
            html(ex, 200, "Consultar DI", "<p>Nenhuma declaração encontrada.</p>");
            return;
        }
        StringBuilder page = new StringBuilder("<form method=\"post\" action=\"ConsultarDiXml.do\"><table>");
        for (Declaracao declaracao : achadas) {
            String numero = formatar(declaracao.numero, "##/#######-#");
            page.append("<tr><td class=\"tituloDI\">Declaração ").append(numero).append(" - Retificação 00</td><td>")
                    .append("<input type=\"checkbox\" name=\"xml\" value=\"").append(numero).append("@00\"></td></tr>");
        }
        html(ex, 200, "Consultar DI", page.append("</table><input type=\"submit\" value=\"XML\"></form>").toString());
    }

    private void diXml(HttpExchange ex) throws IOException {
        List<Declaracao> achadas = new ArrayList<Declaracao>();
        for (String xml : all(SiscomexImportSite.params(ex), "xml")) {
            Declaracao declaracao = declaracoes.get(digits(xml.split("@")[0]));
            if (declaracao != null && !achadas.contains(declaracao)) {
                achadas.add(declaracao);
            }
        }
        if (achadas.isEmpty()) {
            html(ex, 200, "Consultar DI", "<p>Nenhuma declaração selecionada.</p>");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListaDeclaracoes>\n");
        for (Declaracao declaracao : achadas) {
            Dados dados = declaracao.transmissao.dados;
            xml.append("  <declaracaoImportacao>\n");
            xml.append("    <numeroDI>").append(declaracao.numero).append("</numeroDI>\n");
            xml.append("    <dataRegistro>").append(declaracao.registro.format(AAAAMMDD)).append("</dataRegistro>\n");
            xml.append("    <importadorNumero>").append(dados.importador).append("</importadorNumero>\n");
            xml.append("    <importadorNome>").append(esc(dados.nome)).append("</importadorNome>\n");
            xml.append("    <urfDespachoCodigo>").append(declaracao.urf[0]).append("</urfDespachoCodigo>\n");
            xml.append("    <urfDespachoNome>").append(esc(declaracao.urf[1])).append("</urfDespachoNome>\n");
            xml.append("    <canalSelecao>").append(declaracao.canal).append("</canalSelecao>\n");
            for (String[] adicao : dados.adicoes) {
                xml.append("    <adicao>\n      <numeroAdicao>").append(adicao[0]).append("</numeroAdicao>\n")
                        .append("      <dadosMercadoriaCodigoNcm>").append(adicao[1]).append("</dadosMercadoriaCodigoNcm>\n    </adicao>\n");
            }
            xml.append("  </declaracaoImportacao>\n");
        }
        String nome = "DI_" + achadas.get(0).numero + (achadas.size() > 1 ? "_" + achadas.size() : "") + ".xml";
        SiscomexImportSite.download(ex, nome, xml.append("</ListaDeclaracoes>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Dados lerTxt(String texto, List<Erro> erros) {
        Dados dados = new Dados();
        for (String linha : texto.split("\r?\n")) {
            int eq = linha.indexOf('=');
            if (linha.trim().isEmpty() || eq < 0) {
                continue;
            }
            String campo = linha.substring(0, eq).trim();
            String valor = linha.substring(eq + 1).trim();
            if (campo.equals("adicao")) {
                String[] adicao = valor.split(";", -1);
                dados.adicoes.add(new String[] {adicao[0].trim(), adicao.length > 1 ? adicao[1].trim() : ""});
            } else {
                campo(dados, campo, valor);
            }
        }
        validar(dados, erros);
        return dados;
    }

    private static Dados lerXml(byte[] arquivo, List<Erro> erros) {
        Dados dados = new Dados();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element raiz = factory.newDocumentBuilder().parse(new ByteArrayInputStream(arquivo)).getDocumentElement();
            NodeList declaracoes = raiz.getElementsByTagName("declaracaoImportacao");
            if (!raiz.getTagName().equals("ListaDeclaracoes") || declaracoes.getLength() != 1) {
                erros.add(new Erro("Arquivo", "ListaDeclaracoes", "O arquivo deve ter uma declaracaoImportacao em ListaDeclaracoes."));
                return dados;
            }
            for (Node filho = declaracoes.item(0).getFirstChild(); filho != null; filho = filho.getNextSibling()) {
                if (!(filho instanceof Element)) {
                    continue;
                }
                Element campo = (Element) filho;
                if (campo.getTagName().equals("adicao")) {
                    dados.adicoes.add(new String[] {texto(campo, "numeroAdicao"), texto(campo, "dadosMercadoriaCodigoNcm")});
                } else {
                    campo(dados, campo.getTagName(), campo.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            erros.add(new Erro("Arquivo", "XML", "Arquivo XML mal formado: " + e.getMessage()));
            return dados;
        }
        validar(dados, erros);
        return dados;
    }

    private static String texto(Element pai, String nome) {
        NodeList nos = pai.getElementsByTagName(nome);
        return nos.getLength() == 0 ? "" : nos.item(0).getTextContent().trim();
    }

    private static void campo(Dados dados, String campo, String valor) {
        if (campo.equals("importadorNumero")) {
            dados.importador = valor;
        } else if (campo.equals("importadorNome")) {
            dados.nome = valor;
        } else if (campo.equals("urfDespachoCodigo")) {
            dados.urf = valor;
        } else if (campo.equals("cargaDataChegada")) {
            dados.chegada = valor;
        }
    }

    private static void validar(Dados dados, List<Erro> erros) {
        if (!dados.importador.matches("\\d{14}")) {
            erros.add(new Erro("Declaração", "importadorNumero", "CNPJ do importador inválido: deve ter 14 dígitos."));
        }
        if (urf(dados.urf) == null) {
            erros.add(new Erro("Declaração", "urfDespachoCodigo", "URF de despacho inexistente: " + dados.urf + "."));
        }
        if (!dados.chegada.isEmpty()) {
            try {
                LocalDate.parse(dados.chegada, AAAAMMDD);
            } catch (DateTimeParseException e) {
                erros.add(new Erro("Declaração", "cargaDataChegada", "Data de chegada da carga inválida: " + dados.chegada + "."));
            }
        }
        if (dados.adicoes.isEmpty()) {
            erros.add(new Erro("Declaração", "adicao", "A declaração deve ter ao menos uma adição."));
        }
        for (String[] adicao : dados.adicoes) {
            String ocorrencia = "Adição " + adicao[0];
            if (!adicao[0].matches("\\d{3}")) {
                erros.add(new Erro(ocorrencia, "numeroAdicao", "Número da adição inválido: deve ter 3 dígitos."));
            }
            if (!adicao[1].matches("\\d{8}")) {
                erros.add(new Erro(ocorrencia, "dadosMercadoriaCodigoNcm", "NCM inexistente: " + adicao[1] + "."));
            }
        }
    }

    static String[] urf(String codigo) {
        for (String[] urf : URFS) {
            if (urf[0].equals(codigo)) {
                return urf;
            }
        }
        return null;
    }

    /** The number with its check digit (modulo 11, weights 2.. from the right). */
    static String comDigito(String numero) {
        int soma = 0;
        for (int i = 0; i < numero.length(); i++) {
            soma += (numero.charAt(numero.length() - 1 - i) - '0') * (i + 2);
        }
        int digito = 11 - soma % 11;
        return numero + (digito >= 10 ? 0 : digito);
    }

    /** Fills the # of the mask with the digits, in order. */
    static String formatar(String numero, String mascara) {
        StringBuilder formatado = new StringBuilder();
        int i = 0;
        for (char c : mascara.toCharArray()) {
            if (c == '#') {
                formatado.append(i < numero.length() ? numero.charAt(i++) : ' ');
            } else {
                formatado.append(c);
            }
        }
        return formatado.toString();
    }
}

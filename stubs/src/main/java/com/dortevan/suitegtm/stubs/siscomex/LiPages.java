/*
 * STAND-IN for the LI pages (licença de importação, li_web-7) of the Siscomex Web import site, part
 * of SiscomexImportSite. It keeps the LI requests (solicitações) of each certificate: saved from the
 * new LI form (liweb_salvar_li_ajax.do gives an idLI), listed by identification and deleted while
 * they are drafts, registered (liweb_registrar_li_selecionada.do) or sent in a batch file (upload
 * field "arquivoLote"). Registering transmits the request (a transmission number) and diagnoses it:
 * a request missing a required field is refused with the list of errors and stays a draft; else it
 * gets an LI number, its anuências (one per processo anuente: deferred when the process number is
 * given, else in exigência) and the LI's situation (DEFERIDA, or EM EXIGENCIA while an anuência is).
 * A second LI with an identification already registered is refused without a diagnosis (the page
 * does not redirect). A batch (RLI...) is processed at the first consultation of its result, which
 * still answers "lote não processado"; the next ones hand out the result file. The LI page, the
 * consultations by number, period and NCM, the batch-file consultation, the extract PDF and the
 * cancellation (an LI is cancelled once) are answered from the LIs it keeps.
 *
 * The request fields it reads are those the robot sends in the form (see FORMULARIO) or the tags of
 * the LI XML of the batch (listaLicencasTransmissao/LicencaImportacao, see XML); the batch-file
 * consultation reads every numeroLI element of the file it gets.
 */
package com.dortevan.suitegtm.stubs.siscomex;

import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.all;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.digits;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.esc;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.first;
import static com.dortevan.suitegtm.stubs.siscomex.SiscomexImportSite.html;

import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.dortevan.suitegtm.stubs.portalunico.Json;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LiPages implements SiscomexImportSite.Pages {

    public static final String DEFERIDA = "DEFERIDA";
    public static final String EM_EXIGENCIA = "EM EXIGENCIA";
    public static final String CANCELADA = "CANCELADA";

    /** CPF of the company's legal representative, the user of its certificates. */
    static final String CPF_REPRESENTANTE = "52998224725";

    /** Request fields: name on the LI page, name in the form, tag of the LI XML. */
    private static final String[][] CAMPOS = {
        {"numeroIdentUsuario", "numeroIdentUsuario", "NrIdentUsuario"},
        {"tipoImportador", "tipoImportador", "CdTipoImportador"},
        {"numeroIdentImportador", "numeroIdentImportador", "NrImportador"},
        {"numeroLISubstituido", "numeroLISubstituido", "NrLiSubstituido"},
        {"cdPaisProcMerc", "cdPaisProcMerc", "CdPaisProcMerc"},
        {"cdUrfDespacho", "cdUrfDespacho", "CdUrfDespacho"},
        {"cdUrfEntrMerc", "cdUrfEntrada", "CdUrfEntrMerc"},
        {"txInfoCompl", "txInfoComplementar", "TxInfoCompl"},
        {"nomeFornecEstr", "nomeFornecEstr", "NmFornEstr"},
        {"edLogrFornecEstr", "edLogrFornecEstr", "EdLogrFornEstr"},
        {"edNumeroFornecEstr", "edNumeroFornecEstr", "EdNrFornEstr"},
        {"edComplFornecEstr", "edComplFornecEstr", "EdComplFornEstr"},
        {"edCidadeFornecEstr", "edCidadeFornecEstr", "EdCidadFornEstr"},
        {"edEstFornecEstr", "edEstFornecEstr", "EdEstadFornEstr"},
        {"cdPaisAquisMerc", "cdPaisAquisMerc", "CdPaisAquisMerc"},
        {"nomeFabricMerc", "nomeFabricMerc", "NmFabricanteMerc"},
        {"cdPaisOrigemMerc", "cdPaisOrigMerc", "CdPaisOrigMerc"},
        {"edLogrFabric", "edLogrFabric", "EdLogrFabric"},
        {"edNumeroFabric", "edNumeroFabric", "EdNrFabric"},
        {"edComplFabric", "edComplFabric", "EdComplFabric"},
        {"edCidadeFabric", "edCidadeFabric", "EdCidadFabric"},
        {"edEstadoFabric", "edEstadoFabric", "EdEstadoFabric"},
        {"cdSubItemNCM", "cdSubItemNCM", "CdMercadoriaNcm"},
        {"cdNaladiSh", "cdNaladiSh", "CdMercNaladiSh"},
        {"cdMoedaNegociada", "cdMoedaNegociada", "CdMoedaNegociada"},
        {"cdIncotermsVenda", "cdIncontermsVenda", "CdIncotermsVenda"},
        {"cdRegimeTributar", "cdRegimeTrib", "CdRegimeTributar"},
        {"cdFundLegRegime", "cdFundLegal", "CdFundLegRegime"},
        {"cdCobertCambial", "tipoCoberturaCambial", "CdCobertCambial"},
        {"cdModalidadePgto", "cdModalidade", "CdModalidadePgto"},
        {"quantidadeDiaLimitePgto", "quantidadeDiaLimitePgto", "QtDiaLimitePgto"},
        {"cdOrgaoFinInter", "cdOrgaoFimInter", "CdOrgaoFinInter"},
        {"cdMotivoSemCob", "cdMotivoSemCob", "CdMotivoSemCob"},
        {"cdTipoAcordoTar", "cdTipoAcordoTar", "CdTipoAcordoTar"},
        {"cdAcordoAladi", "cdAcordoAladi", "CdAcordoAladi"},
        {"inRegDrawback", "inRegDrawback", "InRegDrawback"},
        {"numeroRegDrawback", "numeroRegDrawback", "NrRegDrawback"},
        {"numeroAtoDrawback", "numeroAtoDrawback", "NrAtoDrawback"},
    };

    /** Goods fields: label on the LI page, key in the form's listaMercadorias, tag of DetalheMercComTratamento. */
    private static final String[][] MERCADORIA = {
        {"txDescDetalhadoMerc", "txDescDetalhadoMerc", "TxDescDetMerc"},
        {"nmUnMedidComer", "nmUnMedidComer", "NmUnMedidComer"},
        {"quantidadeMercUnComerc", "quantidadeMercUnComerc", "QtMercUnComerc"},
        {"valorUnidCondVenda", "valorUnidCondVenda", "VlUnidCondVenda"},
        {"quantidadeMedidaEstatistica", "quantidadeUnidEstatistica", "QtUnEstatistica"},
        {"valorTotalLocalEmbarque", "valorMercLocalEmb", "VltotLocalEmb"},
        {"itemACDrawbackSuspensao", "itemACDrawbackSuspensao", "NrItemDrawback"},
        {"marca", "marca", "TxMarca"},
        {"modelo", "modelo", "TxModelo"},
    };

    /** Decimal places of the goods values (the robot's file format has them implied). */
    private static final String[][] DECIMAIS = {
        {"quantidadeMercUnComerc", "5"}, {"valorUnidCondVenda", "7"}, {"quantidadeMedidaEstatistica", "5"},
        {"valorTotalLocalEmbarque", "2"},
    };

    /** Required fields of a request, and their names in the diagnosis. */
    private static final String[][] OBRIGATORIOS = {
        {"numeroIdentUsuario", "Identificação da solicitação"},
        {"numeroIdentImportador", "CNPJ do importador"},
        {"cdPaisProcMerc", "País de procedência"},
        {"cdUrfDespacho", "URF de despacho"},
        {"cdUrfEntrMerc", "URF de entrada"},
        {"nomeFornecEstr", "Nome do fornecedor estrangeiro"},
        {"cdPaisAquisMerc", "País de aquisição"},
        {"cdSubItemNCM", "NCM da mercadoria"},
        {"cdMoedaNegociada", "Moeda negociada"},
        {"cdIncotermsVenda", "Condição de venda (Incoterm)"},
        {"cdRegimeTributar", "Regime de tributação"},
        {"cdCobertCambial", "Cobertura cambial"},
    };

    /**
     * Only five countries are listed, so any other country code gets an empty name on the LI page
     * in this stub, while the Siscomex country table covers every country.
     */
    private static final String[][] PAISES = {
        {"023", "ALEMANHA"}, {"105", "BRASIL"}, {"160", "CHINA"}, {"249", "ESTADOS UNIDOS"}, {"399", "JAPAO"},
    };
    /**
     * Only three currencies are listed: any other currency code gets an empty name, and its symbol
     * on the goods values falls back to the code itself. The Siscomex currency table knows every
     * negotiated currency.
     */
    private static final String[][] MOEDAS = {{"220", "DOLAR DOS EUA", "USD"}, {"978", "EURO", "EUR"}, {"425", "IENE", "JPY"}};
    /**
     * Only five Incoterms are listed, unlike Siscomex, which also accepts terms such as DAP or
     * DDP. For any other code, the sale condition on the LI page shows the code on both sides of
     * the dash, e.g. "DAP-DAP".
     */
    private static final String[][] INCOTERMS = {
        {"EXW", "EX WORKS"}, {"FCA", "FREE CARRIER"}, {"FOB", "FREE ON BOARD"}, {"CFR", "COST AND FREIGHT"},
        {"CIF", "COST, INSURANCE AND FREIGHT"},
    };
    private static final String[][] REGIMES = {{"1", "RECOLHIMENTO INTEGRAL"}, {"3", "ISENCAO"}, {"5", "SUSPENSAO"}};
    private static final String[][] COBERTURAS = {
        {"1", "ATE 180 DIAS"}, {"2", "DE 181 A 360 DIAS"}, {"3", "ACIMA DE 360 DIAS"}, {"4", "SEM COBERTURA CAMBIAL"},
    };
    /**
     * Only five anuente bodies are known here. liweb_buscar_descricao.do answers an empty
     * description for any other code, and the anuência's body name is left empty. Siscomex has
     * more anuente bodies than these.
     */
    private static final String[][] ORGAOS = {
        {"ANVISA", "AGENCIA NACIONAL DE VIGILANCIA SANITARIA"},
        {"MAPA", "MINISTERIO DA AGRICULTURA E PECUARIA"},
        {"INMETRO", "INSTITUTO NACIONAL DE METROLOGIA, QUALIDADE E TECNOLOGIA"},
        {"DECEX", "DEPARTAMENTO DE OPERACOES DE COMERCIO EXTERIOR"},
        {"IBAMA", "INSTITUTO BRASILEIRO DO MEIO AMBIENTE E DOS RECURSOS NATURAIS RENOVAVEIS"},
    };

    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /** An anuência of a registered LI. */
    public static final class Anuencia {
        private final String orgao;
        private final String processo;
        private final String situacao;
        private final LocalDate data;
        private final LocalDate validade;
        private final String tratamento;
        private final String texto;

        Anuencia(String orgao, String processo, String ncm, LocalDate data) {
            this.orgao = orgao;
            this.processo = processo;
            this.situacao = processo.isEmpty() ? EM_EXIGENCIA : "DEFERIDO";
            this.data = data;
            this.validade = data.plusDays(60);
            this.tratamento = "LICENCIAMENTO NAO AUTOMATICO " + orgao + " - NCM " + DiPages.formatar(ncm, "####.##.##");
            this.texto = processo.isEmpty() ? "Informar o numero do processo no orgao anuente " + orgao + "."
                    : "Anuencia deferida no processo " + processo + ".";
        }

        public String orgao() {
            return orgao;
        }

        public String situacao() {
            return situacao;
        }

        public String texto() {
            return texto;
        }
    }

    /** An LI request: a draft until it is registered; refused requests stay drafts, with their diagnosis. */
    public static final class Licenca {
        private final String idLI;
        private final String certificado;
        private Map<String, String> campos = new LinkedHashMap<String, String>();
        private List<Map<String, String>> mercadorias = new ArrayList<Map<String, String>>();
        private List<String[]> anuentes = new ArrayList<String[]>();
        private boolean excluida;
        private String transmissao;
        private final List<String> erros = new ArrayList<String>();
        private String numero;
        private LocalDate registro;
        private String situacao;
        private LocalDate dataSituacao;
        private final List<Anuencia> anuencias = new ArrayList<Anuencia>();
        private LocalDate cancelamento;

        Licenca(String idLI, String certificado) {
            this.idLI = idLI;
            this.certificado = certificado;
        }

        public String idLI() {
            return idLI;
        }

        public String certificado() {
            return certificado;
        }

        public String identificacao() {
            return campo("numeroIdentUsuario");
        }

        public String campo(String nome) {
            String valor = campos.get(nome);
            return valor == null ? "" : valor;
        }

        /** Deleted from the drafts (liweb_excluir_solicitacao.do). */
        public boolean excluida() {
            return excluida;
        }

        /** Ten digits, or null while not registered. */
        public String numero() {
            return numero;
        }

        public String transmissao() {
            return transmissao;
        }

        public LocalDate registro() {
            return registro;
        }

        public String situacao() {
            return situacao;
        }

        public List<String> erros() {
            return new ArrayList<String>(erros);
        }

        public List<Anuencia> anuencias() {
            return new ArrayList<Anuencia>(anuencias);
        }

        boolean rascunho() {
            return numero == null && !excluida;
        }

        String ncm() {
            return digits(campo("cdSubItemNCM"));
        }
    }

    /** A batch file of LI requests. */
    public static final class Lote {
        private final String numero;
        private final LocalDateTime envio;
        private final List<Licenca> licencas = new ArrayList<Licenca>();
        private boolean processado;

        Lote(String numero, LocalDateTime envio) {
            this.numero = numero;
            this.envio = envio;
        }

        public String numero() {
            return numero;
        }

        public List<Licenca> licencas() {
            return new ArrayList<Licenca>(licencas);
        }

        public boolean processado() {
            return processado;
        }
    }

    private final LocalDate hoje;
    private final List<Licenca> licencas = new ArrayList<Licenca>();
    private final Map<String, Lote> lotes = new LinkedHashMap<String, Lote>();
    private int transmissoes;
    private int registradas;
    private int consultasLote;

    /**
     * The registration, situation, anuência and cancellation dates, and the year in LI and batch
     * numbers, all come from this fixed date rather than from the current day as on the live site.
     * Only a batch's send time is read from the clock.
     */
    LiPages(LocalDate hoje) {
        this.hoje = hoje;
    }

    public synchronized List<Licenca> licencas() {
        return new ArrayList<Licenca>(licencas);
    }

    public synchronized List<Lote> lotes() {
        return new ArrayList<Lote>(lotes.values());
    }

    @Override
    public synchronized boolean answer(HttpExchange ex, String page, String certificate) throws IOException {
        switch (page) {
            case "liweb_menu_novo_li.do":
                html(ex, 200, "Nova LI", "<form id=\"formLI\"><input type=\"hidden\" id=\"numeroCPFRepresentanteLegal\" value=\""
                        + CPF_REPRESENTANTE + "\">" + hidden("tpImportador", "S") + hidden("tpFornecedor", "S")
                        + hidden("tpCondMercadoria", "S") + hidden("tpSistemaDrawback", "S") + hidden("tpAcordoTarifario", "S")
                        + hidden("tpCoberturaCambial", "S") + "</form>");
                return true;
            case "liweb_buscar_descricao.do":
                String orgao = nome(ORGAOS, first(SiscomexImportSite.params(ex), "codigo"));
                GovernmentSitesServer.reply(ex, 200, "application/json", "{\"descricao\":" + Json.write(orgao) + "}");
                return true;
            case "liweb_salvar_li_ajax.do":
                salvar(ex, certificate);
                return true;
            case "liweb_registrar_li_selecionada.do":
                registrarSelecionada(ex, certificate);
                return true;
            case "liweb_menu_consultar_solicitacoes.do":
                html(ex, 200, "Consultar solicitações", "<form method=\"post\" action=\"liweb_listar_solicitacoes.do\">"
                        + "<input name=\"idDeclaracao\"><input type=\"submit\" value=\"Consultar\"></form>");
                return true;
            case "liweb_listar_solicitacoes.do":
                listarSolicitacoes(ex, certificate);
                return true;
            case "liweb_excluir_solicitacao.do":
                excluir(ex, certificate);
                return true;
            case "liweb_menu_diagnostico_li.do":
                html(ex, 200, "Diagnóstico de LI", "<form method=\"post\" action=\"liweb_diagnostico_li.do\">"
                        + "<input name=\"numeroTransmissaoDiagnosticoExterno\"><input type=\"submit\" value=\"Consultar\"></form>");
                return true;
            case "liweb_diagnostico_li.do":
                html(ex, 200, "Diagnóstico de LI", diagnostico(transmitida(first(SiscomexImportSite.params(ex),
                        "numeroTransmissaoDiagnosticoExterno"), certificate)));
                return true;
            case "liweb_exibir_diagnostico_li.do":
                html(ex, 200, "Diagnóstico de LI", diagnostico(transmitida(first(SiscomexImportSite.params(ex), "numeroProtocolo"),
                        certificate)));
                return true;
            case "liweb_lista_diagnostico_li.do":
                listaDiagnostico(ex, certificate);
                return true;
            case "liweb_menu_li_transmitir_lote.do":
                html(ex, 200, "Transmitir lote de LI", "<form method=\"post\" enctype=\"multipart/form-data\" action=\"liweb_transmitir_lote_li.do\">"
                        + "<input type=\"file\" name=\"arquivoLote\"><input type=\"submit\" value=\"Transmitir\"></form>");
                return true;
            case "liweb_transmitir_lote_li.do":
                transmitirLote(ex, certificate);
                return true;
            case "liweb_menu_consultar_resultado_processamento_lote.do":
                html(ex, 200, "Resultado do processamento de lote", "<form method=\"post\" action=\"liweb_consultar_resultado_processamento_lote.do\">"
                        + "<input name=\"identificadorLote\"><input name=\"dataInicial\"><input name=\"dataFinal\"></form>");
                return true;
            case "liweb_consultar_resultado_processamento_lote.do":
                resultadoLote(ex, certificate);
                return true;
            case "liweb_menu_li_consultar_lote_li.do":
                html(ex, 200, "Consultar LI em lote", "<form method=\"post\" enctype=\"multipart/form-data\" action=\"liweb_consultar_lote_li.do\">"
                        + "<input type=\"file\" name=\"arquivoConsultaLote\"><input type=\"submit\" value=\"Consultar\"></form>");
                return true;
            case "liweb_consultar_lote_li.do":
                consultarLote(ex, certificate);
                return true;
            case "li/liweb_menu_consultar_filtro_li.do":
                html(ex, 200, "Consultar LI", "<form method=\"post\" action=\"../liweb_consultar_filtro_li.do\"><input name=\"option\">"
                        + "<input name=\"numeroLI\"><input name=\"dataInicial\"><input name=\"dataFinal\"><input name=\"cnpjImportador\">"
                        + "<input name=\"situacao\"><input name=\"cdSubItemNCM\"></form>");
                return true;
            case "liweb_consultar_li_exibir.do":
                Licenca licenca = registrada(first(SiscomexImportSite.params(ex), "numeroLI"), certificate);
                html(ex, 200, "Consultar LI", licenca == null ? "<p class=\"erro\">LI não encontrada.</p>" : paginaLi(licenca));
                return true;
            case "liweb_consultar_filtro_li.do":
                consultarFiltro(ex, certificate);
                return true;
            case "liweb_imprimir_extrato_li.do":
                extrato(ex, certificate);
                return true;
            case "liweb_menu_filtro_para_cancelar_li.do":
                html(ex, 200, "Cancelar LI", "<form method=\"post\" action=\"liweb_filtrar_li_para_cancelar.do\">"
                        + "<input name=\"numeroLI\"><input type=\"submit\" value=\"Consultar\"></form>");
                return true;
            case "liweb_filtrar_li_para_cancelar.do":
                filtrarParaCancelar(ex, certificate);
                return true;
            case "liweb_cancelar_li.do":
                cancelar(ex, certificate);
                return true;
            default:
                return false;
        }
    }

    // ----- requests: save, list, delete, register -----

    private void salvar(HttpExchange ex, String certificate) throws IOException {
        Map<String, List<String>> params = SiscomexImportSite.params(ex);
        String idLI = first(params, "idLI");
        Licenca licenca = null;
        if (!idLI.isEmpty()) {
            licenca = solicitacao(idLI, certificate);
            if (licenca == null) {
                json(ex, "Solicitação: a solicitação " + idLI + " não existe ou já foi registrada.\r\n", null);
                return;
            }
        }
        List<Map<String, String>> mercadorias = new ArrayList<Map<String, String>>();
        List<String[]> anuentes = new ArrayList<String[]>();
        try {
            for (Map<String, Object> item : lista(first(params, "listaMercadorias"))) {
                Map<String, String> mercadoria = new LinkedHashMap<String, String>();
                for (String[] campo : MERCADORIA) {
                    mercadoria.put(campo[0], texto(item.get(campo[1])));
                }
                mercadorias.add(mercadoria);
            }
            for (Map<String, Object> item : lista(first(params, "listaProcAnuentes"))) {
                anuentes.add(new String[] {texto(item.get("sgOrgProcAnuente")), texto(item.get("numeroProcAnuente"))});
            }
            lista(first(params, "listaDestaqueNCM"));
        } catch (RuntimeException e) {
            json(ex, "Solicitação: as listas de mercadorias, destaques e processos anuentes devem vir em JSON ({\"data\":[...]}).", null);
            return;
        }
        if (licenca == null) {
            licenca = new Licenca(String.valueOf(1000000 + licencas.size() + 1), certificate);
            licencas.add(licenca);
        }
        Map<String, String> campos = new LinkedHashMap<String, String>();
        for (String[] campo : CAMPOS) {
            campos.put(campo[0], first(params, campo[1]));
        }
        campos.put("cdSubItemNCM", digits(campos.get("cdSubItemNCM")));
        licenca.campos = campos;
        licenca.mercadorias = mercadorias;
        licenca.anuentes = anuentes;
        json(ex, null, licenca.idLI);
    }

    private static void json(HttpExchange ex, String erro, String idLI) throws IOException {
        GovernmentSitesServer.reply(ex, 200, "application/json", "{\"msgError\":" + (erro == null ? "null" : Json.write(erro))
                + ",\"idLI\":" + (idLI == null ? "null" : Json.write(idLI)) + "}");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> lista(String json) {
        if (json.trim().isEmpty()) {
            return new ArrayList<Map<String, Object>>();
        }
        return (List<Map<String, Object>>) ((Map<String, Object>) Json.parse(json)).get("data");
    }

    private static String texto(Object valor) {
        return valor == null ? "" : String.valueOf(valor).trim();
    }

    private void listarSolicitacoes(HttpExchange ex, String certificate) throws IOException {
        String identificacao = semFormato(first(SiscomexImportSite.params(ex), "idDeclaracao"));
        StringBuilder linhas = new StringBuilder();
        for (Licenca licenca : licencas) {
            if (licenca.rascunho() && licenca.certificado.equals(certificate) && !identificacao.isEmpty()
                    && semFormato(licenca.identificacao()).equals(identificacao)) {
                linhas.append("<tr><td><input type=\"checkbox\" id=\"idLI\" name=\"itensSelecionados\" value=\"").append(licenca.idLI)
                        .append("\"></td><td>").append(esc(licenca.identificacao())).append("</td><td>")
                        .append(licenca.transmissao == null ? "Em elaboração" : "Diagnosticada com erros").append("</td></tr>");
            }
        }
        html(ex, 200, "Solicitações", linhas.length() == 0 ? "<p>Nenhuma solicitação encontrada.</p>"
                : "<table><tbody><tr><th></th><th>Identificação</th><th>Situação</th></tr>" + linhas + "</tbody></table>");
    }

    private void excluir(HttpExchange ex, String certificate) throws IOException {
        int excluidas = 0;
        for (String idLI : all(SiscomexImportSite.params(ex), "itensSelecionados")) {
            Licenca licenca = solicitacao(idLI, certificate);
            if (licenca != null) {
                licenca.excluida = true;
                excluidas++;
            }
        }
        html(ex, 200, "Solicitações", "<p>" + excluidas + " solicitação(ões) excluída(s).</p>");
    }

    private void registrarSelecionada(HttpExchange ex, String certificate) throws IOException {
        Licenca licenca = solicitacao(first(SiscomexImportSite.params(ex), "itensSelecionados"), certificate);
        if (licenca == null) {
            html(ex, 200, "Registrar LI", "<div id=\"box\"><p class=\"erro\">Nenhuma solicitação válida selecionada.</p></div>");
            return;
        }
        Licenca anterior = registradaComIdentificacao(licenca.identificacao(), certificate);
        if (anterior != null) {
            html(ex, 200, "Registrar LI", "<div id=\"box\"><p class=\"erro\">Solicitação " + licenca.idLI + " não registrada: a LI "
                    + DiPages.formatar(anterior.numero, "##/#######-#") + " já foi registrada com a identificação "
                    + esc(licenca.identificacao()) + ".</p></div>");
            return;
        }
        transmitir(licenca);
        ex.getResponseHeaders().set("Location", base(ex) + "li_web-7/liweb_exibir_diagnostico_li.do?numeroProtocolo=" + licenca.transmissao);
        GovernmentSitesServer.reply(ex, 303, null, new byte[0]);
    }

    /** Transmits a request: a transmission number, its diagnosis and, without errors, its registration. */
    private void transmitir(Licenca licenca) {
        // Transmission numbers here come from a per-instance counter plus a check digit, so a new
        // stub starts again from the same first number.
        licenca.transmissao = DiPages.comDigito(String.valueOf(200000000 + ++transmissoes));
        licenca.erros.clear();
        for (String[] obrigatorio : OBRIGATORIOS) {
            if (licenca.campo(obrigatorio[0]).trim().isEmpty()) {
                licenca.erros.add("Campo obrigatório não preenchido: " + obrigatorio[1] + ".");
            }
        }
        if (!licenca.ncm().isEmpty() && !licenca.ncm().matches("\\d{8}")) {
            licenca.erros.add("NCM inválida: " + licenca.campo("cdSubItemNCM") + ".");
        }
        if (!licenca.campo("cdUrfDespacho").isEmpty() && DiPages.urf(licenca.campo("cdUrfDespacho")) == null) {
            licenca.erros.add("URF de despacho inexistente: " + licenca.campo("cdUrfDespacho") + ".");
        }
        if (licenca.mercadorias.isEmpty()) {
            licenca.erros.add("A LI deve ter ao menos uma mercadoria.");
        }
        for (int i = 0; i < licenca.mercadorias.size(); i++) {
            Map<String, String> mercadoria = licenca.mercadorias.get(i);
            if (mercadoria.get("txDescDetalhadoMerc").isEmpty() || mercadoria.get("quantidadeMercUnComerc").isEmpty()
                    || mercadoria.get("valorUnidCondVenda").isEmpty()) {
                licenca.erros.add("Mercadoria " + (i + 1) + ": descrição, quantidade e valor unitário são obrigatórios.");
            }
        }
        if (!licenca.erros.isEmpty()) {
            return;
        }
        // LI numbers are the two-digit year of the fixed date, then a per-instance sequence from 1
        // and a check digit. With a date in 2024, the first LI registered is 24 followed by
        // 0000001 and the digit.
        licenca.numero = DiPages.comDigito(String.format("%02d%07d", hoje.getYear() % 100, ++registradas));
        licenca.registro = hoje;
        licenca.dataSituacao = hoje;
        for (String[] anuente : licenca.anuentes) {
            licenca.anuencias.add(new Anuencia(anuente[0], anuente[1], licenca.ncm(), hoje));
        }
        licenca.situacao = DEFERIDA;
        for (Anuencia anuencia : licenca.anuencias) {
            if (EM_EXIGENCIA.equals(anuencia.situacao)) {
                licenca.situacao = EM_EXIGENCIA;
            }
        }
    }

    // ----- diagnosis -----

    private void listaDiagnostico(HttpExchange ex, String certificate) throws IOException {
        String identificacao = semFormato(first(SiscomexImportSite.params(ex), "idDeclaracao"));
        Licenca achada = null;
        for (Licenca licenca : licencas) {
            if (licenca.transmissao != null && licenca.certificado.equals(certificate)
                    && semFormato(licenca.identificacao()).equals(identificacao)) {
                achada = licenca;
            }
        }
        if (achada == null) {
            html(ex, 200, "Diagnóstico de LI", "<p>Nenhum diagnóstico encontrado para a identificação " + esc(identificacao) + ".</p>");
            return;
        }
        ex.getResponseHeaders().set("Location", base(ex) + "li_web-7/liweb_exibir_diagnostico_li.do?numeroProtocolo=" + achada.transmissao);
        GovernmentSitesServer.reply(ex, 302, null, new byte[0]);
    }

    /** The diagnosis of a transmission: its numbers, the result and, when refused, the errors. */
    private static String diagnostico(Licenca licenca) {
        if (licenca == null) {
            return "<div id=\"box\"><div><h2>Diagnóstico de LI</h2><p class=\"erro\">Transmissão não encontrada.</p></div></div>";
        }
        StringBuilder page = new StringBuilder("<div id=\"box\"><div><h2>Diagnóstico de LI</h2>");
        page.append("<fieldset><table><tbody>");
        page.append("<tr><th>Número da transmissão:</th><th>").append(DiPages.formatar(licenca.transmissao, "#########-#")).append("</th></tr>");
        page.append("<tr><th>Identificação:</th><th>").append(esc(licenca.identificacao())).append("</th></tr>");
        page.append("<tr><th>Número da LI:</th><th>").append(licenca.numero == null ? "" : "<b>" + DiPages.formatar(licenca.numero, "##/#######-#") + "</b>")
                .append("</th></tr>");
        page.append("<tr><th>Data do registro:</th><th>").append(licenca.registro == null ? "" : licenca.registro.format(SiscomexImportSite.DATA))
                .append("</th></tr>");
        page.append("</tbody></table></fieldset>");
        page.append("<fieldset><table><tbody><tr><td><b>").append(licenca.numero == null ? "LI não registrada" : "LI registrada com sucesso")
                .append("</b></td></tr></tbody></table></fieldset>");
        if (!licenca.erros.isEmpty()) {
            page.append("<fieldset class=\"errodiagborda\"><legend>Erros</legend><table><tbody>");
            for (String erro : licenca.erros) {
                page.append("<tr><td>").append(esc(erro)).append("</td></tr>");
            }
            page.append("</tbody></table></fieldset>");
        }
        return page.append("</div></div>").toString();
    }

    // ----- batch -----

    private void transmitirLote(HttpExchange ex, String certificate) throws IOException {
        GovernmentSitesServer.Part arquivo = GovernmentSitesServer.multipart(ex).get("arquivoLote");
        List<Licenca> lidas = new ArrayList<Licenca>();
        String erro = null;
        if (arquivo == null) {
            erro = "arquivo não informado.";
        } else {
            try {
                Element raiz = xml(arquivo.content);
                NodeList nos = raiz.getElementsByTagName("LicencaImportacao");
                for (int i = 0; i < nos.getLength(); i++) {
                    lidas.add(daXml((Element) nos.item(i), certificate, licencas.size() + lidas.size() + 1));
                }
                if (lidas.isEmpty()) {
                    erro = "o arquivo não tem LicencaImportacao.";
                }
            } catch (Exception e) {
                erro = "XML mal formado (" + e.getMessage() + ").";
            }
        }
        if (erro != null) {
            html(ex, 200, "Transmitir lote de LI", "<table class=\"table-simples\"><tbody><tr><td>Arquivo inválido: " + esc(erro)
                    + "</td></tr></tbody></table>");
            return;
        }
        Lote lote = new Lote(String.format("RLI%02d%06d", hoje.getYear() % 100, lotes.size() + 1), LocalDateTime.now());
        lote.licencas.addAll(lidas);
        licencas.addAll(lidas);
        lotes.put(lote.numero, lote);
        html(ex, 200, "Transmitir lote de LI", "<table class=\"table-simples\"><tbody><tr><td>Lote " + lote.numero
                + " recebido com " + lidas.size() + " solicitação(ões). Consulte o resultado do processamento.</td></tr></tbody></table>");
    }

    private static Licenca daXml(Element no, String certificate, int sequencia) {
        Licenca licenca = new Licenca(String.valueOf(1000000 + sequencia), certificate);
        for (String[] campo : CAMPOS) {
            licenca.campos.put(campo[0], filho(no, campo[2]));
        }
        for (Node filho = no.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
            if (!(filho instanceof Element)) {
                continue;
            }
            Element elemento = (Element) filho;
            if (elemento.getTagName().equals("DetalheMercComTratamento")) {
                Map<String, String> mercadoria = new LinkedHashMap<String, String>();
                for (String[] campo : MERCADORIA) {
                    mercadoria.put(campo[0], filho(elemento, campo[2]));
                }
                licenca.mercadorias.add(mercadoria);
            } else if (elemento.getTagName().equals("ProcessoAnuente")) {
                licenca.anuentes.add(new String[] {filho(elemento, "SgOrgProcAnuent"), filho(elemento, "NrProcAnuente")});
            }
        }
        return licenca;
    }

    private void resultadoLote(HttpExchange ex, String certificate) throws IOException {
        Lote lote = lotes.get(first(SiscomexImportSite.params(ex), "identificadorLote").trim());
        if (lote == null || !lote.licencas.get(0).certificado.equals(certificate)) {
            html(ex, 200, "Resultado do processamento de lote", "<p class=\"erro\">Lote não encontrado.</p>");
            return;
        }
        if (!lote.processado) {
            for (Licenca licenca : lote.licencas) {
                if (registradaComIdentificacao(licenca.identificacao(), certificate) == null) {
                    transmitir(licenca);
                } else {
                    licenca.erros.add("Já existe LI registrada com a identificação " + licenca.identificacao() + ".");
                }
            }
            lote.processado = true;
            html(ex, 200, "Resultado do processamento de lote", "<p id=\"mensagem\"></p><script>document.getElementById(\"mensagem\")"
                    + ".innerHTML = mensagens[\"msg-lote-nao-processado\"].replace(\"{0}\", \"" + lote.numero + "\");</script>");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lote-li>\n");
        xml.append("  <cpfUsuario>").append(CPF_REPRESENTANTE).append("</cpfUsuario>\n");
        xml.append("  <dataHoraEnvioFormatada>").append(lote.envio.format(DATA_HORA)).append("</dataHoraEnvioFormatada>\n");
        xml.append("  <idLote>").append(lote.numero).append("</idLote>\n  <listaLIVORetorno>\n");
        for (Licenca licenca : lote.licencas) {
            xml.append("    <li>\n      <dtRegistro>").append(licenca.registro == null ? "" : licenca.registro.format(SiscomexImportSite.DATA))
                    .append("</dtRegistro>\n      <idSolicitacao>").append(esc(licenca.identificacao())).append("</idSolicitacao>\n");
            xml.append("      <importador>\n        <numero>").append(esc(licenca.campo("numeroIdentImportador")))
                    .append("</numero>\n        <tipoImportador>").append(esc(licenca.campo("tipoImportador")))
                    .append("</tipoImportador>\n      </importador>\n");
            xml.append("      <numeroLI>").append(licenca.numero == null ? "" : licenca.numero).append("</numeroLI>\n");
            xml.append("      <mensagemDiagnostico>\n");
            for (String mensagem : licenca.numero == null ? licenca.erros : Arrays.asList("LI registrada com sucesso.")) {
                xml.append("        <mensagemDiagnostico>").append(esc(mensagem)).append("</mensagemDiagnostico>\n");
            }
            xml.append("      </mensagemDiagnostico>\n    </li>\n");
        }
        xml.append("  </listaLIVORetorno>\n</lote-li>\n");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=ResultadoLote_" + lote.numero + ".xml");
        GovernmentSitesServer.reply(ex, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void consultarLote(HttpExchange ex, String certificate) throws IOException {
        GovernmentSitesServer.Part arquivo = GovernmentSitesServer.multipart(ex).get("arquivoConsultaLote");
        List<String> numeros = new ArrayList<String>();
        try {
            NodeList nos = xml(arquivo.content).getElementsByTagName("numeroLI");
            for (int i = 0; i < nos.getLength(); i++) {
                numeros.add(digits(nos.item(i).getTextContent()));
            }
        } catch (Exception e) {
            numeros.clear();
        }
        if (numeros.isEmpty()) {
            html(ex, 200, "Consultar LI em lote", "<p class=\"erro\">Arquivo inválido: informe um XML com os elementos numeroLI.</p>");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<consulta-lote-li>\n");
        for (String numero : numeros) {
            Licenca licenca = registrada(numero, certificate);
            xml.append("  <li>\n    <numeroLI>").append(numero).append("</numeroLI>\n");
            if (licenca == null) {
                xml.append("    <mensagem>LI não encontrada.</mensagem>\n  </li>\n");
                continue;
            }
            xml.append("    <situacao>").append(licenca.situacao).append("</situacao>\n");
            xml.append("    <dataSituacao>").append(licenca.dataSituacao.format(SiscomexImportSite.DATA)).append("</dataSituacao>\n");
            xml.append("    <dataRegistro>").append(licenca.registro.format(SiscomexImportSite.DATA)).append("</dataRegistro>\n");
            xml.append("    <importador>").append(esc(licenca.campo("numeroIdentImportador"))).append("</importador>\n");
            xml.append("    <ncm>").append(licenca.ncm()).append("</ncm>\n");
            for (Anuencia anuencia : licenca.anuencias) {
                xml.append("    <anuencia>\n      <orgao>").append(esc(anuencia.orgao)).append("</orgao>\n      <situacao>")
                        .append(anuencia.situacao).append("</situacao>\n    </anuencia>\n");
            }
            xml.append("  </li>\n");
        }
        SiscomexImportSite.download(ex, "ConsultaLoteLI_" + ++consultasLote + ".xml",
                xml.append("</consulta-lote-li>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ----- LI page, filters, extract -----

    private void consultarFiltro(HttpExchange ex, String certificate) throws IOException {
        Map<String, List<String>> params = SiscomexImportSite.params(ex);
        List<Licenca> achadas = new ArrayList<Licenca>();
        LocalDate inicio;
        LocalDate fim;
        try {
            inicio = LocalDate.parse(first(params, "dataInicial"), SiscomexImportSite.DATA);
            fim = LocalDate.parse(first(params, "dataFinal"), SiscomexImportSite.DATA);
        } catch (DateTimeParseException e) {
            html(ex, 200, "Consultar LI", "<p class=\"erro\">Informe o período (dd/mm/aaaa).</p>");
            return;
        }
        String cnpj = digits(first(params, "cnpjImportador"));
        String situacao = first(params, "situacao");
        String ncm = "2".equals(first(params, "option")) ? digits(first(params, "cdSubItemNCM")) : "";
        for (Licenca licenca : licencas) {
            if (licenca.numero != null && licenca.certificado.equals(certificate) && !licenca.registro.isBefore(inicio)
                    && !licenca.registro.isAfter(fim) && (cnpj.isEmpty() || cnpj.equals(digits(licenca.campo("numeroIdentImportador"))))
                    && (situacao.isEmpty() || "00".equals(situacao) || situacao.equals(codigo(licenca.situacao)))
                    && (ncm.isEmpty() || ncm.equals(licenca.ncm()))) {
                achadas.add(licenca);
            }
        }
        if (achadas.isEmpty()) {
            html(ex, 200, "Consultar LI", "<p>Nenhuma LI encontrada.</p>");
        } else if (achadas.size() == 1) {
            html(ex, 200, "Consultar LI", paginaLi(achadas.get(0)));
        } else {
            StringBuilder page = new StringBuilder("<table><tbody><tr><th>LI</th><th>Situação</th><th></th></tr>");
            for (Licenca licenca : achadas) {
                String numero = DiPages.formatar(licenca.numero, "##/#######-#");
                page.append("<tr><td>").append(numero).append("</td><td>").append(licenca.situacao)
                        .append("</td><td><input type=\"button\" id=\"abrir\" value=\"Abrir\" onclick=\"abrirLi('").append(numero)
                        .append("')\"></td></tr>");
            }
            html(ex, 200, "Consultar LI", page.append("</tbody></table>").toString());
        }
    }

    /** The situation codes of the site's LI filter. */
    private static String codigo(String situacao) {
        return DEFERIDA.equals(situacao) ? "05" : EM_EXIGENCIA.equals(situacao) ? "03" : CANCELADA.equals(situacao) ? "18" : "";
    }

    /** The LI page (liweb_consultar_li_exibir.do): each value in the element of the id the site gives it. */
    private String paginaLi(Licenca licenca) {
        String numero = DiPages.formatar(licenca.numero, "##/#######-#");
        String[] certificado = licenca.certificado.split(":");
        String importador = digits(licenca.campo("numeroIdentImportador"));
        StringBuilder page = new StringBuilder("<form id=\"formConsultaLI\"><input type=\"hidden\" id=\"numeroLI\" name=\"numeroLI\" value=\"")
                .append(numero).append("\"><div id=\"divBasicas\">");
        page.append("<fieldset><legend>Licença</legend><table>");
        linha(page, "Número da LI", "numeroLI", numero);
        linha(page, "Situação", "dmSituacOpTrat", licenca.situacao);
        linha(page, "Data da situação", "dtSituacaoOpTrat", data(licenca.dataSituacao));
        linha(page, "Data do registro", "dtRegistro", data(licenca.registro));
        // Both validities are fixed at ninety days from registration and the shipment one at
        // sixty, whatever the anuências say. This is a rule of this stub only.
        linha(page, "Validade para despacho", "dtValidDespacho", data(licenca.registro.plusDays(90)));
        linha(page, "Validade para embarque", "dtValidEmbarque", DEFERIDA.equals(licenca.situacao) ? data(licenca.registro.plusDays(60)) : "");
        linha(page, "Restrição de embarque", "dtRestricaoEmbarque", EM_EXIGENCIA.equals(licenca.situacao)
                ? "Embarque autorizado a partir de " + data(licenca.registro.plusDays(10)) : "Sem restrição");
        linha(page, "Validade da operação", "dtValidOpTrat", data(licenca.registro.plusDays(90)));
        linha(page, "LI substituída", "numeroLISubstitutivo1", licenca.campo("numeroLISubstituido"));
        linha(page, "LI substitutiva", "numeroLISubstitutivo2", "");
        linha(page, "Responsável pelo cancelamento", "cdCancelOpTrat", licenca.cancelamento == null ? "" : "1");
        linha(page, "Motivo do cancelamento", "dmMotivoCancelOpTrat", licenca.cancelamento == null ? "" : "A PEDIDO DO IMPORTADOR");
        linha(page, "Data do cancelamento", "dtCancelOpTrat", data(licenca.cancelamento));
        linha(page, "CPF do cancelamento", "numeroCPFCancelAnuenc", licenca.cancelamento == null ? ""
                : DiPages.formatar(CPF_REPRESENTANTE, "###.###.###-##"));
        linha(page, "DI vinculada", "numeroDeclImpVinculada", "");
        linha(page, "Adição vinculada", "numeroAdiImpVinculada", "");
        linha(page, "Retificação vinculada", "numeroSeqRetiVinculada", "");
        linha(page, "Agência SECEX", "cdAgenciaSecex", "");
        page.append("</table></fieldset><fieldset><legend>Importador</legend><table>");
        linha(page, "CNPJ", "numeroIdentImportador", DiPages.formatar(importador, "##.###.###/####-##"));
        linha(page, "Nome", "nomeImportador", certificado.length > 1 && certificado[1].equals(importador) ? certificado[0] : "");
        linha(page, "País", "cdPaisImportador", "105");
        linha(page, "", "dmPaisImportador", nome(PAISES, "105"));
        for (String id : new String[] {"numeroTelImportador", "edLogrImportador", "edNumeroImportador", "edComplImportador",
                "edBaImportador", "edMunImportador", "cdUfImportador", "edCepImportador", "cdAtivEconImpo", "dmAtivEconImportador"}) {
            linha(page, "", id, "");
        }
        page.append("</table></fieldset><fieldset><legend>Informações complementares</legend><label class=\"ItemForm\">")
                .append(esc(licenca.campo("txInfoCompl"))).append("</label></fieldset>");
        page.append("<fieldset><legend>Dados gerais</legend><table>");
        linhas(page, licenca, "cdPaisProcMerc", "dmPaisProcMerc", PAISES);
        linha(page, "URF de despacho", "cdUrfDespacho", licenca.campo("cdUrfDespacho"));
        linha(page, "", "dmUrfDespacho", urf(licenca.campo("cdUrfDespacho")));
        linha(page, "URF de entrada", "cdUrfEntrMerc", licenca.campo("cdUrfEntrMerc"));
        linha(page, "", "dmUrfEntrMercadoria", urf(licenca.campo("cdUrfEntrMerc")));
        page.append("</table></fieldset></div><div id=\"divFornecedor\"><fieldset><legend>Fornecedor</legend><table>");
        for (String id : new String[] {"nomeFornecEstr", "edLogrFornecEstr", "edNumeroFornecEstr", "edComplFornecEstr",
                "edCidadeFornecEstr", "edEstFornecEstr"}) {
            linha(page, "", id, licenca.campo(id));
        }
        linhas(page, licenca, "cdPaisAquisMerc", "dmPaisAquisMerc", PAISES);
        for (String id : new String[] {"nomeFabricMerc", "edLogrFabric", "edNumeroFabric", "edComplFabric", "edCidadeFabric",
                "edEstadoFabric"}) {
            linha(page, "", id, licenca.campo(id));
        }
        linhas(page, licenca, "cdPaisOrigemMerc", "dmPaisOrigemMerc", PAISES);
        page.append("</table></fieldset></div><div id=\"divMercadoria\"><fieldset><legend>Mercadoria</legend><table>");
        linha(page, "NCM", "cdSubItemNCM", licenca.ncm().isEmpty() ? "" : DiPages.formatar(licenca.ncm(), "####.##.##"));
        linha(page, "NALADI/SH", "cdNaladiSh", licenca.campo("cdNaladiSh"));
        String incoterm = licenca.campo("cdIncotermsVenda");
        String condicao = nome(INCOTERMS, incoterm);
        linha(page, "Condição de venda", "dmIncotermsVenda", incoterm + "-" + (condicao.isEmpty() ? incoterm : condicao));
        linhas(page, licenca, "cdMoedaNegociada", "dmMoedaNegociada", MOEDAS);
        BigDecimal quantidade = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        String moeda = "(" + sigla(licenca.campo("cdMoedaNegociada")) + ")";
        page.append("<tr><td colspan=\"2\"><table id=\"tabelaMercadorias\">");
        for (int i = 0; i < licenca.mercadorias.size(); i++) {
            Map<String, String> mercadoria = licenca.mercadorias.get(i);
            page.append("<tr>");
            for (String[] campo : MERCADORIA) {
                String valor = mercadoria.get(campo[0]);
                BigDecimal decimal = decimal(valor, decimais(campo[0]));
                if (decimal != null) {
                    valor = brasil(decimal, decimais(campo[0])) + ("valorTotalLocalEmbarque".equals(campo[0]) ? moeda : "");
                    total = "valorTotalLocalEmbarque".equals(campo[0]) ? total.add(decimal) : total;
                    quantidade = "quantidadeMedidaEstatistica".equals(campo[0]) ? quantidade.add(decimal) : quantidade;
                }
                page.append("<td><label id=\"").append(campo[0]).append(i).append("\">").append(esc(valor)).append("</label></td>");
            }
            page.append("</tr>");
        }
        page.append("</table></td></tr>");
        linha(page, "Quantidade na unidade estatística", "quantidadeUnidEstatistica", brasil(quantidade, 5));
        linha(page, "Comunicação de compra", "numeroComunicCompra", "");
        linha(page, "Valor total no local de embarque", "valorTotalLocalEmbarque", brasil(total, 2) + moeda);
        page.append("</table></fieldset></div><div id=\"divNegociacao\"><fieldset><legend>Negociação</legend><table>");
        linhas(page, licenca, "cdRegimeTributar", "dmRegimeTributar", REGIMES);
        linha(page, "Fundamento legal", "cdFundLegRegime", licenca.campo("cdFundLegRegime"));
        linha(page, "", "dmFundLegal", "");
        linhas(page, licenca, "cdCobertCambial", "dmCobertCambial", COBERTURAS);
        for (String[] par : new String[][] {{"cdModalidadePgto", "dmModalidadePgto"}, {"cdOrgaoFinInter", "dmOrgaoFinInter"},
                {"cdMotivoSemCob", "dmMotivoSemCobertura"}, {"cdTipoAcordoTar", "dmTipoAcordoTar"}, {"cdAcordoAladi", "dmAcordoAladi"},
                {"inRegDrawback", "dmModalidadeDrawback"}}) {
            linha(page, "", par[0], licenca.campo(par[0]));
            linha(page, "", par[1], "");
        }
        linha(page, "Dias limite para pagamento", "quantidadeDiaLimitePgto", licenca.campo("quantidadeDiaLimitePgto"));
        linha(page, "Registro de drawback", "numeroRegDrawback", licenca.campo("numeroRegDrawback"));
        linha(page, "Ato concessório", "numeroAtoDrawback", licenca.campo("numeroAtoDrawback"));
        page.append("</table></fieldset></div><div id=\"divLiAnuencia\"><fieldset><legend>Anuências</legend>");
        for (Anuencia anuencia : licenca.anuencias) {
            page.append("<fieldset><legend>").append(esc(anuencia.orgao)).append("</legend><table>");
            anuencia(page, "Órgão anuente", "siglaOrgao", anuencia.orgao);
            anuencia(page, "Tratamento administrativo", "nmTratAdm", anuencia.tratamento);
            anuencia(page, "Situação", "nmDiagAnuencia", anuencia.situacao);
            anuencia(page, "Data do diagnóstico", "dtDiagAnuencia", data(anuencia.data));
            anuencia(page, "Processo anuente", "nrProcAnuente", anuencia.processo);
            anuencia(page, "Validade da anuência para embarque", "dtValidAnuenciaEmbarque", data(anuencia.validade));
            anuencia(page, "Órgão", "nmOrgao", nome(ORGAOS, anuencia.orgao));
            page.append("<tr valign=\"top\"><td><label class=\"ItemForm\">Texto da anuência:</label></td><td><label class=\"ItemForm\">")
                    .append(esc(anuencia.texto)).append("</label></td></tr>");
            page.append("</table></fieldset>");
        }
        return page.append("</fieldset></div></form>").toString();
    }

    private static void linha(StringBuilder page, String rotulo, String id, String valor) {
        page.append("<tr><td>").append(esc(rotulo)).append("</td><td><label id=\"").append(id).append("\">").append(esc(valor))
                .append("</label></td></tr>");
    }

    private static void linhas(StringBuilder page, Licenca licenca, String id, String idNome, String[][] tabela) {
        linha(page, "", id, licenca.campo(id));
        linha(page, "", idNome, nome(tabela, licenca.campo(id)));
    }

    private static void anuencia(StringBuilder page, String rotulo, String id, String valor) {
        page.append("<tr valign=\"top\"><td><label class=\"ItemForm\">").append(esc(rotulo)).append("</label></td><td><label id=\"")
                .append(id).append("\" class=\"ItemForm\">").append(esc(valor)).append("</label></td></tr>");
    }

    private void extrato(HttpExchange ex, String certificate) throws IOException {
        Licenca licenca = registrada(first(SiscomexImportSite.params(ex), "itensSelecionados"), certificate);
        if (licenca == null) {
            html(ex, 200, "Extrato de LI", "<p class=\"erro\">LI não encontrada.</p>");
            return;
        }
        List<String> linhas = new ArrayList<String>(Arrays.asList("EXTRATO DA LICENCA DE IMPORTACAO",
                "LI: " + DiPages.formatar(licenca.numero, "##/#######-#"), "Situacao: " + licenca.situacao,
                "Data do registro: " + data(licenca.registro),
                "Importador: " + DiPages.formatar(digits(licenca.campo("numeroIdentImportador")), "##.###.###/####-##"),
                "Fornecedor: " + licenca.campo("nomeFornecEstr"), "NCM: " + DiPages.formatar(licenca.ncm(), "####.##.##")));
        for (Anuencia anuencia : licenca.anuencias) {
            linhas.add("Anuencia " + anuencia.orgao + ": " + anuencia.situacao);
        }
        SiscomexImportSite.download(ex, "ExtratoLI_" + licenca.numero + ".pdf", Pdf.texto(linhas));
    }

    // ----- cancellation -----

    /** Why an LI can't be cancelled, or null if it can. */
    private static String naoPassivel(Licenca licenca) {
        return licenca == null ? "LI não encontrada." : CANCELADA.equals(licenca.situacao) ? "LI já cancelada." : null;
    }

    private void filtrarParaCancelar(HttpExchange ex, String certificate) throws IOException {
        String numero = first(SiscomexImportSite.params(ex), "numeroLI");
        Licenca licenca = registrada(numero, certificate);
        String motivo = naoPassivel(licenca);
        StringBuilder page = new StringBuilder();
        if (motivo != null) {
            page.append("<table id=\"tabelaNaoPassivel\"><thead><tr><th>LI</th><th>Motivo</th></tr></thead><tbody><tr><td>")
                    .append(esc(numero)).append("</td><td>").append(motivo).append("</td></tr></tbody></table>");
        } else {
            String formatado = DiPages.formatar(licenca.numero, "##/#######-#");
            page.append("<table id=\"tblresultadoCancelamentoLI\"><tbody><tr><th></th><th>LI</th><th>Situação</th></tr><tr><td>")
                    .append("<input type=\"checkbox\" name=\"itensSelecionados\" value=\"").append(formatado).append("\"></td><td>")
                    .append(formatado).append("</td><td>").append(licenca.situacao).append("</td></tr></tbody></table>");
        }
        html(ex, 200, "Cancelar LI", "<form method=\"post\" action=\"liweb_cancelar_li.do\">" + page + "</form>");
    }

    private void cancelar(HttpExchange ex, String certificate) throws IOException {
        StringBuilder naoPassiveis = new StringBuilder();
        StringBuilder canceladas = new StringBuilder();
        int sequencia = 0;
        for (String numero : all(SiscomexImportSite.params(ex), "itensSelecionados")) {
            Licenca licenca = registrada(numero, certificate);
            String motivo = naoPassivel(licenca);
            if (motivo != null) {
                naoPassiveis.append("<tr><td>").append(esc(numero)).append("</td><td>").append(motivo).append("</td></tr>");
                continue;
            }
            // Cancelling here only changes the situation and dates, with no further condition
            // beyond not being already cancelled. The page then always shows the cancellation as
            // at the importer's request, by the one fixed CPF.
            licenca.situacao = CANCELADA;
            licenca.dataSituacao = hoje;
            licenca.cancelamento = hoje;
            canceladas.append("<tr><td>").append(++sequencia).append("</td><td>").append(DiPages.formatar(licenca.numero, "##/#######-#"))
                    .append("</td><td>LI cancelada com sucesso.</td></tr>");
        }
        html(ex, 200, "Cancelar LI", "<table id=\"tabelaNaoPassivel\"><thead><tr><th>LI</th><th>Motivo</th></tr></thead><tbody>"
                + naoPassiveis + "</tbody></table><table id=\"tblresultadoCancelamentoLI\"><tbody><tr><th></th><th>LI</th>"
                + "<th>Resultado</th></tr>" + canceladas + "</tbody></table>");
    }

    // ----- lookups and formats -----

    private Licenca solicitacao(String idLI, String certificate) {
        for (Licenca licenca : licencas) {
            if (licenca.idLI.equals(idLI.trim()) && licenca.rascunho() && licenca.certificado.equals(certificate)) {
                return licenca;
            }
        }
        return null;
    }

    private Licenca transmitida(String transmissao, String certificate) {
        for (Licenca licenca : licencas) {
            if (digits(transmissao).equals(licenca.transmissao) && licenca.certificado.equals(certificate)) {
                return licenca;
            }
        }
        return null;
    }

    private Licenca registrada(String numero, String certificate) {
        for (Licenca licenca : licencas) {
            if (digits(numero).equals(licenca.numero) && licenca.certificado.equals(certificate)) {
                return licenca;
            }
        }
        return null;
    }

    private Licenca registradaComIdentificacao(String identificacao, String certificate) {
        for (Licenca licenca : licencas) {
            if (licenca.numero != null && licenca.certificado.equals(certificate) && !identificacao.isEmpty()
                    && semFormato(licenca.identificacao()).equals(semFormato(identificacao))) {
                return licenca;
            }
        }
        return null;
    }

    /** The identification as the robot sends it after removing its formatting. */
    private static String semFormato(String valor) {
        return valor.replace(".", "").replace("/", "").replace("-", "").trim();
    }

    private static String base(HttpExchange ex) {
        return "https://" + ex.getRequestHeaders().getFirst("Host") + "/";
    }

    private static String hidden(String id, String valor) {
        return "<input type=\"hidden\" id=\"" + id + "\" value=\"" + valor + "\">";
    }

    private static Element xml(byte[] conteudo) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(conteudo)).getDocumentElement();
    }

    private static String filho(Element pai, String nome) {
        for (Node filho = pai.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
            if (filho instanceof Element && ((Element) filho).getTagName().equals(nome)) {
                return filho.getTextContent().trim();
            }
        }
        return "";
    }

    private static String nome(String[][] tabela, String codigo) {
        for (String[] linha : tabela) {
            if (linha[0].equals(codigo)) {
                return linha[1];
            }
        }
        return "";
    }

    private static String sigla(String moeda) {
        for (String[] linha : MOEDAS) {
            if (linha[0].equals(moeda)) {
                return linha[2];
            }
        }
        return moeda;
    }

    private static String urf(String codigo) {
        String[] urf = DiPages.urf(codigo);
        return urf == null ? "" : urf[1];
    }

    private static String data(LocalDate data) {
        return data == null ? "" : data.format(SiscomexImportSite.DATA);
    }

    private static int decimais(String campo) {
        for (String[] linha : DECIMAIS) {
            if (linha[0].equals(campo)) {
                return Integer.parseInt(linha[1]);
            }
        }
        return -1;
    }

    /** A value of the robot's files: digits with the decimal places implied, or a number with a decimal point. */
    private static BigDecimal decimal(String valor, int decimais) {
        if (decimais < 0 || valor == null || valor.isEmpty()) {
            return null;
        }
        if (valor.matches("\\d+")) {
            return new BigDecimal(valor).movePointLeft(decimais);
        }
        return valor.matches("\\d+\\.\\d+") ? new BigDecimal(valor) : null;
    }

    /** The value as the site shows it: 1.250,00 */
    private static String brasil(BigDecimal valor, int decimais) {
        StringBuilder padrao = new StringBuilder("#,##0");
        for (int i = 0; i < decimais; i++) {
            padrao.append(i == 0 ? ".0" : "0");
        }
        return new DecimalFormat(padrao.toString(), DecimalFormatSymbols.getInstance(new Locale("pt", "BR"))).format(valor);
    }
}

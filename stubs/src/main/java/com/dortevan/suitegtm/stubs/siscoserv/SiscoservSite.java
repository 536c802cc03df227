/*
 * STAND-IN for the Siscoserv site (registros of service purchases RAS and sales RVS, their termos
 * aditivos and their RP/RF faturas), which can't be reached from here. Written from what the
 * Siscoserv robot (commons.webnavigation.siscoserv) requests and parses: the paths and fields of its
 * WebNavigationUrlRAS/RVS.ini and WebNavigationConfig.ini, and the ids, tables and texts its
 * actions read (#sucess, #warning, #visaoServico, #idSelectEnquadramento, .tabela, onclick ids,
 * #tabelaPesquisaRegistro, .nomeCampo, fieldsets). Login wants the client certificate. It keeps in
 * memory what is sent (one database per server start), numbers registros, aditivos and faturas,
 * answers every page from what it keeps and refuses with a #warning what it can't take. A request
 * without a live session gets HTTP 500, which the robot reads as an expired session; a session ends
 * after requisicoesPorSessao requests (no limit unless a test sets one).
 */
package com.dortevan.suitegtm.stubs.siscoserv;

import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SiscoservSite implements GovernmentSitesServer.Site {

    public static final SiscoservSite SITE = new SiscoservSite();

    /** Enquadramentos offered on the service page: code, description, RC number required. */
    static final String[][] ENQUADRAMENTOS = {
        {"101", "ACC - Adiantamento sobre Contrato de Cambio", "N"},
        {"102", "ACE - Adiantamento sobre Cambiais Entregues", "N"},
        {"103", "PROEX - Financiamento", "S"},
        {"104", "PROEX - Equalizacao", "S"},
    };
    static final int FATURAS_POR_PAGINA = 2;

    /** Requests a session answers before it expires; reset at each server start. */
    public int requisicoesPorSessao;

    public static final class Registro {
        public String tipo, numero, empresa, cpfCnpj, nome, endereco, codigoPais, nif, complemento, moeda;
        public String temVinculacao, tipoVinculacao;
        public int aditivos;
        public List<Servico> servicos = new ArrayList<Servico>();
        public List<String[]> vinculos = new ArrayList<String[]>(); // DI (RAS) or RE (RVS) of the whole registro, versao antiga: id, number

        Registro copia() {
            Registro r = new Registro();
            r.tipo = tipo; r.numero = numero; r.empresa = empresa; r.cpfCnpj = cpfCnpj; r.nome = nome;
            r.endereco = endereco; r.codigoPais = codigoPais; r.nif = nif; r.complemento = complemento;
            r.moeda = moeda; r.temVinculacao = temVinculacao; r.tipoVinculacao = tipoVinculacao; r.aditivos = aditivos;
            for (Servico s : servicos) {
                r.servicos.add(s.copia());
            }
            r.vinculos.addAll(vinculos);
            return r;
        }
    }

    public static final class Servico {
        public int id, aditivo;
        public String nbs, dataInicio, dataConclusao, codigoPais, modo, valor;
        public List<String[]> enquadramentos = new ArrayList<String[]>(); // id, code, RC
        public List<String[]> dis = new ArrayList<String[]>(), res = new ArrayList<String[]>(); // id, number

        Servico copia() {
            Servico s = new Servico();
            s.id = id; s.aditivo = aditivo; s.nbs = nbs; s.dataInicio = dataInicio; s.dataConclusao = dataConclusao;
            s.codigoPais = codigoPais; s.modo = modo; s.valor = valor;
            s.enquadramentos.addAll(enquadramentos);
            s.dis.addAll(dis);
            s.res.addAll(res);
            return s;
        }
    }

    public static final class Fatura {
        public int id;
        public String numero, registro, documento, data;
        public boolean cancelada;
        public Map<Integer, String[]> itens = new LinkedHashMap<Integer, String[]>(); // operation id -> value, value abroad

        Fatura copia() {
            Fatura f = new Fatura();
            f.id = id; f.numero = numero; f.registro = registro; f.documento = documento; f.data = data;
            f.itens.putAll(itens);
            return f;
        }
    }

    private static final class Sessao {
        String empresa, ticket;
        boolean logado, decisaoMantida;
        String modo; // NOVO, ADITIVO, RETIFICACAO, RETIFICACAO_ADITIVO
        Registro original, rascunho;
        Servico servico;
        int aditivo;
        Registro faturando;
        Fatura fatura, faturaOriginal;
        int operacao;
        int requisicoes;
    }

    /** A refusal of the site, shown in its #warning. */
    private static final class Aviso extends Exception {
        private static final long serialVersionUID = 1L;

        Aviso(String message) {
            super(message);
        }
    }

    private final Map<String, Registro> registros = new LinkedHashMap<String, Registro>();
    private final List<Fatura> faturas = new ArrayList<Fatura>();
    private final Map<String, Sessao> sessoes = new HashMap<String, Sessao>();
    private final Map<String, Integer> numeracao = new HashMap<String, Integer>();
    private int ultimoId;

    private SiscoservSite() {
    }

    @Override
    public synchronized void register(HttpsServer server) {
        registros.clear();
        faturas.clear();
        sessoes.clear();
        numeracao.clear();
        ultimoId = 0;
        requisicoesPorSessao = Integer.MAX_VALUE;
        server.createContext("/siscoserv/", this::atende);
    }

    /** The registro kept under this number, or null. */
    public synchronized Registro registro(String numero) {
        return registros.get(numero);
    }

    /** The faturas (RP/RF) kept for a registro, in the order they were included. */
    public synchronized List<Fatura> faturas(String numeroRegistro) {
        List<Fatura> doRegistro = new ArrayList<Fatura>();
        for (Fatura f : faturas) {
            if (f.registro.equals(numeroRegistro)) {
                doRegistro.add(f);
            }
        }
        return doRegistro;
    }

    private synchronized void atende(HttpExchange ex) throws IOException {
        String caminho = ex.getRequestURI().getPath().substring("/siscoserv/".length());
        Map<String, String> p = GovernmentSitesServer.form(ex, StandardCharsets.ISO_8859_1);
        String certificado = GovernmentSitesServer.clientCertificate(ex);
        Sessao s = sessao(ex);
        if (caminho.equals("login.do")) {
            if (certificado == null) {
                GovernmentSitesServer.reply(ex, 401, "text/html", pagina(null, "<div id=\"erroInicial\">Acesso somente com certificado digital.</div>"));
                return;
            }
            s = new Sessao();
            s.empresa = certificado;
            s.ticket = UUID.randomUUID().toString();
            String id = UUID.randomUUID().toString();
            sessoes.put(id, s);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
            GovernmentSitesServer.reply(ex, 200, "text/html", pagina(null, "<form action=\"loginCertificado.do\" method=\"post\">"
                    + "<input type=\"hidden\" name=\"ticket\" value=\"" + s.ticket + "\"></form>"));
            return;
        }
        if (s != null && ++s.requisicoes > requisicoesPorSessao) {
            sessoes.values().remove(s);
            s = null;
        }
        if (s == null || certificado == null || !certificado.equals(s.empresa)
                || !(s.logado || caminho.equals("loginCertificado.do") && s.ticket.equals(p.get("ticket")))) {
            GovernmentSitesServer.reply(ex, 500, "text/html", pagina(null, "<div id=\"erroInicial\">Sessao expirada.</div>"));
            return;
        }
        if (caminho.equals("loginCertificado.do")) {
            s.logado = true;
            GovernmentSitesServer.reply(ex, 200, "text/html", pagina(s, "<h2>Menu principal</h2>"));
            return;
        }
        String[] partes = caminho.split("/");
        String tipo = partes.length != 2 ? null : partes[0].equals("aquisicao") ? "RAS" : partes[0].equals("venda") ? "RVS" : null;
        String corpo;
        try {
            corpo = tipo == null ? null : acao(s, tipo, partes[1], p);
        } catch (Aviso aviso) {
            corpo = "<div id=\"warning\">" + esc(aviso.getMessage()) + "</div>";
        }
        if (corpo == null) {
            GovernmentSitesServer.reply(ex, 404, "text/html", pagina(s, "Pagina nao encontrada."));
        } else {
            GovernmentSitesServer.reply(ex, 200, "text/html", pagina(s, corpo));
        }
    }

    private Sessao sessao(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String cookie : String.join(";", cookies).split(";")) {
                String[] par = cookie.trim().split("=", 2);
                if (par.length == 2 && par[0].equals("JSESSIONID") && sessoes.containsKey(par[1])) {
                    return sessoes.get(par[1]);
                }
            }
        }
        return null;
    }

    private String acao(Sessao s, String tipo, String acao, Map<String, String> p) throws Aviso {
        String rp = tipo.equals("RAS") ? "RP" : "RF";
        switch (acao) {
        case "registroIncluir.do":
            s.original = null;
            s.rascunho = new Registro();
            s.rascunho.tipo = tipo;
            s.rascunho.empresa = s.empresa;
            s.modo = "NOVO";
            s.aditivo = 0;
            s.servico = new Servico();
            if (!s.decisaoMantida) {
                return "<form action=\"registroManterDecisao.do\" method=\"post\"><p>A operacao esta sujeita ao registro no Siscoserv"
                        + " nos termos da Instrucao Normativa RFB n. 1.277, de 28 de junho de 2012?</p>"
                        + "<input type=\"checkbox\" name=\"manterDecisao\" value=\"S\"> Manter a decisao para os proximos registros</form>";
            }
            return formularioCapa(tipo);
        case "registroManterDecisao.do":
            emEdicao(s);
            s.decisaoMantida = "S".equals(p.get("manterDecisao")) && "S".equals(p.get("operacaoSujeita"));
            return formularioCapa(tipo);
        case "registroInformarVendedor.do":
        case "registroInformarAdquirente.do":
            if (!acao.equals(tipo.equals("RAS") ? "registroInformarVendedor.do" : "registroInformarAdquirente.do")) {
                return null;
            }
            Registro r = emEdicao(s);
            r.cpfCnpj = p.get("registroVO.nrCpfCnpj");
            r.nome = obrigatorio(p, "registroVO.nome", tipo.equals("RAS") ? "Nome do vendedor" : "Nome do adquirente");
            r.endereco = p.get("registroVO.endereco");
            r.codigoPais = obrigatorio(p, "registroVO.codigoPais", "Pais");
            r.nif = p.get("registroVO.nrIdentificacaoFiscal");
            r.temVinculacao = p.get("registroVO.temVinculacao");
            r.tipoVinculacao = p.get("registroVO.tipoVinculacao");
            r.complemento = p.get("registroVO.complemento");
            return s.modo.equals("NOVO") ? paginaServico(s) : paginaNegocio(s);
        case "registroRetificar.do":
        case "aditivoIncluir.do":
        case "aditivoRetificar.do":
            s.original = busca(s, tipo, p.get("numeroRegistro"));
            s.rascunho = s.original.copia();
            s.servico = null;
            if (acao.equals("registroRetificar.do")) {
                s.modo = "RETIFICACAO";
                s.aditivo = 0;
                return paginaNegocio(s);
            }
            if (acao.equals("aditivoIncluir.do")) {
                s.modo = "ADITIVO";
                s.aditivo = s.original.aditivos + 1;
                s.servico = new Servico();
                return paginaServico(s);
            }
            s.modo = "RETIFICACAO_ADITIVO";
            s.aditivo = numero(p.get("numeroTermoAditivo"));
            if (s.aditivo < 1 || s.aditivo > s.original.aditivos) {
                throw new Aviso("Termo aditivo " + p.get("numeroTermoAditivo") + " do registro " + s.original.numero + " nao encontrado.");
            }
            return paginaNegocio(s);
        case "servicoNovo.do":
            emEdicao(s);
            s.servico = new Servico();
            return paginaServico(s);
        case "servicoAlterar.do":
            List<Servico> doTermo = new ArrayList<Servico>();
            for (Servico sv : emEdicao(s).servicos) {
                if (String.valueOf(sv.aditivo).equals(p.get("numeroTermoAditivo"))) {
                    doTermo.add(sv);
                }
            }
            int indice = numero(p.get("id"));
            if (indice < 0 || indice >= doTermo.size()) {
                throw new Aviso("Servico " + p.get("id") + " nao encontrado no registro.");
            }
            s.servico = doTermo.get(indice);
            return paginaServico(s);
        case "enquadramentoIncluir.do":
            String[] enq = enquadramento(p.get("codigoEnquadramento"));
            String rc = p.get("numeroRC");
            if (enq[2].equals("S") && (rc == null || rc.isEmpty())) {
                throw new Aviso("O enquadramento " + enq[0] + " exige o numero do RC.");
            }
            servico(s).enquadramentos.add(new String[] {String.valueOf(++ultimoId), enq[0], enq[2].equals("S") ? rc : ""});
            return paginaServico(s);
        case "vinculacaoIncluirRE.do":
        case "vinculacaoIncluirDI.do":
        case "negocioIncluirRE.do":
        case "negocioIncluirDI.do":
            boolean re = acao.endsWith("RE.do");
            String vinculo = p.get(re ? "numeroRE" : "numeroDI");
            if (vinculo == null || !vinculo.matches(re ? "\\d{2}/\\d{7}-\\d{3}" : "\\d{2}/\\d{7}-\\d")) {
                throw new Aviso("Numero de " + (re ? "RE" : "DI") + " invalido: " + vinculo + ".");
            }
            if (acao.startsWith("negocio")) {
                // versao antiga: linked to the registro, excluded by the number's digits after its first character
                emEdicao(s).vinculos.add(new String[] {vinculo.substring(1).replaceAll("\\D", ""), vinculo});
                return paginaVinculacao(s);
            }
            (re ? servico(s).res : servico(s).dis).add(new String[] {String.valueOf(++ultimoId), vinculo});
            return paginaServico(s);
        case "enquadramentoExcluir.do":
            exclui(servico(s).enquadramentos, p.get("id"), "Enquadramento");
            return paginaServico(s);
        case "vinculacaoExcluirRE.do":
            exclui(servico(s).res, p.get("id"), "RE");
            return paginaServico(s);
        case "vinculacaoExcluirDI.do":
            exclui(servico(s).dis, p.get("id"), "DI");
            return paginaServico(s);
        case "negocioFinalizar.do":
            emEdicao(s);
            s.servico = null;
            return paginaVinculacao(s);
        case "negocioExcluirRE.do":
        case "negocioExcluirDI.do":
            exclui(emEdicao(s).vinculos, p.get("id"), acao.endsWith("RE.do") ? "RE" : "DI");
            return paginaVinculacao(s);
        case "servicoIncluir.do":
        case "servicoSalvar.do":
            Servico sv = servico(s);
            boolean novo = !emEdicao(s).servicos.contains(sv);
            if (novo == acao.equals("servicoSalvar.do")) {
                throw new Aviso("Nenhum servico em " + (novo ? "alteracao." : "inclusao."));
            }
            preencheServico(s, sv, p);
            if (novo) {
                sv.id = ++ultimoId;
                sv.aditivo = s.aditivo;
                s.rascunho.servicos.add(sv);
            }
            return paginaNegocio(s);
        case "registroFinalizar.do":
            Registro rascunho = emEdicao(s);
            boolean temServico = false;
            for (Servico servico : rascunho.servicos) {
                temServico |= servico.aditivo == s.aditivo;
            }
            if (!temServico) {
                throw new Aviso("Informe ao menos um servico.");
            }
            String sucesso;
            if (s.modo.equals("NOVO")) {
                rascunho.numero = proximo(tipo, 8);
                registros.put(rascunho.numero, rascunho);
                sucesso = "<p>Registro incluido com sucesso.</p><h2>" + rascunho.numero + "</h2>";
            } else {
                if (s.modo.equals("ADITIVO")) {
                    rascunho.aditivos = s.aditivo;
                }
                registros.put(rascunho.numero, rascunho);
                sucesso = s.modo.startsWith("RETIFICACAO") && s.aditivo == 0
                        ? "<p>Registro retificado com sucesso.</p><h2>" + rascunho.numero + "</h2>"
                        : "<p>Termo aditivo <b>" + s.aditivo + "</b> do registro " + rascunho.numero
                                + (s.modo.equals("ADITIVO") ? " incluido" : " retificado") + " com sucesso.</p>";
            }
            s.rascunho = null;
            s.servico = null;
            return "<div id=\"sucess\">" + sucesso + "</div>";
        case "faturamentoConsultarRegistro.do":
            s.faturando = busca(s, tipo, p.get("numeroRegistro"));
            s.fatura = new Fatura();
            s.faturaOriginal = null;
            s.operacao = 0;
            return paginaFaturamento(s.faturando, p.containsKey("numeroPagina") ? numero(p.get("numeroPagina")) : 1);
        case "faturamentoPrepararInclusao.do":
            s.operacao = operacao(s, p.get("idOperacao")).id;
            return "<h2>Incluir operacao " + s.operacao + " no " + rp + "</h2>";
        case "faturamentoIncluirItem.do":
        case "faturamentoAlterarItem.do":
            boolean alteracao = acao.equals("faturamentoAlterarItem.do");
            if (s.fatura == null || alteracao != (s.faturaOriginal != null) || !alteracao && s.operacao == 0) {
                throw new Aviso("Nenhum " + rp + " em edicao.");
            }
            int operacao = alteracao ? operacao(s, p.get("id")).id : s.operacao;
            s.fatura.data = data(p.get(alteracao ? "dataFaturaServico" : "dataFatura"), "Data da fatura");
            s.fatura.itens.put(operacao, new String[] {valor(p.get("valorPago")), valor(p.get("valorPagoExterior"))});
            return alteracao ? paginaFatura(s, rp) : "<h2>Operacao " + operacao + " incluida no " + rp + "</h2>";
        case "faturamentoFinalizar.do":
        case "faturamentoSalvar.do":
            boolean salvar = acao.equals("faturamentoSalvar.do");
            if (s.fatura == null || salvar != (s.faturaOriginal != null) || s.fatura.itens.isEmpty()) {
                throw new Aviso("Informe ao menos uma operacao do " + rp + ".");
            }
            Fatura f = s.fatura;
            f.documento = obrigatorio(p, "numeroDocumento", "Numero do documento");
            if (salvar) {
                faturas.set(faturas.indexOf(s.faturaOriginal), f);
            } else {
                f.id = ++ultimoId;
                f.numero = proximo(rp, 8);
                f.registro = s.faturando.numero;
                faturas.add(f);
            }
            s.fatura = null;
            s.faturaOriginal = null;
            return "<div id=\"sucess\"><p>" + rp + (salvar ? " retificado" : " incluido") + " com sucesso.</p><h2>" + f.numero + "</h2></div>";
        case "faturamentoSelecionar.do":
            s.faturaOriginal = fatura(s, p.get("idFatura"), rp);
            s.fatura = s.faturaOriginal.copia();
            return paginaFatura(s, rp);
        case "faturamentoCancelar.do":
            Fatura cancelada = fatura(s, p.get("idFatura"), rp);
            cancelada.cancelada = true;
            return "<div id=\"sucess\"><p>" + rp + " cancelado com sucesso.</p><h2>" + cancelada.numero + "</h2></div>";
        default:
            return null;
        }
    }

    private Registro emEdicao(Sessao s) throws Aviso {
        if (s.rascunho == null) {
            throw new Aviso("Nenhum registro em edicao.");
        }
        return s.rascunho;
    }

    private Servico servico(Sessao s) throws Aviso {
        emEdicao(s);
        if (s.servico == null) {
            throw new Aviso("Nenhum servico em edicao.");
        }
        return s.servico;
    }

    private Registro busca(Sessao s, String tipo, String numero) throws Aviso {
        Registro r = registros.get(numero);
        if (r == null || !r.tipo.equals(tipo) || !r.empresa.equals(s.empresa)) {
            throw new Aviso("Registro " + numero + " nao encontrado.");
        }
        return r;
    }

    private Servico operacao(Sessao s, String id) throws Aviso {
        if (s.faturando != null) {
            for (Servico sv : s.faturando.servicos) {
                if (String.valueOf(sv.id).equals(id)) {
                    return sv;
                }
            }
        }
        throw new Aviso("Operacao " + id + " nao encontrada no registro.");
    }

    private Fatura fatura(Sessao s, String id, String rp) throws Aviso {
        for (Fatura f : faturas) {
            if (String.valueOf(f.id).equals(id) && s.faturando != null && f.registro.equals(s.faturando.numero) && !f.cancelada) {
                return f;
            }
        }
        throw new Aviso(rp + " " + id + " nao encontrado ou cancelado.");
    }

    private void preencheServico(Sessao s, Servico sv, Map<String, String> p) throws Aviso {
        String nbs = p.get("codigoNbs");
        if (nbs == null || !nbs.matches("\\d\\.\\d{4}\\.\\d{2}\\.\\d{2}")) {
            throw new Aviso("NBS invalida: " + nbs + ".");
        }
        String inicio = data(p.get("dataInicio"), "Data de inicio");
        String conclusao = data(p.get("dataConclusao"), "Data de conclusao");
        if (dia(conclusao).compareTo(dia(inicio)) < 0) {
            throw new Aviso("A data de conclusao e anterior a data de inicio.");
        }
        if ("true".equals(p.get("haEnquadramento")) == sv.enquadramentos.isEmpty()) {
            throw new Aviso(sv.enquadramentos.isEmpty() ? "Informe ao menos um enquadramento." : "Indique que ha enquadramento.");
        }
        if ("true".equals(p.get("haVinculacaoRadio")) == (sv.res.isEmpty() && sv.dis.isEmpty())) {
            throw new Aviso(sv.res.isEmpty() && sv.dis.isEmpty() ? "Informe ao menos um RE ou DI." : "Indique que ha vinculacao a RE ou DI.");
        }
        sv.nbs = nbs;
        sv.dataInicio = inicio;
        sv.dataConclusao = conclusao;
        sv.codigoPais = obrigatorio(p, "codigoPais", "Pais");
        sv.modo = obrigatorio(p, "modoPrestacao", "Modo de prestacao");
        sv.valor = valor(p.get("valorServico"));
        if (p.containsKey("codigoMoeda")) {
            s.rascunho.moeda = obrigatorio(p, "codigoMoeda", "Moeda");
        } else if (s.rascunho.moeda == null) {
            throw new Aviso("Moeda nao informada.");
        }
    }

    private static void exclui(List<String[]> itens, String id, String nome) throws Aviso {
        for (String[] item : itens) {
            if (item[0].equals(id)) {
                itens.remove(item);
                return;
            }
        }
        throw new Aviso(nome + " " + id + " nao encontrado.");
    }

    private static String[] enquadramento(String codigo) throws Aviso {
        for (String[] enq : ENQUADRAMENTOS) {
            if (enq[0].equals(codigo)) {
                return enq;
            }
        }
        throw new Aviso("Enquadramento " + codigo + " inexistente.");
    }

    private static String obrigatorio(Map<String, String> p, String campo, String nome) throws Aviso {
        String valor = p.get(campo);
        if (valor == null || valor.trim().isEmpty()) {
            throw new Aviso(nome + " nao informado.");
        }
        return valor;
    }

    private static String data(String valor, String nome) throws Aviso {
        try {
            dia(valor);
            return valor;
        } catch (RuntimeException e) {
            throw new Aviso(nome + " invalida: " + valor + ".");
        }
    }

    /** dd/MM/yyyy as yyyyMMdd, for comparing. */
    private static String dia(String valor) {
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
        formato.setLenient(false);
        try {
            return new SimpleDateFormat("yyyyMMdd").format(formato.parse(valor));
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String valor(String valor) throws Aviso {
        if (valor == null || !valor.matches("\\d{1,3}(\\.?\\d{3})*(,\\d{1,2})?")) {
            throw new Aviso("Valor invalido: " + valor + ".");
        }
        return valor;
    }

    private static int numero(String valor) throws Aviso {
        try {
            return Integer.parseInt(valor);
        } catch (NumberFormatException e) {
            throw new Aviso("Numero invalido: " + valor + ".");
        }
    }

    private String proximo(String prefixo, int digitos) {
        int n = numeracao.containsKey(prefixo) ? numeracao.get(prefixo) + 1 : 1;
        numeracao.put(prefixo, n);
        return prefixo + String.format("%0" + digitos + "d", n);
    }

    private static String formularioCapa(String tipo) {
        String acao = tipo.equals("RAS") ? "registroInformarVendedor.do" : "registroInformarAdquirente.do";
        return "<h2>Informar " + (tipo.equals("RAS") ? "vendedor" : "adquirente") + "</h2><form action=\"" + acao + "\" method=\"post\">"
                + "<input name=\"registroVO.nome\"><input name=\"registroVO.codigoPais\"><input name=\"registroVO.nrIdentificacaoFiscal\"></form>";
    }

    /** The service being included or altered: its data, enquadramentos (with RC flags) and RE/DI. */
    private static String paginaServico(Sessao s) {
        Servico sv = s.servico;
        StringBuilder h = new StringBuilder("<h2>Servico do registro ").append(s.rascunho.numero == null ? "em inclusao" : s.rascunho.numero)
                .append(s.aditivo > 0 ? " - termo aditivo " + s.aditivo : "").append("</h2><h3>Dados Do Negócio</h3>");
        h.append("<table class=\"tabela\"><tbody><tr><th>NBS</th><td>").append(esc(sv.nbs)).append("</td><th>Valor</th><td>")
                .append(esc(sv.valor)).append("</td></tr></tbody></table>");
        StringBuilder indicadores = new StringBuilder();
        StringBuilder opcoes = new StringBuilder();
        for (String[] enq : ENQUADRAMENTOS) {
            indicadores.append(indicadores.length() == 0 ? "" : ",\t").append(enq[2]);
            opcoes.append("<option value=\"").append(enq[0]).append("\">").append(enq[1]).append("</option>");
        }
        h.append("<script id=\"visaoServico\">var indicadoresRc = '").append(indicadores).append("';</script>");
        h.append("<select id=\"idSelectEnquadramento\" name=\"codigoEnquadramento\">").append(opcoes).append("</select>");
        for (String[] enq : sv.enquadramentos) {
            h.append("<p>").append(enq[1]).append(" RC ").append(esc(enq[2])).append(" <img id=\"idImagemExcluir\" onclick=\"excluirEnquadramento(")
                    .append(enq[0]).append(",'").append(esc(enq[2])).append("')\" src=\"excluir.gif\"></p>");
        }
        tabelaVinculos(h, "DI", sv.dis);
        tabelaVinculos(h, "RE", sv.res);
        return h.toString();
    }

    private static void tabelaVinculos(StringBuilder h, String nome, List<String[]> vinculos) {
        h.append("<table class=\"tabela\"><tbody><tr><th colspan=\"2\">").append(nome).append(" vinculados</th></tr><tr><th>Numero</th><th></th></tr>");
        for (String[] v : vinculos) {
            h.append("<tr><td>").append(esc(v[1])).append("</td><td><img onclick=\"excluir").append(nome).append("(").append(v[0])
                    .append(")\" src=\"excluir.gif\"></td></tr>");
        }
        h.append("</tbody></table>");
    }

    /** The RE/DI linked to the registro being edited (versao antiga, after the negocio is finalized). */
    private static String paginaVinculacao(Sessao s) {
        StringBuilder h = new StringBuilder("<h2>Vinculacao do registro ").append(s.rascunho.numero == null ? "em inclusao" : s.rascunho.numero).append("</h2>");
        tabelaVinculos(h, s.rascunho.tipo.equals("RAS") ? "DI" : "RE", s.rascunho.vinculos);
        return h.toString();
    }

    /** The registro being edited and its services. */
    private static String paginaNegocio(Sessao s) {
        Registro r = s.rascunho;
        StringBuilder h = new StringBuilder("<h2>Registro ").append(r.numero == null ? "em inclusao" : r.numero).append("</h2>");
        h.append("<table class=\"tabela\"><tbody>");
        for (Servico sv : r.servicos) {
            h.append("<tr><td>").append(sv.aditivo).append("</td><td>").append(esc(sv.nbs)).append("</td><td>").append(esc(sv.valor)).append("</td></tr>");
        }
        return h.append("</tbody></table>").toString();
    }

    /** The registro's operations (for a new RP/RF) and its RP/RF, a page at a time. */
    private String paginaFaturamento(Registro r, int pagina) {
        StringBuilder h = new StringBuilder("<form action=\"faturamentoConsultarRegistro.do\" method=\"post\">")
                .append("<input type=\"hidden\" name=\"numeroRegistro\" value=\"").append(r.numero).append("\"></form>");
        h.append("<table class=\"tabela\"><tbody><tr><th>Registro</th><td>").append(r.numero).append("</td><td>").append(esc(r.nome))
                .append("</td></tr></tbody></table>");
        h.append("<table class=\"tabela\"><thead><tr><th>NBS</th><th>Valor</th><th></th></tr></thead><tbody>");
        for (Servico sv : r.servicos) {
            h.append("<tr><td>").append(esc(sv.nbs)).append("</td><td>").append(esc(sv.valor))
                    .append("</td><td><a href=\"#\" onclick=\"incluirFatura(").append(sv.id).append(")\">Incluir</a></td></tr>");
        }
        h.append("</tbody></table><table id=\"tabelaPesquisaRegistro\"><tbody><tr><th>Documento</th><th>Data</th><th>Numero</th><th>Situacao</th><th></th></tr>");
        List<Fatura> doRegistro = faturas(r.numero);
        int paginas = Math.max(1, (doRegistro.size() + FATURAS_POR_PAGINA - 1) / FATURAS_POR_PAGINA);
        for (int i = (pagina - 1) * FATURAS_POR_PAGINA; i >= 0 && i < Math.min(doRegistro.size(), pagina * FATURAS_POR_PAGINA); i++) {
            Fatura f = doRegistro.get(i);
            h.append("<tr><td>").append(esc(f.documento)).append("</td><td>").append(f.data).append("</td><td>").append(f.numero).append("</td><td>")
                    .append(f.cancelada ? "Cancelado" : "Ativo").append("</td><td><a href=\"#\" onclick=\"selecionarFatura(").append(f.id)
                    .append(")\">Selecionar</a></td></tr>");
        }
        return h.append("</tbody></table><span class=\"nomeCampo\">Pagina ").append(pagina).append(" de ").append(paginas).append("</span>").toString();
    }

    /** The RP/RF being altered: one fieldset a registro operation, then the total. */
    private static String paginaFatura(Sessao s, String rp) {
        Fatura f = s.fatura;
        StringBuilder h = new StringBuilder("<form>");
        h.append("<fieldset><legend>Registro</legend>").append(s.faturando.numero).append("</fieldset>");
        h.append("<fieldset><legend>").append(rp).append("</legend>").append(f.numero).append("</fieldset>");
        h.append("<fieldset><legend>Documento</legend>").append(esc(f.documento)).append(" de ").append(f.data).append("</fieldset>");
        for (Servico sv : s.faturando.servicos) {
            String[] item = f.itens.get(sv.id);
            h.append("<fieldset><legend>Operacao ").append(sv.id).append("</legend><div><a href=\"#\" onclick=\"alterarItem(").append(f.id).append(", ")
                    .append(sv.id).append(")\">").append(esc(sv.nbs)).append("</a></div>").append(item == null ? "sem valor" : esc(item[0]) + " / " + esc(item[1]))
                    .append("</fieldset>");
        }
        return h.append("<fieldset>Valor total das operacoes: ").append(f.itens.size()).append(" operacao(oes)</fieldset></form>").toString();
    }

    private static String pagina(Sessao s, String corpo) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Siscoserv</title></head><body><div id=\"cabecalho\">Siscoserv"
                + (s == null ? "" : " - " + esc(s.empresa)) + "</div>" + corpo + "</body></html>";
    }

    private static String esc(String texto) {
        return texto == null ? "" : texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

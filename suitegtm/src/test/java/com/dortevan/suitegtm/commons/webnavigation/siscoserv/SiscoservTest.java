/*
 * Drives the Siscoserv robot end to end through WebSolution.main against a local HTTPS server
 * started by GovernmentSitesServer. It then checks both the return file the robot writes and the
 * records held by the shared SiscoservSite.SITE object. Each test gets a fresh workspace from the
 * example folder. It then calls ini to write the run configuration with the chosen jobs and the
 * server's port, and roda or WebSolution.main to run the program. Finally retorno reads the result
 * lines. Tests that make the program open Swing dialogs run main on a pool thread and answer the
 * dialogs through clica and confirmaMensagem, which search every showing window.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.dortevan.suitegtm.stubs.siscoserv.SiscoservSite;
import com.dortevan.suitegtm.stubs.siscoserv.SiscoservSite.Fatura;
import com.dortevan.suitegtm.stubs.siscoserv.SiscoservSite.Registro;
import com.dortevan.suitegtm.stubs.siscoserv.SiscoservSite.Servico;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.ini4j.Wini;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Siscoserv robot from its start (WebSolution main) on a copy of examples/siscoserv, in the
 * current directory (target/siscoserv-workspace, see the pom), against the Siscoserv stand-in.
 */
class SiscoservTest {

    /**
     * When the basedir property is unset this falls back to ".", so the examples are then looked
     * up beside the current directory's parent.
     */
    static final File EXEMPLO = new File(System.getProperty("basedir", "."), "../examples/siscoserv");
    /**
     * Job suffixes that ini writes for each file type. For tipo "ras" they become keys such as
     * ras_cs_cad, and only the jobs a test asks for get a file path.
     */
    static final String[] JOBS = {"cs_cad", "cs_ret", "cs_adt_cad", "cs_adt_ret", "cs_fat_cad", "cs_fat_can", "cs_fat_ret"};

    HttpsServer servidor;
    /**
     * Read after each run to see what the robot actually created, changed or cancelled on the
     * site.
     */
    SiscoservSite site = SiscoservSite.SITE;

    @BeforeEach
    void preparaAreaDeTrabalho() throws Exception {
        // Removes what earlier runs left behind (the ras/rvs ini files, WebNavigation.ini, the
        // arquivo folder and html-log), so every assertion sees only this test's output.
        for (File f : new File(".").listFiles()) {
            if (f.getName().matches("r[av]s_cs_web.*|WebNavigation.ini|arquivo|html-log")) {
                FileUtils.forceDelete(f);
            }
        }
        FileUtils.copyDirectory(new File(EXEMPLO, "arquivo"), new File("arquivo"));
        FileUtils.copyFileToDirectory(new File(EXEMPLO, "WebNavigation.ini"), new File("."));
        // Port 0 lets the system choose a free port; ini reads it back through
        // getAddress().getPort().
        servidor = GovernmentSitesServer.start(0);
    }

    @AfterEach
    void paraServidor() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        servidor.stop(0);
    }

    /** Writes {tipo}_cs_web.ini from the example's, with only these jobs, this version and the stand-in's URL. */
    void ini(String tipo, String versao, String... jobs) throws Exception {
        // Always starts from the example's ras_cs_web.ini, even when tipo is rvs.
        Wini ini = new Wini(new File(EXEMPLO, "ras_cs_web.ini"));
        ini.put("MODULO", "versao", versao);
        ini.put("MODULO", "url", "https://www1@127.0.0.1:" + servidor.getAddress().getPort() + "/");
        // Dropping the whole section first removes any example keys that the loop below would not
        // overwrite.
        ini.remove("ARQUIVO");
        for (String job : JOBS) {
            // Example: tipo "ras" with "cs_fat_cad" requested gives key ras_cs_fat_cad = "/ras" +
            // "_fat_cad" + ".txt"; a job not requested is written with an empty value instead.
            ini.put("ARQUIVO", tipo + "_" + job, Arrays.asList(jobs).contains(job) ? "/" + tipo + job.substring(2) + ".txt" : "");
        }
        // The return file key is written whatever jobs are chosen, since retorno reads it after
        // every run.
        ini.put("ARQUIVO", tipo + "_retorno", "/" + tipo + "_retorno.txt");
        ini.store(new File(tipo + "_cs_web.ini"));
    }

    /** Runs the program on a single ini (NoChooseFile) and returns its return file, date line left out. */
    List<String> roda(String... jobs) throws Exception {
        // 2.0.5 is the version the program accepts; the 2.0.4 test shows an older one being
        // refused.
        ini("ras", "2.0.5", jobs);
        // With this argument main runs without the file-choice window; the chooser test passes no
        // arguments and gets that window.
        WebSolution.main(new String[] {"NoChooseFile"});
        return retorno("ras");
    }

    static List<String> retorno(String tipo) throws Exception {
        List<String> linhas = Files.readAllLines(new File("arquivo", tipo + "_retorno.txt").toPath(), StandardCharsets.UTF_8);
        // Fails here when the header is missing, instead of shifting every expected line by one.
        assertTrue(linhas.get(0).startsWith("DAT_PRC"), linhas.get(0));
        return linhas.subList(1, linhas.size());
    }

    /**
     * Collects the archive's entry names, sorted; the try-with-resources closes the zip before
     * returning.
     */
    static List<String> zip(String caminho) throws Exception {
        List<String> nomes = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(caminho)) {
            zip.stream().forEach(e -> nomes.add(e.getName()));
        }
        Collections.sort(nomes);
        return nomes;
    }

    /**
     * Depth-first over the component tree. It returns the first match in component order, checking
     * a container itself before its children, or null when nothing matches.
     */
    static <C extends Component> C procura(Container raiz, Class<C> tipo, Predicate<C> condicao) {
        for (Component c : raiz.getComponents()) {
            if (tipo.isInstance(c) && condicao.test(tipo.cast(c))) {
                return tipo.cast(c);
            }
            C achado = c instanceof Container ? procura((Container) c, tipo, condicao) : null;
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

    /** Waits for a showing window holding the component, then clicks it (on the event thread). */
    static <C extends AbstractButton> C clica(Class<C> tipo, Predicate<C> condicao) throws Exception {
        // Up to 300 rounds of 100 ms each, so roughly 30 seconds plus search time pass before the
        // AssertionError.
        for (int espera = 0; espera < 300; espera++) {
            for (Window janela : Window.getWindows()) {
                // Only showing windows are searched, so closed dialogs still listed by
                // Window.getWindows() cannot be matched.
                C botao = janela.isShowing() ? procura(janela, tipo, condicao) : null;
                if (botao != null) {
                    // The click runs on the event thread. The 300 ms pause gives it time to act
                    // before the caller goes on, and the button is returned so its state can be
                    // checked later.
                    SwingUtilities.invokeLater(botao::doClick);
                    Thread.sleep(300);
                    return botao;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nenhuma janela com o componente esperado");
    }

    /** Waits for a message dialog saying this, and presses its OK. */
    static void confirmaMensagem(String mensagem) throws Exception {
        // Matches only an OK button inside a JOptionPane whose message contains the text.
        // String.valueOf turns a null message into "null" rather than failing.
        clica(AbstractButton.class, b -> "OK".equals(b.getText()) && SwingUtilities.getAncestorOfClass(JOptionPane.class, b) != null
                && String.valueOf(((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, b)).getMessage()).contains(mensagem));
    }

    @Test
    void incluirRegistroNumeraOsRegistrosEGravaOAvisoDoRecusado() throws Exception {
        // The first record gets the site's number; the second is refused and the site's message is
        // written after blank padding where the number would go.
        assertEquals(Arrays.asList(
                "REG_RAS    PROC-001RAS00000001",
                "REG_RAS    PROC-002           NBS invalida: 1.15.",
                "FIM"), roda("cs_cad"));

        Registro r = site.registro("RAS00000001");
        assertEquals("GLOBAL ENGINEERING SERVICES INC|220|2", r.nome + "|" + r.moeda + "|" + r.servicos.size());
        Servico primeiro = r.servicos.get(0);
        assertEquals("1.1403.10.00 101 103:RC2024000123 24/0123456-7", primeiro.nbs + " " + primeiro.enquadramentos.get(0)[1] + " "
                + primeiro.enquadramentos.get(1)[1] + ":" + primeiro.enquadramentos.get(1)[2] + " " + primeiro.dis.get(0)[1]);
        assertEquals("1.1405.20.00 4500,00", r.servicos.get(1).nbs + " " + r.servicos.get(1).valor);
        // A refused record leaves nothing on the site.
        assertNull(site.registro("RAS00000002"));

        // The job's zip holds one folder of pages per record (RAS_1, RAS_2), and that zip is
        // itself stored inside ras_cs_web.zip.
        List<String> htmls = zip("html-log/ras_cs_web/ras_cad.zip");
        assertTrue(htmls.stream().anyMatch(n -> n.matches("ras_cad/RAS_1/\\d+\\.html")), htmls.toString());
        assertTrue(htmls.stream().anyMatch(n -> n.matches("ras_cad/RAS_2/\\d+\\.html")), htmls.toString());
        assertTrue(zip("html-log/ras_cs_web.zip").contains("ras_cs_web/ras_cad.zip"));
    }

    @Test
    void retificarRegistroTrocaEnquadramentosDIEValores() throws Exception {
        // Return lines follow job order, so index 2 is the first line after the two registration
        // lines.
        assertEquals("RET_RAS    PROC-001RAS00000001", roda("cs_cad", "cs_ret").get(2));

        Registro r = site.registro("RAS00000001");
        Servico s = r.servicos.get(0);
        assertEquals("200 OAK AVENUE HOUSTON TX", r.endereco);
        assertEquals("18000,00 15/04/2024 1 102 1 24/0123456-8", s.valor + " " + s.dataConclusao + " " + s.enquadramentos.size() + " "
                + s.enquadramentos.get(0)[1] + " " + s.dis.size() + " " + s.dis.get(0)[1]);
        assertEquals("4500,00", r.servicos.get(1).valor);
    }

    @Test
    void versaoAntigaVinculaAsDIAoRegistroEARetificacaoExcluiAsDoLote() throws Exception {
        // Overlays the older example's files onto arquivo, replacing those with the same names.
        FileUtils.copyDirectory(new File(EXEMPLO, "../siscoserv-antiga/arquivo"), new File("arquivo"));
        ini("ras", "2.0.5", "cs_cad", "cs_ret");
        Wini ini = new Wini(new File("ras_cs_web.ini"));
        // Set after ini runs, because ini rebuilds the file from the example; store() writes back
        // to the file it was loaded from.
        ini.put("MODULO", "versao_siscoserv", "antiga");
        ini.store();
        WebSolution.main(new String[] {"NoChooseFile"});

        assertEquals(Arrays.asList("REG_RAS    PROC-001RAS00000001", "RET_RAS    PROC-001RAS00000001", "FIM"), retorno("ras"));
        Registro r = site.registro("RAS00000001");
        assertEquals(1, r.vinculos.size());
        assertEquals("407654321 24/0765432-1 18000,00 102", String.join(" ", r.vinculos.get(0)) + " " + r.servicos.get(0).valor + " "
                + r.servicos.get(0).enquadramentos.get(0)[1]);
    }

    @Test
    void incluirAditivoGravaONumeroDoTermo() throws Exception {
        // Index 2 is the line after the two registration lines.
        assertEquals("REG_ADT    PROC-001RAS00000001  1  1", roda("cs_cad", "cs_adt_cad").get(2));

        Registro r = site.registro("RAS00000001");
        assertEquals("1 3 1 6000,00", r.aditivos + " " + r.servicos.size() + " " + r.servicos.get(2).aditivo + " " + r.servicos.get(2).valor);
    }

    @Test
    void retificarAditivoAlteraOServicoDoTermo() throws Exception {
        // Index 3 comes after the two registration lines and the addendum line.
        assertEquals("RET_ADT    PROC-001RAS00000001  1  1", roda("cs_cad", "cs_adt_cad", "cs_adt_ret").get(3));

        Servico s = site.registro("RAS00000001").servicos.get(2);
        assertEquals("1 7500,00 15/06/2024 101", s.aditivo + " " + s.valor + " " + s.dataConclusao + " " + s.enquadramentos.get(0)[1]);
    }

    @Test
    void incluirRPGravaOsNumerosDados() throws Exception {
        // subList(2, 5) keeps the three invoice lines that follow the two registration lines.
        assertEquals(Arrays.asList(
                "REG_FAT    PROC-001RAS00000001      FAT-01     NF-1001  RP00000001",
                "REG_FAT    PROC-001RAS00000001      FAT-02     NF-1002  RP00000002",
                "REG_FAT    PROC-001RAS00000001      FAT-03     NF-1003  RP00000003"), roda("cs_cad", "cs_fat_cad").subList(2, 5));

        List<Servico> operacoes = site.registro("RAS00000001").servicos;
        Fatura rp = site.faturas("RAS00000001").get(0);
        // Items are keyed by service id, and each value's two amounts are joined with "/".
        assertEquals("RP00000001 NF-1001 05/04/2024 15000,00/0,00 4500,00/500,00", rp.numero + " " + rp.documento + " " + rp.data + " "
                + String.join("/", rp.itens.get(operacoes.get(0).id)) + " " + String.join("/", rp.itens.get(operacoes.get(1).id)));
    }

    @Test
    void excluirRPCancelaOPedido() throws Exception {
        // Index 5 comes after two registration lines and three invoice lines.
        assertEquals("CAN_FAT    PROC-001RAS00000001      FAT-01   CAMBIO-77  RP00000001", roda("cs_cad", "cs_fat_cad", "cs_fat_can").get(5));

        List<Fatura> faturas = site.faturas("RAS00000001");
        assertTrue(faturas.get(0).cancelada);
        assertFalse(faturas.get(1).cancelada);
    }

    @Test
    void retificarRPAchaOPedidoNaSegundaPaginaEAlteraAOperacao() throws Exception {
        assertEquals("RET_FAT    PROC-001RAS00000001      FAT-03     NF-1003  RP00000003", roda("cs_cad", "cs_fat_cad", "cs_fat_ret").get(5));

        Fatura rp = site.faturas("RAS00000001").get(2);
        int segunda = site.registro("RAS00000001").servicos.get(1).id;
        assertEquals("21/05/2024 2 3200,00/100,00", rp.data + " " + rp.itens.size() + " " + String.join("/", rp.itens.get(segunda)));
    }

    @Test
    void retificarRPAchaOPedidoNaDecimaPagina() throws Exception {
        // Builds 19 invoices, so the correction has to find RP00000019 far down the site's
        // listing, on the tenth page according to the test name.
        StringBuilder lote = new StringBuilder("[QUANTIDADE]\nquant_fat=19\n");
        for (int i = 1; i <= 19; i++) {
            lote.append("\n[FAT_" + i + "]\nid_ras=PROC-001\nnum_ras=RAS00000001\nid_fat=FAT-" + i + "\ncod_fat=NF-" + i
                    + "\ndata_fat=05/04/2024\nquant_nbs=1\nid_nbs_1=1\nvalor_fat_1=100,00\nvalor_ext_1=0,00\n");
        }
        // Replaces the example's invoice file with this generated one.
        FileUtils.write(new File("arquivo/ras_fat_cad.txt"), lote, StandardCharsets.UTF_8);
        FileUtils.write(new File("arquivo/ras_fat_ret.txt"), "[QUANTIDADE]\nquant_fat=1\n\n[FAT_1]\nid_ras=PROC-001\nnum_ras=RAS00000001\n"
                + "id_fat=FAT-19\ncod_fat=NF-19\ncod_fat_sisc=RP00000019\ndata_fat=21/05/2024\nquant_nbs=1\nid_nbs_1=1\n"
                + "valor_fat_1=3200,00\nvalor_ext_1=100,00\n", StandardCharsets.UTF_8);

        List<String> retorno = roda("cs_cad", "cs_fat_cad", "cs_fat_ret");

        // size() - 2 skips the final FIM. " +" accepts any column padding, which can differ for
        // two-digit ids such as FAT-19.
        assertTrue(retorno.get(retorno.size() - 2).matches("RET_FAT +PROC-001RAS00000001 +FAT-19 +NF-19 +RP00000019"), retorno.toString());
        // Index 18 is the nineteenth invoice.
        assertEquals("21/05/2024", site.faturas("RAS00000001").get(18).data);
    }

    @Test
    void sessaoExpiradaNumPostPerguntaSeReconectaEOsRegistrosSeguintesSaoEnviados() throws Exception {
        // Lowering the requests allowed per session makes the site drop the session partway
        // through the first record.
        site.requisicoesPorSessao = 3;
        ini("ras", "2.0.5", "cs_cad");
        // main blocks on the reconnection question, so it runs on a pool thread while this thread
        // answers it.
        CompletableFuture<Void> programa = CompletableFuture.runAsync(() -> WebSolution.main(new String[] {"NoChooseFile"}));
        // A one-element array so the lambda can keep the time the question was first seen.
        long[] vista = {0};
        clica(AbstractButton.class, b -> {
            JOptionPane pergunta = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, b);
            boolean achou = pergunta != null && String.valueOf(pergunta.getMessage()).contains("A conexão com o Siscoserv foi perdida")
                    && UIManager.getString("OptionPane.yesButtonText").equals(b.getText());
            // Keeps only the first sighting, since the predicate is evaluated again on every
            // search round.
            vista[0] = achou && vista[0] == 0 ? System.currentTimeMillis() : vista[0];
            // a resposta só vale depois que a pergunta tratou a própria exibição (que limpa o valor escolhido)
            if (achou && System.currentTimeMillis() - vista[0] > 1000) {
                // Lifts the limit before answering yes, so the reconnected session does not expire
                // again.
                site.requisicoesPorSessao = Integer.MAX_VALUE;
                return true;
            }
            return false;
        });
        // Waits at most 60 seconds and rethrows any failure from main.
        programa.get(60, TimeUnit.SECONDS);

        // The record hit by the lost session is written with the HTTP error, and the next one is
        // still sent after reconnecting.
        assertEquals(Arrays.asList(
                "REG_RAS    PROC-001           Erro HTTP 500",
                "REG_RAS    PROC-002           NBS invalida: 1.15.",
                "FIM"), retorno("ras"));
    }

    @Test
    void escolhaDosArquivosRecusaOQueJaTemRetornoERodaOEscolhido() throws Exception {
        ini("ras", "2.0.5", "cs_cad");
        // A return with a date header and FIM makes ras count as already done.
        FileUtils.write(new File("arquivo/ras_retorno.txt"), "DAT_PRC2024/01/01\nFIM\n", StandardCharsets.UTF_8);
        ini("rvs", "2.0.5", "cs_cad");
        String lote = FileUtils.readFileToString(new File("arquivo/ras_cad.txt"), StandardCharsets.UTF_8);
        // Derives the rvs lot from the ras one by renaming the record sections and the count key.
        FileUtils.write(new File("arquivo/rvs_cad.txt"), lote.replace("RAS_", "RVS_").replace("quant_ras", "quant_rvs"), StandardCharsets.UTF_8);

        // No arguments, so the program shows the file-choice window.
        CompletableFuture<Void> programa = CompletableFuture.runAsync(() -> WebSolution.main(new String[0]));
        AbstractButton ras = clica(AbstractButton.class, b -> "ras_cs_web.ini".equals(b.getText()));
        confirmaMensagem("O arquivo ras_cs_web.ini já possui retorno válido.");
        // After the message the chooser leaves ras unselected.
        assertFalse(ras.isSelected());
        clica(AbstractButton.class, b -> "rvs_cs_web.ini".equals(b.getText()));
        clica(AbstractButton.class, b -> "Confirmar".equals(b.getText()));
        programa.get(60, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("REG_RVS    PROC-001RVS00000001", "REG_RVS    PROC-002           NBS invalida: 1.15.", "FIM"), retorno("rvs"));
        assertEquals("RVS 2", site.registro("RVS00000001").tipo + " " + site.registro("RVS00000001").servicos.size());
        // The ras return is untouched: only FIM remains once the header is dropped.
        assertEquals(Arrays.asList("FIM"), retorno("ras"));
    }

    @Test
    void versaoDiferenteDoIniEAvisadaEOArquivoNaoERodado() throws Exception {
        // 2.0.4 is older than the version the program expects.
        ini("ras", "2.0.4", "cs_cad");
        CompletableFuture<Void> programa = CompletableFuture.runAsync(() -> WebSolution.main(new String[] {"NoChooseFile"}));
        confirmaMensagem("A versão do arquivo gerado é anterior a do programa de transmissão!");
        programa.get(60, TimeUnit.SECONDS);

        // Nothing was written or sent: no return file, no html log folder and no record on the
        // site.
        assertFalse(new File("arquivo/ras_retorno.txt").exists());
        assertFalse(new File("html-log/ras_cs_web").exists());
        assertNull(site.registro("RAS00000001"));
    }
}

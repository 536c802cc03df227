/*
 * Runs the LPCO jobs end to end through PortalUnicoRobot against the shared PortalUnicoSite:
 * sending a pedido, updating it, reading it, listing its exigencias and meeting one. Every test
 * first sends the example pedido and takes its number from the XML the send job wrote; later jobs
 * get that number as their second run argument. Failure cases check that the site's message lands
 * in the child ini's Errors section and that no response section is written.
 */
package com.dortevan.suitegtm.commons.webnavigation.due;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.stubs.portalunico.PortalUnicoSite;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.ini4j.Wini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LPCO jobs of due.WebSolution (zip under .../LPCO/<x>/Gerado/), from examples/lpco, against the stand-in. */
class LpcoJobsTest {

    static final PortalUnicoSite SITE = PortalUnicoSite.INSTANCE;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        PortalUnicoRobot.startServer();
    }

    @AfterAll
    static void stop() {
        PortalUnicoRobot.stopServer();
    }

    /** Registers the example pedido (QUANTIDADE left empty) through the robot and returns its number. */
    String sendPedido(PortalUnicoRobot robot) throws Exception {
        robot.run("ENV_LPCO_0001", "lpco/envio", Collections.singletonList("sendPedidoLpco"));
        String xml = read(robot, "sendPedidoLpco", "0001.xml");
        // (?s) lets the dot span lines so the whole document is replaced by the text of the numero
        // element; the first .* is greedy, so with several numero elements the last one wins.
        return xml.replaceAll("(?s).*<numero>(.*)</numero>.*", "$1");
    }

    /**
     * Reads a file the robot wrote for the given child, decoded as UTF-8.
     */
    static String read(PortalUnicoRobot robot, String child, String file) throws Exception {
        return new String(Files.readAllBytes(robot.file(child, file).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void sendPedidoLpcoSendsTheXmlAsJsonAndWritesTheNumberGiven() throws Exception {
        PortalUnicoRobot robot = new PortalUnicoRobot(dir, "LPCO");
        String numero = sendPedido(robot);

        PortalUnicoSite.Lpco lpco = SITE.lpco(numero);
        // Keys and their order follow the pedido properties codigoModelo, camposFormulario and
        // listaNcm, and the empty field is sent as an empty string rather than left out.
        assertEquals("{\"codigoModelo\":\"E00001\",\"camposFormulario\":[{\"codigo\":\"PAIS_DESTINO\",\"valor\":\"DE\"},"
                + "{\"codigo\":\"NOME_CIENTIFICO\",\"valor\":\"Coffea arabica\"},{\"codigo\":\"QUANTIDADE\",\"valor\":\"\"}],"
                + "\"listaNcm\":[\"09011110\"]}", lpco.json);
        // The site's first exigencia names the field the example left empty.
        assertEquals("QUANTIDADE", lpco.exigencias.get(0).campo);
        assertEquals("0001.xml", robot.ini("sendPedidoLpco").get("response", "xml_response"));
        // The written XML carries the accented situation as plain characters.
        assertTrue(read(robot, "sendPedidoLpco", "0001.xml").contains("<situacao>Em exig\u00eancia</situacao>"));
    }

    @Test
    void updatePedidoLpcoReplacesTheKeptPedido() throws Exception {
        PortalUnicoRobot robot = new PortalUnicoRobot(dir, "LPCO");
        String numero = sendPedido(robot);
        // The alteracao example is run for the number just sent, and the site must then keep a
        // filled QUANTIDADE.
        robot.run("ENV_LPCO_0002", "lpco/alteracao", Collections.singletonList("updatePedidoLpco"), "E0000000001", numero);

        assertTrue(SITE.lpco(numero).json.contains("{\"codigo\":\"QUANTIDADE\",\"valor\":\"19200\"}"), SITE.lpco(numero).json);
        assertEquals("0001.xml", robot.ini("updatePedidoLpco").get("response", "xml_response"));
        // The pedido written back after the update keeps the same number.
        assertTrue(read(robot, "updatePedidoLpco", "0001.xml").contains("<numero>" + numero + "</numero>"));
    }

    @Test
    void findPedidoLpcoWritesThePedidoWithItsSituationUnescaped() throws Exception {
        PortalUnicoRobot robot = new PortalUnicoRobot(dir, "LPCO");
        String numero = sendPedido(robot);
        robot.run("ENV_LPCO_0002", "lpco/alteracao", Collections.singletonList("findPedidoLpco"), "E0000000001", numero);

        Wini ini = robot.ini("findPedidoLpco");
        assertEquals(numero + ".xml", ini.get("response", "xml_response"));
        String xml = read(robot, "findPedidoLpco", numero + ".xml");
        // Written under the pedido number, with the accented situation kept as characters rather
        // than escapes.
        assertTrue(xml.contains("<numero>" + numero + "</numero>") && xml.contains("<situacao>Em exig\u00eancia</situacao>"), xml);
    }

    @Test
    void findRequirementLpcoWritesTheExigenciasOrTheSiteError() throws Exception {
        PortalUnicoRobot robot = new PortalUnicoRobot(dir.resolve("1"), "LPCO");
        String numero = sendPedido(robot);
        robot.run("ENV_LPCO_0002", "lpco/alteracao", Collections.singletonList("findRequirementLpco"), "E0000000001", numero);

        String xml = read(robot, "findRequirementLpco", numero + ".xml");
        // The exigencia text must match the site's record exactly, and a Pendente description is
        // expected alongside it.
        assertTrue(xml.contains("<descricao>" + SITE.lpco(numero).exigencias.get(0).descricao + "</descricao>"), xml);
        assertTrue(xml.contains("<descricao>Pendente</descricao>"), xml);

        // A fresh folder, so the unknown-number run does not reuse the first run's files.
        PortalUnicoRobot unknown = new PortalUnicoRobot(dir.resolve("2"), "LPCO");
        unknown.run("ENV_LPCO_0003", "lpco/alteracao", Collections.singletonList("findRequirementLpco"), "E0000000001", "E9999999999");
        Wini ini = unknown.ini("findRequirementLpco");
        // For an unknown number the whole first error line is the site's message.
        assertEquals("LPCO E9999999999 n\u00e3o encontrado", ini.get("Errors", "line.1"));
        assertNull(ini.get("response"));
    }

    @Test
    void meetRequirementLpcoMeetsTheExigenciaAndRefusesItTwice() throws Exception {
        PortalUnicoRobot robot = new PortalUnicoRobot(dir.resolve("1"), "LPCO");
        String numero = sendPedido(robot);
        // The cumprimento example, run for the number just sent.
        robot.run("ENV_LPCO_0003", "lpco/cumprimento", Collections.singletonList("meetRequirementLpco"), "E0000000001", numero);

        PortalUnicoSite.Exigencia exigencia = SITE.lpco(numero).exigencias.get(0);
        assertTrue(exigencia.cumprida);
        // Compared with its leading space, so the text must reach the site untrimmed.
        assertEquals(" Quantidade informada na alteracao do pedido: 19200 kg", exigencia.justificativa);
        Wini ini = robot.ini("meetRequirementLpco");
        // The ini names two files: xml_response with the answer to meeting the exigencia, and
        // xml_consulta with the pedido read after it, whose situation has moved on to analysis.
        assertTrue(read(robot, "meetRequirementLpco", ini.get("response", "xml_response")).contains("<descricao>Exig\u00eancia cumprida</descricao>"));
        assertTrue(read(robot, "meetRequirementLpco", ini.get("response", "xml_consulta")).contains("<situacao>Para an\u00e1lise</situacao>"));

        // A second run on the same number in its own folder; the site refuses an exigencia already
        // met and the refusal becomes the first error line.
        PortalUnicoRobot again = new PortalUnicoRobot(dir.resolve("2"), "LPCO");
        again.run("ENV_LPCO_0004", "lpco/cumprimento", Collections.singletonList("meetRequirementLpco"), "E0000000001", numero);
        assertEquals("Exig\u00eancia 1 do LPCO " + numero + " j\u00e1 foi cumprida", again.ini("meetRequirementLpco").get("Errors", "line.1"));
    }
}

/*
 * Runs the DU-E jobs end to end through PortalUnicoRobot against a PortalUnicoSite shared by the
 * whole class, started once before the first test. Each test builds a robot over a temporary
 * folder, runs a numbered ENV_DUE request with one or more child jobs, then reads the child's ini
 * and written files and compares them with the site's record. Sending, refusal, rectification by
 * DU-E number or by RUC, and lookups of known and unknown numbers are covered; jobs that act on a
 * DU-E first send one with sendDue to get its number.
 */
package com.dortevan.suitegtm.commons.webnavigation.due;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.stubs.portalunico.PortalUnicoSite;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.ini4j.Wini;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DUE jobs of due.WebSolution, from the examples in examples/due, against the Portal Unico stand-in. */
class DueJobsTest {

    /**
     * One site instance for every test, so each test reads the site's records through the number
     * its own run returned.
     */
    static final PortalUnicoSite SITE = PortalUnicoSite.INSTANCE;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Started once for the class and stopped once after the last test, while each test still
        // gets its own temporary folder.
        PortalUnicoRobot.startServer();
    }

    @AfterAll
    static void stop() {
        PortalUnicoRobot.stopServer();
    }

    /** Registers the example DU-E through the robot and returns the ini it came back with. */
    Wini sendDue(PortalUnicoRobot robot) throws Exception {
        // Request name, example folder and the child jobs to run; the ini read back is the one
        // written for that child.
        robot.run("ENV_DUE_0001", "due/envio", Collections.singletonList("sendDue"));
        return robot.ini("sendDue");
    }

    @Test
    void sendDueWritesTheNumbersTheSiteGaveAndReturnsTheChildZipped() throws Exception {
        PortalUnicoRobot robot = new PortalUnicoRobot(dir, "DUE");
        Wini ini = sendDue(robot);

        // The number written in the response section finds the site's record, which the other
        // response values must match.
        PortalUnicoSite.Due due = SITE.due(ini.get("response", "due"));
        assertEquals(due.ruc, ini.get("response", "ruc"));
        assertEquals(due.chaveDeAcesso, ini.get("response", "chaveDeAcesso"));
        assertEquals("12345678000195", ini.get("response", "document"));
        // The date is the site's registration time formatted down to the second, as the robot
        // writes it.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(due.registro), ini.get("response", "date"));
        // the ISO-8859-1 XML of the ERP went out in UTF-8
        assertTrue(due.xml.contains("Caf\u00e9 cru em gr\u00e3o"), due.xml);
        // The returned XML is saved under the DU-E number plus .xml, and that file name is what
        // xml_response holds.
        String returned = new String(Files.readAllBytes(robot.file("sendDue", due.numero + ".xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(returned.contains("<due>" + due.numero + "</due>"), returned);
        assertEquals(due.numero + ".xml", ini.get("response", "xml_response"));

        // The return zip is named after the request with ENV replaced by RET, e.g. ENV_DUE_0001
        // gives RET_DUE_0001, and holds the child's zip and the log.
        assertTrue(robot.entries("RET_DUE_0001.zip").containsAll(Arrays.asList("sendDue.zip", "SuiteGTM.log")));
        // Neither the generated zip nor the sent folder of the request may remain after the run.
        assertFalse(Files.exists(robot.root.resolve("DUE/ACME/Gerado/ENV_DUE_0001.zip")));
        assertFalse(Files.exists(robot.root.resolve("DUE/ACME/Enviado/ENV_DUE_0001")));
    }

    @Test
    void eachChildOfARunLogsInWithItsOwnCertificateAndKeepsItsOwnReplies() throws Exception {
        // Builds a two-child request from one example: each child gets a copy of the DU-E XML and
        // an ini whose document number is replaced, so the site can tell the two DU-Es apart.
        Path source = PortalUnicoRobot.EXAMPLES.resolve("due/envio/sendDue");
        String sendDueIni = new String(Files.readAllBytes(source.resolve("sendDue.ini")), StandardCharsets.UTF_8);
        String[][] children = { { "sendDue", "12345678000195" }, { "sendDueBeta", "98765432000110" } };
        for (String[] child : children) {
            Path copy = Files.createDirectories(dir.resolve("exemplo").resolve(child[0]));
            Files.copy(source.resolve("due.xml"), copy.resolve("due.xml"));
            Files.write(copy.resolve(child[0] + ".ini"), sendDueIni.replace("12345678000195", child[1]).getBytes(StandardCharsets.UTF_8));
        }

        PortalUnicoRobot robot = new PortalUnicoRobot(dir, "DUE");
        // The request folder is given as a full path instead of a folder name under the examples.
        robot.run("ENV_DUE_0001", dir.resolve("exemplo").toString(), Arrays.asList("sendDue", "sendDueBeta"));

        for (String[] child : children) {
            Wini ini = robot.ini(child[0]);
            assertEquals(child[1], ini.get("response", "document"));
            // Each child's DU-E must be filed on the site under that child's own document.
            assertEquals(child[1], SITE.due(ini.get("response", "due")).documento);
            // the site's replies, saved by the service in the folder of the child it ran for
            assertTrue(robot.entries(child[0] + ".zip").stream().anyMatch(name -> name.endsWith(".html")), child[0]);
        }
    }

    @Test
    void aRefusedDueWritesTheSiteErrorsIntoTheChildIni() throws Exception {
        PortalUnicoRobot robot = new PortalUnicoRobot(dir, "DUE");
        // An example whose XML the site refuses.
        robot.run("ENV_DUE_0001", "due/envio", Collections.singletonList("sendDueRecusada"));

        Wini ini = robot.ini("sendDueRecusada");
        // The first error line is the site's heading and the second carries the parser message; no
        // response section is written for a refused DU-E.
        assertEquals("Problemas encontrados no XML da DU-E", ini.get("Errors", "line.1"));
        assertTrue(ini.get("Errors", "line.2").contains("\"Commodity\" must be terminated"), ini.get("Errors", "line.2"));
        assertNull(ini.get("response"));
    }

    @Test
    void rectifyDueReplacesTheKeptXmlAndWritesTheConsultAfterIt() throws Exception {
        PortalUnicoRobot robot = new PortalUnicoRobot(dir, "DUE");
        String numero = sendDue(robot).get("response", "due");
        // Two extra run arguments follow the child list; the second is the DU-E number returned by
        // the send.
        robot.run("ENV_DUE_0002", "due/retificacao", Collections.singletonList("rectifyDue"), "BR0000000001", numero);

        PortalUnicoSite.Due due = SITE.due(numero);
        // The site must now keep the rectified XML, recognised by a unit code the rectification
        // example carries.
        assertTrue(due.xml.contains("<ID>0817800</ID>"), due.xml);
        Wini ini = robot.ini("rectifyDue");
        assertEquals(numero, ini.get("response", "numeroDUE"));
        assertEquals(due.ruc, ini.get("response", "numeroRUC"));
        assertEquals(due.situacao, ini.get("response", "situacaoDUE"));
        // The consult written after the rectification is saved as 0001.xml, not under the DU-E
        // number.
        String consulta = new String(Files.readAllBytes(robot.file("rectifyDue", "0001.xml").toPath()), StandardCharsets.UTF_8);
        // the site answers the units without their leading zero; the robot puts it back
        assertTrue(consulta.contains("<uaEmbarque>0817800</uaEmbarque>"), consulta);
        // Only the start of the element is matched, so text after the seconds is not checked.
        assertTrue(consulta.contains("<dataSituacaoDUE>" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(due.dataSituacao)), consulta);
    }

    @Test
    void emendDueRectifiesTheDueOfTheRucGiven() throws Exception {
        PortalUnicoRobot robot = new PortalUnicoRobot(dir, "DUE");
        Wini sent = sendDue(robot);
        String ruc = sent.get("response", "ruc");
        // Here the second argument is the RUC returned by the send instead of the DU-E number.
        robot.run("ENV_DUE_0002", "due/retificacao", Collections.singletonList("EmendDue"), "BR1234567800019500000001", ruc);

        // The site lookup accepts a RUC as well as a DU-E number.
        PortalUnicoSite.Due due = SITE.due(ruc);
        assertTrue(due.xml.contains(">19000<"), due.xml);
        Wini ini = robot.ini("EmendDue");
        assertEquals(sent.get("response", "due"), ini.get("response", "numeroDUE"));
        assertEquals(ruc, ini.get("response", "numeroRUC"));
        assertEquals("0001.xml", ini.get("response", "xml_response"));
    }

    @Test
    void findDueWritesWhatTheSiteKeepsAndTheSiteErrorForAnUnknownNumber() throws Exception {
        // Folders 1 and 2 keep the files of the two runs apart, since both write a findDue child.
        PortalUnicoRobot robot = new PortalUnicoRobot(dir.resolve("1"), "DUE");
        String numero = sendDue(robot).get("response", "due");
        robot.run("ENV_DUE_0002", "due/retificacao", Collections.singletonList("findDue"), "BR0000000001", numero);

        PortalUnicoSite.Due due = SITE.due(numero);
        Wini ini = robot.ini("findDue");
        assertEquals(due.ruc, ini.get("response", "numeroRUC"));
        assertEquals(due.situacao, ini.get("response", "situacaoDUE"));
        String consulta = new String(Files.readAllBytes(robot.file("findDue", "0001.xml").toPath()), StandardCharsets.UTF_8);
        // Both units must come back in full seven-digit form.
        assertTrue(consulta.contains("<uaDespacho>0817600</uaDespacho>"), consulta);
        assertTrue(consulta.contains("<uaEmbarque>0817700</uaEmbarque>"), consulta);

        PortalUnicoRobot unknown = new PortalUnicoRobot(dir.resolve("2"), "DUE");
        // For an unknown number the job still runs, but the site's not-found message goes into the
        // Errors section and no response section is written.
        unknown.run("ENV_DUE_0003", "due/retificacao", Collections.singletonList("findDue"), "BR0000000001", "BR9999999999");
        assertTrue(unknown.ini("findDue").get("Errors", "line.1").contains("DU-E ou RUC BR9999999999 n\u00e3o encontrada"),
                unknown.ini("findDue").get("Errors", "line.1"));
        assertNull(unknown.ini("findDue").get("response"));
    }
}

package com.dortevan.suitegtm.commons.webnavigation.due;

import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.ini4j.Wini;

/**
 * Runs the DUE/LPCO robot as its main does on a workspace packed from the examples (examples/due, examples/lpco),
 * against the stand-in server, and reads what came back in Retorno/.
 */
final class PortalUnicoRobot {

    /**
     * Resolved from the parent of the working directory, so tests must run from the module folder
     * for examples/ to be found.
     */
    static final Path EXAMPLES = Paths.get(System.getProperty("user.dir")).getParent().resolve("examples");

    /**
     * Shared by every instance; run reads its port, so startServer must be called before run.
     */
    static HttpsServer server;

    final Path root;
    final Path retorno;
    private final Path gerado;

    PortalUnicoRobot(Path root, String program) throws Exception {
        this.root = root;
        // Gerado is created here because run writes the main zip into it; Retorno is only
        // resolved, not created.
        this.gerado = Files.createDirectories(root.resolve(program).resolve("ACME").resolve("Gerado"));
        this.retorno = root.resolve(program).resolve("ACME").resolve("Retorno");
    }

    static void startServer() throws Exception {
        server = GovernmentSitesServer.start(0);
    }

    static void stopServer() {
        server.stop(0);
    }

    /**
     * Packs the example children (folders examples/&lt;example&gt;/&lt;child&gt;) into Gerado/&lt;main&gt;.zip, their inis
     * pointed at the stand-in and with the replacements given (pairs: text, new text), and runs the robot.
     */
    void run(String main, String example, List<String> children, String... replacements) throws Exception {
        // Working folder inside root that holds the edited copies and the child zips.
        Path pack = Files.createTempDirectory(root, "pack");
        ArrayList<File> childZips = new ArrayList<File>();
        for (String child : children) {
            Path source = EXAMPLES.resolve(example).resolve(child);
            Path copy = Files.createDirectories(pack.resolve(child));
            ArrayList<File> files = new ArrayList<File>();
            // listFiles returns null when the child folder does not exist, and the loop then
            // fails.
            for (File file : source.toFile().listFiles()) {
                byte[] content = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".ini")) {
                    String ini = new String(content, StandardCharsets.UTF_8).replace("https://127.0.0.1:8443/",
                            "https://127.0.0.1:" + server.getAddress().getPort() + "/");
                    // Replacements are applied as pairs, in order, after the port change, so a
                    // later pair sees the text left by earlier ones. An odd count throws
                    // ArrayIndexOutOfBoundsException.
                    for (int i = 0; i < replacements.length; i += 2) {
                        ini = ini.replace(replacements[i], replacements[i + 1]);
                    }
                    content = ini.getBytes(StandardCharsets.UTF_8);
                }
                files.add(Files.write(copy.resolve(file.getName()), content).toFile());
            }
            File childZip = pack.resolve(child + ".zip").toFile();
            new ZipFile(childZip).addFiles(files, new ZipParameters());
            childZips.add(childZip);
        }
        // The main zip holds only the child zips, one per child.
        new ZipFile(gerado.resolve(main + ".zip").toFile()).addFiles(childZips, new ZipParameters());

        new WebSolution(gerado.resolve(main + ".zip").toString(), "hideBtnClose").run(false);
    }

    /** The ini of the child as it came back in Retorno/&lt;child&gt;.zip (the robot writes it in CP1252). */
    Wini ini(String child) throws Exception {
        Wini wini = new Wini();
        // Must be set before load, or the text would be read in the default encoding.
        wini.getConfig().setFileEncoding(Charset.forName("CP1252"));
        wini.load(file(child, child + ".ini"));
        return wini;
    }

    /** A file of the child as it came back in Retorno/&lt;child&gt;.zip. */
    File file(String child, String name) throws Exception {
        Path out = root.resolve("retorno-" + child);
        new ZipFile(retorno.resolve(child + ".zip").toFile()).extractFile(name, out.toString());
        return out.resolve(name).toFile();
    }

    /** Names of the files in a zip of Retorno/. */
    List<String> entries(String zip) throws Exception {
        List<String> names = new ArrayList<String>();
        // getFileHeaders returns a raw list, hence the cast.
        for (Object header : new ZipFile(retorno.resolve(zip).toFile()).getFileHeaders()) {
            names.add(((FileHeader) header).getFileName());
        }
        return names;
    }
}

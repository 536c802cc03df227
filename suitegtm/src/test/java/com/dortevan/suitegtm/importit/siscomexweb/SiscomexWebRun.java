/*
 * Helpers that run the import program end to end: they build workspace inputs as nested zips, call
 * WebSolution.main against the stub site started here, and read back the return zip. A test builds
 * each child as a map from name to text with child, ini and di, then passes the map of children to
 * run. run writes root/Gerado/ENV_<name>.zip, points main at the server's port and opens
 * root/Retorno/RET_<name>.zip into a Retorno. Static program state is reset before each main call,
 * so several runs can share one JVM.
 */
package com.dortevan.suitegtm.importit.siscomexweb;

import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.stubs.GovernmentSitesServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.ini4j.Wini;

/** Workspaces for the import program, its run from main against the stand-in, and what it returns. */
final class SiscomexWebRun {

    /**
     * Document numbers that appear in the certificate strings the tests compare, such as the ACME
     * suffix in the form test.
     */
    static final String ACME = "12345678000195";
    static final String BETA = "98765432000110";

    /** The stand-in, with its date fixed (DI numbers 25/..., registered on 05/01/2025). */
    static HttpsServer startSite() throws Exception {
        // Set before the server starts, so the site's numbers and dates follow this fixed day.
        System.setProperty("suitegtm.stubs.hoje", "05/01/2025");
        // Port 0 lets the system pick a free port; run reads it back from the server's address.
        return GovernmentSitesServer.start(0);
    }

    /**
     * Every ini sets acceptAnyServerCertificate=true ahead of the given sections, and a null
     * document leaves out the CERTIFICADO section.
     */
    static String ini(String document, String sections) {
        return "[WebClientOptions]\nacceptAnyServerCertificate=true\n\n"
                + (document == null ? "" : "[CERTIFICADO]\nDOCUMENTO=" + document + "\n\n") + sections;
    }

    /** A DI file the stand-in reads, as TXT or XML. */
    static String di(boolean xml, String cnpj, String chegada, String... ncms) {
        // TXT writes name=value lines, while XML wraps the same fields in one declaracaoImportacao
        // element inside ListaDeclaracoes.
        StringBuilder di = new StringBuilder(xml ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListaDeclaracoes><declaracaoImportacao>\n" : "");
        field(di, xml, "importadorNumero", cnpj);
        field(di, xml, "urfDespachoCodigo", "0817600");
        // A null arrival date leaves the field out entirely.
        if (chegada != null) {
            field(di, xml, "cargaDataChegada", chegada);
        }
        for (int i = 0; i < ncms.length; i++) {
            // Additions are numbered from 1 with three digits: ncms 84713012 and 02023000 as TXT
            // give the lines adicao=001;84713012 and adicao=002;02023000.
            String numero = String.format("%03d", i + 1);
            di.append(xml ? "<adicao><numeroAdicao>" + numero + "</numeroAdicao><dadosMercadoriaCodigoNcm>" + ncms[i]
                    + "</dadosMercadoriaCodigoNcm></adicao>\n" : "adicao=" + numero + ";" + ncms[i] + "\n");
        }
        return di.append(xml ? "</declaracaoImportacao></ListaDeclaracoes>\n" : "").toString();
    }

    private static void field(StringBuilder di, boolean xml, String name, String value) {
        di.append(xml ? "<" + name + ">" + value + "</" + name + ">\n" : name + "=" + value + "\n");
    }

    /** A child zip: its ini (di.ini) and the files it sends, by name. */
    static Map<String, String> child(String ini, String... files) {
        // di.ini goes first, and insertion order is kept in the child zip.
        Map<String, String> child = new LinkedHashMap<String, String>();
        child.put("di.ini", ini);
        // files alternate name and content; a trailing name without content is dropped, so three
        // strings give one file, and a file named di.ini would replace the ini.
        for (int i = 0; i + 1 < files.length; i += 2) {
            child.put(files[i], files[i + 1]);
        }
        return child;
    }

    /** What the program returned: Retorno/RET_<name>.zip, each child zip opened. */
    static final class Retorno {
        /**
         * Top-level entries of the return zip by name, each child zip included as raw bytes.
         */
        final Map<String, byte[]> entries;
        final Map<String, Map<String, byte[]>> children = new LinkedHashMap<String, Map<String, byte[]>>();

        Retorno(File zip) throws IOException {
            entries = unzip(Files.readAllBytes(zip.toPath()));
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                if (entry.getKey().endsWith(".zip")) {
                    // The key drops every ".zip" in the name, so LOTE.zip is read back under LOTE,
                    // the same key run was given.
                    children.put(entry.getKey().replace(".zip", ""), unzip(entry.getValue()));
                }
            }
        }

        Wini ini(String child) throws IOException {
            // Throws NullPointerException if the child or its di.ini is missing from the return.
            return new Wini(new InputStreamReader(new ByteArrayInputStream(children.get(child).get("di.ini")), StandardCharsets.UTF_8));
        }

        String text(String child, String file) {
            byte[] content = children.get(child).get(file);
            // Null when the child lacks that file; a missing child still throws, as children.get
            // gives null.
            return content == null ? null : new String(content, StandardCharsets.UTF_8);
        }
    }

    /** Builds root/Gerado/ENV_<name>.zip, runs WebSolution.main on it with the stand-in's -Url and args, reads the return. */
    static Retorno run(HttpsServer server, Path root, String name, Map<String, Map<String, String>> children, String... args)
            throws IOException {
        // mkdirs leaves an existing Gerado in place, so a second run with the same root and name
        // overwrites its zip.
        File gerado = root.resolve("Gerado").toFile();
        gerado.mkdirs();
        File mainZip = new File(gerado, "ENV_" + name + ".zip");
        Map<String, byte[]> childZips = new LinkedHashMap<String, byte[]>();
        for (Map.Entry<String, Map<String, String>> child : children.entrySet()) {
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            for (Map.Entry<String, String> file : child.getValue().entrySet()) {
                files.put(file.getKey(), file.getValue().getBytes(StandardCharsets.UTF_8));
            }
            // Each child map is zipped in memory as UTF-8 text and stored as <key>.zip inside the
            // main zip.
            childZips.put(child.getKey() + ".zip", zip(files));
        }
        Files.write(mainZip.toPath(), zip(childZips));

        // one JVM runs several programs here: the return collection and thread count are static
        SiscomexWebContext.getActionReturnZipFileCollection().clear();
        WebSolution.numberOfThreads = 1;
        List<String> all = new ArrayList<String>();
        all.add(mainZip.getAbsolutePath());
        // The server's address goes in as -Url, ahead of the caller's args.
        all.add("-Url=https://127.0.0.1:" + server.getAddress().getPort() + "/");
        for (String arg : args) {
            all.add(arg);
        }
        WebSolution.main(all.toArray(new String[0]));
        // The return is read from root/Retorno with ENV replaced by RET, so ENV_LI_LOTE.zip
        // becomes RET_LI_LOTE.zip; main must have written it by the time it returns.
        return new Retorno(root.resolve("Retorno").resolve(mainZip.getName().replaceAll("ENV", "RET")).toFile());
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream finishes the archive, so the bytes are taken only after the
        // try block.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static Map<String, byte[]> unzip(byte[] content) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            // Each entry is read to its end; entries sharing a name keep the last content.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = zip.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                files.put(entry.getName(), out.toByteArray());
            }
        }
        return files;
    }

    private SiscomexWebRun() {
    }
}

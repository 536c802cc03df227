/*
 * Round-trips TrSwZipUtils. One instance writes an archive from files in a folder, minus an
 * exclusion list, plus one entry fed from a stream. A second instance extracts it, keeping files
 * that already exist unless overwrite is switched on. The second test writes an archive by hand
 * with a folder entry and an entry whose name climbs out of the target folder.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrSwZipUtilsTest {

    @TempDir
    Path dir;

    @Test
    void zipsFilesAndUnzipsThemKeepingOrOverwritingExisting() throws Exception {
        Path origem = Files.createDirectory(dir.resolve("origem"));
        Files.write(origem.resolve("DI.xml"), "<di/>".getBytes(StandardCharsets.UTF_8));
        Files.write(origem.resolve("LI.xml"), "<li/>".getBytes(StandardCharsets.UTF_8));
        Files.write(origem.resolve("log.txt"), "log".getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = new FileOutputStream(dir.resolve("retorno.zip").toFile())) {
            // zip.close() runs inside the try, before the FileOutputStream is closed, so the
            // archive is finished while its stream is still open.
            TrSwZipUtils zip = new TrSwZipUtils(out);
            // log.txt is both listed and excluded, and exclusion wins: it never reaches the
            // target.
            zip.makeZip(origem + File.separator, new Vector<Object>(Arrays.asList("DI.xml", "LI.xml", "log.txt")),
                    new Vector<Object>(Arrays.asList("log.txt")));
            // The entry name carries a folder, which extraction recreates under the target.
            zip.makeZip(new ByteArrayInputStream("ini".getBytes(StandardCharsets.UTF_8)), "pasta/filho.ini");
            zip.close();
        }

        Path destino = dir.resolve("destino");
        Files.createDirectories(destino);
        Files.write(destino.resolve("LI.xml"), "antigo".getBytes(StandardCharsets.UTF_8));
        TrSwZipUtils unzip = new TrSwZipUtils();
        // Without overwrite, the existing LI.xml keeps its old content while the new files are
        // written.
        unzip.unZip(dir.toString(), "retorno.zip", destino.toString());
        assertEquals("<di/>", read(destino.resolve("DI.xml")));
        assertEquals("antigo", read(destino.resolve("LI.xml")));
        assertEquals("ini", read(destino.resolve("pasta").resolve("filho.ini")));
        assertFalse(destino.resolve("log.txt").toFile().exists());

        // With overwrite on, extracting the same archive replaces LI.xml.
        unzip.setOverwrite(true);
        unzip.unZip(dir.toString(), "retorno.zip", destino.toString());
        assertEquals("<li/>", read(destino.resolve("LI.xml")));
    }

    @Test
    void unzipsFolderEntriesAndKeepsEntriesOutsideTheTarget() throws Exception {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dir.resolve("lote.zip").toFile()))) {
            // Entries are written in this order, which decides what is on disk when extraction
            // stops.
            for (String name : new String[] {"pasta/", "pasta/a.txt", "../fora.txt", "b.txt"}) {
                zos.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zos.write(name.getBytes(StandardCharsets.UTF_8));
                }
                zos.closeEntry();
            }
        }
        Path destino = dir.resolve("destino");
        // Extraction throws IOException at ../fora.txt; destino did not exist beforehand, so unZip
        // creates it.
        assertThrows(IOException.class, () -> new TrSwZipUtils().unZip(dir.toString(), "lote.zip", destino.toString()));

        // Entries before the refused one stay extracted and nothing lands beside the target;
        // b.txt, which follows the refused entry, is not checked.
        assertEquals("pasta/a.txt", read(destino.resolve("pasta").resolve("a.txt")));
        assertFalse(dir.resolve("fora.txt").toFile().exists());
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}

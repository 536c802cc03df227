/*
 * Exercises TrSwFileUtils in a JUnit temporary folder. It covers writing text as UTF-8 and
 * converting between UTF-8 and ISO-8859-1, listing entries by prefix, suffix or missing extension,
 * checking folders and files, creating files under missing folders, and removing old files and
 * whole trees. Listings come back in a Vector whose order depends on the file system, so sorted
 * orders them before comparison.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrSwFileUtilsTest {

    @TempDir
    Path dir;

    @Test
    void writesAndConvertsFilesInTheGivenCharset() throws Exception {
        File utf8 = TrSwFileUtils.writeStr2File("ação", dir.toString(), "a.txt");
        // The accented text makes the charset visible: ç and ã take two bytes each in UTF-8 and
        // one each in ISO-8859-1.
        assertArrayEquals("ação".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(utf8.toPath()));
        // Null content yields null instead of a File.
        assertNull(TrSwFileUtils.writeStr2File(null, dir.toString(), "b.txt"));

        File ansi = new File(dir.toFile(), "ansi.txt");
        TrSwFileUtils.converteArquivoUTF8ParaANSI(utf8, ansi);
        assertArrayEquals("ação".getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(ansi.toPath()));
        TrSwFileUtils.converteArquivoANSIParaUTF8(ansi.getPath(), dir.resolve("back.txt").toString());
        assertEquals("ação", new String(Files.readAllBytes(dir.resolve("back.txt")), StandardCharsets.UTF_8));
    }

    @Test
    void listsByPrefixAndSuffixAndChecksFolders() throws Exception {
        for (String name : new String[] {"DI_1.XML", "di_2.xml", "LI_1.xml", "semext"}) {
            Files.write(dir.resolve(name), new byte[0]);
        }
        Files.createDirectory(dir.resolve("DI_pasta.xml"));

        // Prefix and suffix matching ignores case, but only files are kept, so the folder
        // DI_pasta.xml and the file LI_1.xml are left out.
        Vector<Object> files = TrSwFileUtils.PopulaVetorComArquivosDoPath(dir.toString(), "di_", ".xml");
        assertEquals(Arrays.asList("DI_1.XML", "di_2.xml"), sorted(files));
        // PopulaVetorComPath also ignores case but includes folders; String order puts upper-case
        // names before lower-case ones, so DI_pasta.xml comes before di_2.xml.
        assertEquals(Arrays.asList("DI_1.XML", "DI_pasta.xml", "di_2.xml"), sorted(TrSwFileUtils.PopulaVetorComPath(dir.toString(), "DI", "XML")));
        assertEquals(Arrays.asList("semext"), sorted(TrSwFileUtils.ObterArquivosSemExtensao(dir.toString())));
        // A missing folder gives null, not an empty Vector.
        assertNull(TrSwFileUtils.PopulaVetorComPath(dir.resolve("nada").toString(), null, null));
        // A path containing .. is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> TrSwFileUtils.validaDiretorios(dir + "/../etc"));

        String folder = TrSwFileUtils.ExisteDiretorio(dir.toString());
        // An existing folder comes back with a trailing separator, ready to be followed by a file
        // name.
        assertEquals(dir + File.separator, folder);
        assertTrue(TrSwFileUtils.existeFile(folder, "LI_1.xml"));
        assertFalse(TrSwFileUtils.existeFile(folder, "LI_2.xml"));
        assertNull(TrSwFileUtils.ExisteDiretorio(dir.resolve("nada").toString()));
    }

    @Test
    void createsListsAndDeletesOldFiles() throws Exception {
        String sub = dir.resolve("a").resolve("b") + File.separator;
        // The folders a and a/b do not exist yet; criaArquivo creates them along with novo.csv.
        File novo = TrSwFileUtils.criaArquivo("novo", sub, "csv");
        assertTrue(new File(sub, "novo.csv").isFile());
        File velho = TrSwFileUtils.criaArquivo("velho", dir.resolve("antigos") + File.separator, "csv");
        // Ages velho.csv by ten days so that the five-day limit below catches it.
        assertTrue(velho.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        Files.write(dir.resolve("raiz.txt"), new byte[0]);
        // The listing is recursive and counts files only: novo.csv, velho.csv and raiz.txt, not
        // the folders a, a/b and antigos.
        assertEquals(3, TrSwFileUtils.listaArquivosDaPasta(dir.toFile(), true).length);

        // Files older than 5 days are removed, and the folder they leave empty goes too, so
        // antigos disappears while novo.csv stays.
        TrSwFileUtils.deletarArquivosAntigos(dir.toString(), 5);
        assertFalse(velho.getParentFile().exists());
        assertTrue(novo.exists());

        TrSwFileUtils.deleteFolder(dir.resolve("a").toFile());
        assertFalse(dir.resolve("a").toFile().exists());
        // Deleting a folder that no longer exists throws IOException rather than passing silently.
        assertThrows(IOException.class, () -> TrSwFileUtils.deleteFolder(dir.resolve("a").toFile()));
    }

    /**
     * Arrays.sort on the Object array uses the natural order of the String values.
     */
    static List<Object> sorted(Vector<Object> values) {
        Object[] array = values.toArray();
        Arrays.sort(array);
        return Arrays.asList(array);
    }
}

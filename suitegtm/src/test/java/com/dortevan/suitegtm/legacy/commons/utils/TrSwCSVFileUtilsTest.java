/*
 * Writes CSV files through TrSwCSVFileUtils and reads them back as Cp1252. The checks cover header
 * prefixes, quoting, splitting at a line limit, and refusing a header whose count of prefixes
 * differs from its count of titles.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortevan.suitegtm.legacy.commons.utils.exception.TrSwDifferentColumnsException;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrSwCSVFileUtilsTest {

    /**
     * The files are read back in Cp1252, and the accented titles and values must come back intact.
     */
    static final Charset CP1252 = Charset.forName("Cp1252");

    @TempDir
    Path dir;

    @Test
    void writesHeaderAndRowsSplittingFilesAtTheLineLimit() throws Exception {
        // The limit of 3 counts the header: three rows give relatorio001.csv with the header plus
        // two rows and relatorio002.csv with the header plus the third.
        TrSwCSVFileUtils csv = new TrSwCSVFileUtils("relatorio", dir + File.separator, null, null, 3, null, "t1");
        // Each prefix is joined to its title, so DI with N: is written as "N:DI".
        csv.addCabecalho(Arrays.asList("DI", "Situação"), Arrays.asList("N:", "T:"), true);
        csv.addLinha(Arrays.asList("2412345678", "Desembaraçada"));
        // Quotes inside a value are doubled within the quoted field.
        csv.addLinha(Arrays.asList("2412345679", "Em \"análise\""));
        csv.addLinha(Arrays.asList("2412345680", "Parametrizada"));
        csv.salvaPlanilha();
        csv.fechaPlanilha();

        String header = "\"N:DI\";\"T:Situação\"";
        assertEquals(Arrays.asList(header, "\"2412345678\";\"Desembaraçada\"", "\"2412345679\";\"Em \"\"análise\"\"\""),
                Files.readAllLines(dir.resolve("relatorio001.csv"), CP1252));
        assertEquals(Arrays.asList(header, "\"2412345680\";\"Parametrizada\""),
                Files.readAllLines(dir.resolve("relatorio002.csv"), CP1252));
    }

    @Test
    void refusesHeaderWithDifferentColumnCounts() throws Exception {
        TrSwCSVFileUtils csv = new TrSwCSVFileUtils("erro", dir + File.separator);
        List<String> titulos = Arrays.asList("A", "B", "C");
        TrSwDifferentColumnsException e = assertThrows(TrSwDifferentColumnsException.class,
                () -> csv.addCabecalho(titulos, Arrays.asList("x", "y"), true));
        assertEquals("Foram encontradas 3 titulos para 2 colunas informadas.", e.getMessage());
        assertFalse(dir.resolve("erro001.csv").toFile().exists());

        // An empty prefix list is accepted and writes the titles bare, and closing alone writes
        // the file with the header.
        csv.addCabecalho(titulos, Collections.<String>emptyList(), true);
        csv.fechaPlanilha();
        assertEquals(Arrays.asList("\"A\";\"B\";\"C\""), Files.readAllLines(dir.resolve("erro001.csv"), CP1252));
    }
}

/*
 * Checks the row-map readers against files written by TableWriter or TextUtil. TabDelimitedReader
 * and RowTableReader give each row as a map from header name to field. RowTableReader keeps only
 * the selected columns and refuses a file that lacks one. DelimitedRowSource can skip leading
 * comment lines. LineTokenizer.checkHeader reports a header name that is absent.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TabDelimitedReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File writeTable() throws IOException {
        // LinkedHashMap keeps the column order, and the empty Value in the first row tests that an
        // empty field survives the round trip.
        Map<String, String> r1 = new LinkedHashMap<>();
        r1.put("Chromosome", "1");
        r1.put("Start", "100");
        r1.put("Value", "");
        Map<String, String> r2 = new LinkedHashMap<>();
        r2.put("Chromosome", "X");
        r2.put("Start", "250");
        r2.put("Value", "0.5");
        File file = tmp.newFile("table.txt");
        // The header array fixes the written column order.
        TableWriter.writeRows(file, Arrays.asList(r1, r2), new String[]{"Chromosome", "Start", "Value"});
        return file;
    }

    @Test
    public void readsWhatTheWriterWrote() throws IOException {
        TabDelimitedReader reader = new TabDelimitedReader(writeTable());
        assertEquals(3, reader.getHeaders().size());
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : reader) {
            rows.add(row);
        }
        assertEquals(2, rows.size());
        assertEquals("X", rows.get(1).get("Chromosome"));
        assertEquals("250", rows.get(1).get("Start"));
        // an empty field between tabs stays an empty value
        assertEquals("", rows.get(0).get("Value"));
    }

    @Test
    public void columnSelectionKeepsOnlyTheNamedColumns() throws IOException {
        // Only Start is selected, so the row map has no other keys.
        RowTableReader reader = new RowTableReader(writeTable(), new String[]{"Start"});
        Map<String, String> row = reader.iterator().next();
        assertEquals("100", row.get("Start"));
        assertFalse(row.containsKey("Chromosome"));
    }

    @Test
    public void selectingAMissingColumnNamesTheFile() throws IOException {
        File file = writeTable();
        try {
            // End is not in the file, and the message must name both the column and the file.
            new RowTableReader(file, new String[]{"Start", "End"});
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("End"));
            assertTrue(e.getMessage(), e.getMessage().contains(file.getName()));
        }
    }

    @Test
    public void leadingCommentLinesAreSkippedOnRequest() throws IOException {
        File file = tmp.newFile("commented.txt");
        app.util.TextUtil.writeFile(file, "# produced by a test\nA\tB\n1\t2\n");
        // The flag asks for leading # lines to be skipped, so "A B" becomes the header and "1 2"
        // the first row.
        DelimitedRowSource source = new DelimitedRowSource(file, true);
        assertTrue(source.getHeaders().contains("A"));
        assertEquals("2", source.iterator().next().get("B"));
    }

    @Test
    public void lineTokenizerReportsTheMissingHeaderColumn() {
        // The header map is built from the tab-split header line and holds Name and File, but not
        // Kind.
        Map<String, Integer> header = app.util.MapUtils.arrayToIndexMap(LineTokenizer.splitLine("Name\tFile"));
        try {
            // checkHeader must throw MalformedLineException naming the missing Kind.
            LineTokenizer.checkHeader(header, new String[]{"Name", "Kind"});
            fail();
        } catch (app.util.MalformedLineException e) {
            assertTrue(e.getMessage().contains("Kind"));
        }
    }
}

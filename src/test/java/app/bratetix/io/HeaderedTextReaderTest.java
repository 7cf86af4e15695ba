/*
 * Checks the tab-separated readers. HeaderedTextReader maps each row to its header names, and
 * LineSkipReader starts at a given line number or at the first line with a given prefix.
 * ProbeSource skips an ATF header block, and FeatureExtractorReader reads only the FEATURES
 * section. Each test writes its text to a temporary file first.
 */
package app.bratetix.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import app.util.AppException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeaderedTextReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String text) throws IOException {
        File file = folder.newFile();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    /**
     * Iterating the reader yields one map per data row; a column not in the row gives null.
     */
    private static List<String> column(Iterable<Map<String, String>> rows, String name) {
        List<String> values = new ArrayList<String>();
        for (Map<String, String> row : rows) {
            values.add(row.get(name));
        }
        return values;
    }

    @Test
    public void rowsAreReadUnderTheHeaderNames() throws IOException {
        HeaderedTextReader reader = new HeaderedTextReader(write("ID\tValue\na\t1\nb\t2\n"));
        // Headers are compared as a set, so their order is not checked.
        assertEquals(new HashSet<String>(Arrays.asList("ID", "Value")), reader.getHeaders());
        assertEquals(Arrays.asList("1", "2"), column(reader, "Value"));
    }

    @Test
    public void aLineSkipReaderStartsAtALineNumberOrAtAPrefix() throws IOException {
        String text = "title\nnotes\nID\tValue\na\t1\n";
        // Line "3" and prefix "ID" both land on the header line, leaving the single row "a 1".
        assertEquals(Arrays.asList("1"), column(new LineSkipReader(write(text), "3"), "Value"));
        assertEquals(Arrays.asList("1"), column(new LineSkipReader(write(text), "ID"), "Value"));
        try {
            // No line starts with "Probe", so the constructor throws AppException.
            new LineSkipReader(write(text), "Probe");
            fail("a missing start line is an error");
        } catch (AppException expected) {
        }
    }

    @Test
    public void probeSourceSkipsTheAtfHeaderAndUnquotesColumnNames() throws IOException {
        // The second line gives two header records and three columns, so the two quoted records
        // are passed over before the column names.
        ProbeSource source = new ProbeSource(write(
                "ATF\t1.0\n2\t3\n\"Type=GenePix\"\n\"Creator=x\"\n\"ID\"\t\"F635 Mean\"\t\"Flags\"\n\"p1\"\t100\t0\n"));
        Iterator<Map<String, String>> rows = source.iterator();
        Map<String, String> row = rows.next();
        assertEquals("100", row.get("F635 Mean"));
        // Column names lose their quotes but values keep theirs.
        assertEquals("\"p1\"", row.get("ID"));
        assertFalse(rows.hasNext());
    }

    @Test
    public void featureExtractorReaderReadsTheFeaturesSection() throws IOException {
        FeatureExtractorReader reader = new FeatureExtractorReader(write(
                "TYPE\ttext\nFEPARAMS\tScan_ScannerName\nDATA\tscanner\n"
                        + "FEATURES\tFeatureNum\tgProcessedSignal\nDATA\t1\t12.5\nDATA\t2\t7.0\n"));
        // The DATA row after FEPARAMS belongs to another section and is not read.
        assertEquals(Arrays.asList("12.5", "7.0"), column(reader, "gProcessedSignal"));
    }
}

/*
 * Checks that RowWriter splits one wide table into a file per sample. Shared location columns are
 * copied and renamed. Each sample's columns are found by its name before a suffix, as in S1LogR,
 * and renamed by suffix. Samples that match no column are reported through getMessages.
 */
package app.bratetix.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.bratetix.io.ColumnSplitting.ColumnSplitter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RowWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text to a temporary file and opens it as the source table.
     */
    private HeaderedTextReader table(String text) throws IOException {
        File file = folder.newFile();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return new HeaderedTextReader(file);
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void eachSampleGetsTheLocationAndItsOwnColumns() throws IOException {
        HeaderedTextReader source = table("Chr\tPos\tS1LogR\tS2LogR\n1\t100\t0.5\t-0.2\n1\t200\t\t0.1\n");
        // ColumnSplitter "S1" with suffix "LogR" takes column S1LogR into file f1.
        ColumnSplitter s1 = new ColumnSplitter("S1");
        File f1 = new File(folder.getRoot(), "s1.txt");
        s1.addFile(Collections.singletonList("LogR"), f1);
        ColumnSplitter s2 = new ColumnSplitter("S2");
        File f2 = new File(folder.getRoot(), "s2.txt");
        s2.addFile(Collections.singletonList("LogR"), f2);

        // The first map renames location columns and the second renames suffix columns; '\t' is
        // the output separator.
        RowWriter writer = new RowWriter(map("Chr", "Chromosome", "Pos", "Position"), map("LogR", "LogRatio"), '\t');
        writer.write(source, Arrays.asList(s1, s2), null);

        // a row without a value for the sample is left out of its file
        assertEquals(Arrays.asList("Chromosome\tPosition\tLogRatio", "1\t100\t0.5"), Files.readAllLines(f1.toPath()));
        // S2 has values on both rows, so its file keeps both.
        assertEquals(Arrays.asList("Chromosome\tPosition\tLogRatio", "1\t100\t-0.2", "1\t200\t0.1"),
                Files.readAllLines(f2.toPath()));
        // Null, not an empty list, when every sample had values.
        assertNull(writer.getMessages());
    }

    @Test
    public void samplesWithoutValuesAreReported() throws IOException {
        HeaderedTextReader source = table("Chr\tS1LogR\n1\t0.5\n");
        ColumnSplitter s1 = new ColumnSplitter("S1");
        s1.addFile(Collections.singletonList("LogR"), new File(folder.getRoot(), "s1.txt"));
        ColumnSplitter s9 = new ColumnSplitter("S9");
        // S9 asks for no columns and the table has none named for it, so it is the one sample
        // named in the messages.
        s9.addFile(Collections.<String>emptyList(), new File(folder.getRoot(), "s9.txt"));

        RowWriter writer = new RowWriter(map("Chr", "Chr"), map("LogR", "LogR"), '\t');
        writer.write(source, Arrays.asList(s1, s9), null);
        List<String> missing = writer.getMessages();
        assertEquals(Collections.singletonList("S9"), missing);
    }
}

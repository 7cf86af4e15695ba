/*
 * Checks KeyedFileSplitter, which copies each line of an input file into a separate output file
 * chosen by the key that keyOf returns, starting each output with the input's header line. The
 * closeWriters flag decides whether a key's writer stays open across lines of other keys.
 */
package data.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyedFileSplitterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static KeyedFileSplitter byFirstField(boolean closeWriters) {
        // The subclass keys each line by its first tab-separated field.
        return new KeyedFileSplitter(true, closeWriters) {
            @Override
            protected String keyOf(String line) {
                String key = line.split("\t")[0];
                // An empty first field yields a null key, and the test expects such a line to
                // appear in no output.
                return key.isEmpty() ? null : key;
            }
        };
    }

    @Test
    public void eachKeyGetsItsLinesUnderTheHeader() throws IOException {
        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), Arrays.asList("id\tvalue", "a\t1", "b\t2", "\tskipped", "a\t3"));
        // One file comes back for each key seen, so the skipped line adds no entry and the map
        // holds only "a" and "b".
        Map<String, File> out = byFirstField(false).splitFile(in);
        assertEquals(2, out.size());
        assertEquals(Arrays.asList("id\tvalue", "a\t1", "a\t3"), Files.readAllLines(out.get("a").toPath()));
        assertEquals(Arrays.asList("id\tvalue", "b\t2"), Files.readAllLines(out.get("b").toPath()));
    }

    @Test
    public void closingWritersStartsAFreshFileWhenAKeyReturns() throws IOException {
        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), Arrays.asList("id\tvalue", "a\t1", "b\t2", "a\t3"));
        Map<String, File> out = byFirstField(true).splitFile(in);
        // With writers closed, the return of key "a" after "b" starts its file anew: only the
        // header and "a\t3" remain, and "a\t1" is gone.
        assertEquals(Arrays.asList("id\tvalue", "a\t3"), Files.readAllLines(out.get("a").toPath()));
        assertFalse(out.get("b").length() == 0);
    }
}

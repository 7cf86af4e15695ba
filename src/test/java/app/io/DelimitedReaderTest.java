/*
 * Checks DelimitedReader on a small tab-separated table with # comment lines, a blank line and one
 * empty field, and checks that LineReader closes its file after the last line. Each test writes
 * the table afresh into its own temporary folder and calls seekHeader before reading any row.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DelimitedReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File table() throws IOException {
        File file = tmp.newFile("table.txt");
        Files.write(file.toPath(), Arrays.asList("# made by a test", "Name\tChr\tStart\tEnd\tScore\tA\tB\tC",
                "a\t1\t10\t20\t0.5\tx\t\tz", "", "# a comment between rows", "b\t2\t30\t40\t1.5\tx\ty\tz"));
        return file;
    }

    @Test
    public void selectedColumnsComeInTheAskedOrderAndMissingOnesAreReported() throws IOException {
        DelimitedReader reader = new DelimitedReader(table(), true);
        reader.seekHeader("Name");
        assertTrue(reader.hasColumn("Score"));
        assertTrue(reader.hasColumnIgnoreCase("score"));
        // setColumns answers only the names it could not find, here Bogus; the order asked for
        // then fixes the field order of each returned row.
        assertEquals(Arrays.asList("Bogus"), reader.setColumns(new String[]{"Score", "Name", "B", "Bogus"}));
        // Row a's empty B field comes back as an empty string, and the Bogus slot holds the row's
        // Name value.
        assertArrayEquals(new String[]{"0.5", "a", "", "a"}, reader.next().clone());
        // Asking hasNext twice must not consume a row.
        assertTrue(reader.hasNext());
        assertTrue(reader.hasNext());
        assertArrayEquals(new String[]{"1.5", "b", "y", "b"}, reader.next());
        assertFalse(reader.hasNext());
        assertNull(reader.next());
    }

    @Test
    public void aFieldAfterAnEmptySelectedFieldKeepsItsValue() throws IOException {
        DelimitedReader reader = new DelimitedReader(table(), true);
        reader.seekHeader("Name");
        reader.setColumns(new String[]{"B", "C"});
        // The empty B must not shift z into B's slot.
        assertArrayEquals(new String[]{"", "z"}, reader.next());
    }

    @Test
    public void withoutASelectionEveryFieldIsKept() throws IOException {
        DelimitedReader reader = new DelimitedReader(table(), true);
        reader.seekHeader(null);
        int rows = 0;
        // The blank line and the comment between rows are not counted, which leaves two rows.
        for (String[] row : reader) {
            assertEquals(8, row.length);
            rows++;
        }
        assertEquals(2, rows);
    }

    @Test
    public void aMissingHeaderOrFileNamesTheFile() throws IOException {
        File file = table();
        try {
            new DelimitedReader(file, true).seekHeader("Probe");
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(file.getPath()));
        }
        try {
            // A missing file already fails in the constructor.
            new DelimitedReader(new File(tmp.getRoot(), "none.txt"), false);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage().startsWith("File not found: "));
        }
    }

    @Test
    public void linesOfAFileCloseItAfterTheLastLine() throws IOException {
        File fds = new File("/proc/self/fd");
        Assume.assumeTrue(fds.isDirectory());
        File file = tmp.newFile("lines.txt");
        Files.write(file.toPath(), Arrays.asList("a", "b"));
        StringBuilder read = new StringBuilder();
        for (String line : new LineReader().lines(file))
            read.append(line);
        assertEquals("ab", read.toString());
        // No descriptor may resolve to lines.txt once the loop has read its last line, even though
        // nothing calls close.
        for (File fd : fds.listFiles())
            assertFalse(file.getCanonicalPath().equals(fd.getCanonicalPath()));
    }
}

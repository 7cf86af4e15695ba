/*
 * Writes a small labelled table with TableWriter and reads it back with MatrixReader, both as a
 * whole matrix and as picked columns. Also checks the width rules on both sides, and
 * StringRecordStream parsing header-keyed records out of a string.
 */
package data.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.util.Pair;
import app.util.Triple;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatrixIoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Produces a 2-by-3 table with columns x, y and z, and rows r1 = 1, 2, 3 and r2 = 4, 5, 6.
     * Each call makes a new file in the test's folder.
     */
    private File writeMatrix() throws IOException {
        File f = tmp.newFile("m.txt");
        TableWriter writer = new TableWriter(f, "x", "y", "z");
        writer.writeRow("r1", 1, 2, 3);
        writer.writeRow("r2", 4, 5, 6);
        assertEquals(2, writer.getRowCount());
        // Closed before returning, so the readers see the finished file.
        writer.close();
        return f;
    }

    @Test
    public void writtenTableReadsBackAsAMatrix() throws IOException {
        // The triple holds row names, column names and the values by row, so third[1] is row r2.
        Triple<List<String>, List<String>, double[][]> m = MatrixReader.loadMatrix(writeMatrix());
        assertEquals(Arrays.asList("r1", "r2"), m.first);
        assertEquals(Arrays.asList("x", "y", "z"), m.second);
        assertArrayEquals(new double[] {4, 5, 6}, m.third[1], 0);
    }

    @Test
    public void columnsComeInTheAskedOrderAndUnknownOnesAreRejected() throws IOException {
        File f = writeMatrix();
        // Columns come back in the asked order, so the first array holds z = 3 then x = 1 for row
        // r1.
        Pair<List<String>, List<double[]>> cols = MatrixReader.loadColumns(f, Arrays.asList("z", "x"));
        assertArrayEquals(new double[] {3, 1}, cols.second.get(0), 0);
        try {
            // A column name missing from the header is refused with IllegalArgumentException.
            MatrixReader.loadColumns(f, Arrays.asList("w"));
            throw new AssertionError("unknown column accepted");
        } catch (IllegalArgumentException expected) {
            // the column name is reported
        }
        try {
            // The header has one column but the row gives two values, so the row is refused.
            new TableWriter(tmp.newFile("n.txt"), "a").writeRow("r", 1, 2);
            throw new AssertionError("row of the wrong width accepted");
        } catch (IllegalArgumentException expected) {
            // rows must match the header
        }
    }

    @Test
    public void stringStreamServesRecordsUnderItsHeader() {
        // The header line ends in CRLF and the data lines in LF. Each record maps the header names
        // "a" and "b" to its fields.
        StringRecordStream stream = new StringRecordStream("a\tb\r\n1\t2\n3\t4\n");
        Iterator<Map<String, String>> it = stream.iterator();
        assertEquals("2", it.next().get("b"));
        assertEquals("3", it.next().get("a"));
        // The trailing newline yields no extra empty record.
        assertFalse(it.hasNext());
    }
}

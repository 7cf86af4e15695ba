/*
 * Runs ExternalSort's command-line entry point on a temporary file and expects the file rewritten
 * in place with its lines in case-insensitive order. An empty input must stay an existing, empty
 * file.
 */
package cyralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalSortTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainSortsTheLinesOfTheFileIgnoringCaseAndLeavesAnEmptyFileEmpty() throws IOException {
        // Wrapped in an ArrayList so the same list can be sorted below into the expected order.
        List<String> lines = new ArrayList<>(Arrays.asList(
                "pear", "Apple", "banana", "zeta", "Cherry", "mango", "fig", "kiwi",
                "lime", "olive", "grape", "date", "plum", "berry", "nut"));
        File file = tmp.newFile("lines.txt");
        // Written and read back with the same default charset, so both sides of the comparison
        // decode the text alike.
        Files.write(file.toPath(), lines, Charset.defaultCharset());

        ExternalSort.main(new String[]{file.getPath()});

        // Case-insensitive order puts "Apple" before "banana" and "Cherry" after "berry", where
        // natural String order would put the capitalised words first.
        Collections.sort(lines, String.CASE_INSENSITIVE_ORDER);
        assertEquals(lines, Files.readAllLines(file.toPath(), Charset.defaultCharset()));

        File empty = tmp.newFile("empty.txt");
        ExternalSort.main(new String[]{empty.getPath()});
        // The empty file must still be there, neither deleted nor filled.
        assertTrue(empty.exists());
        assertEquals(0, empty.length());
    }
}

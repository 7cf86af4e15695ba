/*
 * Tests ExternalDataSet on its own in a temporary folder. A tab-separated table is imported into a
 * directory named after the file, and rows are merged by symbol with up and down directions
 * counted. Overlap with a gene set is scored, and the direction choices and description are kept
 * in a descriptor. The tests also check that renaming moves the directory, reopening restores the
 * set, and duplicate names or tables without usable rows are flagged.
 */
package nexus.externaldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.io.DataDirectory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalDataSetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dataFile(String name, String... lines) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), Arrays.asList(lines));
        return f;
    }

    private ExternalDataSet importSet(File root) throws IOException {
        // Rows test case-insensitive direction, a repeated symbol and a blank symbol. The asserts
        // expect three entries, with B's two rows combined as "up_down" and the blank row not
        // counted.
        File source = dataFile("treated.txt", "Gene Symbol\tRegulation", "A\tup", "B\tdown", "C\tUP", "B\tup", "\tup");
        // The column is named in lower case while the header reads "Gene Symbol", and the import
        // still finds it.
        return new ExternalDataSet(root.getPath(), source, "gene symbol", null);
    }

    @Test
    public void importCountsDirectionsAndScoresOverlap() throws IOException {
        File root = tmp.newFolder("Expression");
        ExternalDataSet set = importSet(root);
        assertFalse(set.hasWarningsFlag());
        // The directory is named after the file without its extension.
        assertEquals("treated", set.getDirectoryPath());
        assertEquals(3, set.getSize());
        assertEquals(2, set.getUpCount());
        assertEquals(1, set.getDownCount());
        assertEquals("up_down", set.getEntry("B").getRegulation());
        assertNull(set.getEntry("D"));

        HashSet<String> names = new HashSet<String>(Arrays.asList("A", "C"));
        // A and C are both up-marked, so both match while up is selected.
        assertEquals(2, set.countMatches(names));
        // 3 of 10 genes marked, 2 drawn, both marked: C(3,2) / C(10,2) = 3/45.
        assertEquals(3.0 / 45.0, set.getPValue(names, 10), 1e-9);

        // With up unselected, A and C no longer count.
        set.setUpSelected(false);
        assertEquals(0, set.countMatches(names));
        set.setDownSelected(false);
        // With neither direction chosen, the set is unselected and its p-value falls back to 1.0.
        assertFalse(set.isSelected());
        assertEquals(1.0, set.getPValue(names, 10), 0);
    }

    @Test
    public void descriptorKeepsChoicesAndRenameMovesTheDirectory() throws IOException {
        File root = tmp.newFolder("Expression");
        ExternalDataSet set = importSet(root);
        set.setUpSelected(false);
        set.setDescription("treated vs control");
        // Renaming takes effect on disk when the descriptor is saved, moving treated to renamed.
        set.setDirectoryPath("renamed");
        set.saveDescriptor();
        assertTrue(new File(root, "renamed").isDirectory());
        assertFalse(new File(root, "treated").exists());

        // Reopening from the directory reads back the choices, description and entries written
        // above.
        ExternalDataSet reopened = new ExternalDataSet(new DataDirectory(new File(root, "renamed")), "gene symbol", null);
        assertFalse(reopened.hasWarningsFlag());
        assertFalse(reopened.isUpSelected());
        assertTrue(reopened.isDownSelected());
        assertEquals("treated vs control", reopened.getDescription());
        assertEquals(3, reopened.getSize());

        reopened.deleteDirectory();
        assertFalse(new File(root, "renamed").exists());
    }

    @Test
    public void existingNameOrNoKnownFeatureIsFlagged() throws IOException {
        File root = tmp.newFolder("Expression");
        importSet(root);
        File again = new File(tmp.newFolder("other"), "treated.txt");
        Files.write(again.toPath(), Arrays.asList("Gene Symbol\tRegulation", "A\tup"));
        // A second file with the same name would reuse the treated directory under the same root,
        // so it is flagged.
        assertTrue(new ExternalDataSet(root.getPath(), again, "gene symbol", null).hasWarningsFlag());

        File empty = dataFile("empty.txt", "Gene Symbol\tRegulation");
        // A table with a header but no rows gives no known feature, so it is flagged and its
        // directory is not left behind.
        ExternalDataSet none = new ExternalDataSet(root.getPath(), empty, "gene symbol", null);
        assertTrue(none.hasWarningsFlag());
        assertFalse(new File(root, "empty").exists());
    }
}

/*
 * Checks BamFileKey equality. The same file named by two path spellings gives equal keys, and any
 * different filter number makes keys unequal. EMPTY equals a key with a null path and zero
 * filters, but not a key with a real path and zero filters.
 */
package nexus.settings.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BamFileKeyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keysMatchOnTheSameFileAndFilters() throws Exception {
        File bam = tmp.newFile("sample.bam");
        Path direct = bam.toPath();
        // Reaches the same file through a "." path segment, so equality must not depend on the
        // path's spelling.
        Path roundabout = new File(tmp.getRoot(), "." + File.separator + "sample.bam").toPath();

        assertEquals(new BamFileKey(direct, 20, 30, 20), new BamFileKey(roundabout, 20, 30, 20));
        assertFalse(new BamFileKey(direct, 20, 30, 20).equals(new BamFileKey(direct, 20, 31, 20)));
        assertFalse(new BamFileKey(direct, 0, 0, 0).equals(BamFileKey.EMPTY));
        assertTrue(BamFileKey.EMPTY.equals(new BamFileKey(null, 0, 0, 0)));
    }
}

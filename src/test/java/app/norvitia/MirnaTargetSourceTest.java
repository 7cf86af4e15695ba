/*
 * Tests MirnaTargetSource, which reads a tab-separated file of miRNA targets into a named
 * ValueSetMap and writes a .tm cache beside it. Columns are given counted from one. A cache newer
 * than the source is read in its place. A missing source raises an AppException that names the
 * database.
 */
package app.norvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.norvitia.model.ValueSetMap;
import app.util.AppException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MirnaTargetSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File writeTargets(String text) throws IOException {
        File file = folder.newFile("targets.txt");
        Writer w = new FileWriter(file);
        w.write(text);
        w.close();
        return file;
    }

    @Test
    public void loadsTargetsByOneBasedColumnsAndCachesThem() throws IOException {
        File file = writeTargets("x\tmir-1\tGENEA\n" + "x\tmir-1\tGENEB\n" + "x\tmir-2\tGENEA\n");
        // Key column 2 and value column 3, counted from one, pick mir-1 and GENEA from the first
        // line.
        MirnaTargetSource source = new MirnaTargetSource("db", file.getPath(), 2, 3, 1);

        ValueSetMap map = source.load();
        assertEquals("db", map.getName());
        // mir-1 has two lines, so its genes are joined with a comma and a space; a key that is
        // absent gives an empty set rather than null.
        assertEquals("GENEA, GENEB", map.joinValues("mir-1"));
        assertTrue(map.getValues("mir-3").isEmpty());

        // The cache takes the source's name with .tm in place of .txt.
        File cache = new File(folder.getRoot(), "targets.tm");
        assertTrue(cache.exists());
        // A cache newer than the source is read instead of the source.
        file.setLastModified(cache.lastModified() - 10000);
        writeTargets2(file, "x\tmir-9\tGENEZ\n");
        file.setLastModified(cache.lastModified() - 10000);
        ValueSetMap cached = source.load();
        // The keys are unchanged and mir-2 still maps to GENEA, so the contents came from the
        // cache; the rewritten source lists only mir-9.
        assertEquals(map.getKeys(), cached.getKeys());
        assertEquals("GENEA", cached.joinValues("mir-2"));
    }

    /**
     * Rewrites an existing file in place. writeTargets cannot do this, because
     * TemporaryFolder.newFile fails for a name that already exists.
     */
    private static void writeTargets2(File file, String text) throws IOException {
        Writer w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @Test
    public void missingSourceFileFails() {
        MirnaTargetSource source = new MirnaTargetSource("db",
                new File(folder.getRoot(), "none.txt").getPath(), 1, 2, 3);
        try {
            source.load();
            fail();
        } catch (AppException e) {
            // The message must name the source's database, db.
            assertTrue(e.getMessage().contains("db"));
        }
    }
}

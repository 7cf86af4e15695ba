package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.AppException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileDialogsTest {

    @Test
    public void sampleNameIsTheFileNameWithoutItsLastExtension() {
        assertEquals("tumor1", FileDialogs.toSampleName("tumor1.CEL"));
        assertEquals("a.tar", FileDialogs.toSampleName("a.tar.gz"));
        // a trailing dot has no extension after it, so nothing is cut
        assertEquals("a.", FileDialogs.stripExtension("a."));
        assertEquals("gz", FileDialogs.getExtension("a.tar.gz"));
        assertEquals("", FileDialogs.getExtension("README"));
        assertEquals("data.csv", FileDialogs.changeExtension("data.txt", "csv"));
        assertEquals("data.csv", FileDialogs.changeExtension("data.txt", ".csv"));
    }

    @Test
    public void filtersMatchTheirExtensionIgnoringCaseAndShowDirectories() throws Exception {
        File dir = Files.createTempDirectory("fd").toFile();
        try {
            assertTrue(FileDialogs.celFilter.accept(new File(dir, "x.cel")));
            assertFalse(FileDialogs.celFilter.accept(new File(dir, "x.txt")));
            assertTrue(FileDialogs.TEXT_FILTER.accept(dir));
            assertTrue(FileDialogs.ALL_FILTER.accept(new File(dir, "anything.bin")));
        } finally {
            FileDialogs.deleteRecursively(dir);
        }
    }

    @Test
    public void subdirectoryNamesAreSortedAndMissingFilesAreRefused() throws Exception {
        File dir = Files.createTempDirectory("fd").toFile();
        try {
            new File(dir, "b").mkdir();
            new File(dir, "A").mkdir();
            new File(dir, "c.txt").createNewFile();
            assertArrayEquals(new String[] { "A", "b" }, FileDialogs.listSubdirectoryNames(dir));
            FileDialogs.ensureDirectory(new File(dir, "x/y"));
            assertTrue(new File(dir, "x/y").isDirectory());
            try {
                FileDialogs.requireFile(new File(dir, "missing").getPath());
                throw new AssertionError("a missing file must be refused");
            } catch (AppException expected) {
                assertTrue(expected.getMessage().contains("does not exist"));
            }
        } finally {
            FileDialogs.deleteRecursively(dir);
        }
    }
}

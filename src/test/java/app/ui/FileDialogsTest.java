/*
 * Checks two FileDialogs helpers inside a temporary folder that JUnit creates and deletes around
 * each test: listing the subdirectories of a folder that doesn't exist, and creating directories
 * beneath a plain file.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDialogsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMissingArrayTypesFolderListsNoTypes() {
        File types = new File(folder.getRoot(), "ArrayTypes");
        assertArrayEquals(new String[0], FileDialogs.listSubdirectoryNames(types));
    }

    /**
     * The test fails if createDirectories doesn't return within 10 seconds.
     */
    @Test(timeout = 10000)
    public void directoriesBelowAFileAreNotCreated() throws Exception {
        File file = folder.newFile("notes.txt");
        assertFalse(FileDialogs.createDirectories(new File(file, "a/b")));
    }
}

package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aMissingFileGivesEmptyPropertiesAndSavingCreatesIt() throws IOException {
        File file = new File(tmp.getRoot(), "dbInfo.txt");
        Properties properties = BasePanel.loadProperties(file);
        assertTrue(properties.isEmpty());
        properties.setProperty("id", "s-17");
        BasePanel.saveProperties(properties, file);
        assertEquals("s-17", PropertyFiles.load(file).getProperty("id"));
    }

    @Test
    public void directoryCleanerRemovesNestedContent() throws IOException {
        File root = tmp.newFolder("project");
        new File(root, "samples/one").mkdirs();
        new File(root, "samples/one/data.txt").createNewFile();
        new File(root, "settings.txt").createNewFile();
        assertTrue(new DirectoryCleaner(root).delete());
        assertFalse(root.exists());
        assertFalse(new DirectoryCleaner(root).delete());
    }

    @Test
    public void dataDirectoryListsItsSubdirectoriesAsDataDirectories() throws IOException {
        File root = tmp.newFolder("external");
        new File(root, "set1").mkdir();
        new File(root, "note.txt").createNewFile();
        DataDirectory dir = new DataDirectory(root.getPath());
        assertEquals(1, dir.listSubdirectories().size());
        assertTrue(dir.listSubdirectories().get(0) instanceof DataDirectory);
    }
}

package bd.nexmeth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NexusMethFrameTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts the methylation program in its own JVM in an empty installation folder: with no
     * local.lic and no activation utility the licence check refuses, and the program ends.
     */
    @Test
    public void aStartWithoutLicenceIsRefused() throws Exception {
        File dir = folder.newFolder("install");
        File home = folder.newFolder("home");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(),
                "-cp", System.getProperty("java.class.path"), NexusMethFrame.class.getName());
        pb.directory(dir);
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(folder.getRoot(), "console.txt"));
        Process process = pb.start();
        assertTrue("the refused start did not end", process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());

        assertTrue(new File(home, ".nexusmeth1.0").isDirectory());
        String log = new String(Files.readAllBytes(new File(dir, "log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.startsWith("Nexus Methylation 1.0"));
        assertTrue(log, log.contains("Error launching activation utility"));
        assertFalse(log, log.contains("Checked items"));
    }
}

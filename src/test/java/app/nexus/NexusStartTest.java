/*
 * Runs the program's two entry points as separate JVMs to check how each ends when no licence has
 * been checked out. Each run gets its own java binary and class path, a headless display and a
 * scratch folder as both home and working directory, so settings and licence files are looked up
 * there and the runs leave nothing behind. The error stream is kept in a field so the assertions
 * can both search it and show it when they fail.
 */
package app.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The single-sample program's start and the copy-number batch run, each in its own headless JVM
 * working in a scratch folder: with no licence checked out both stop at the licence check, and end.
 */
public class NexusStartTest {

    /**
     * A fresh scratch folder is made before each test and deleted after it, so one run's files
     * never reach the next.
     */
    private final TemporaryFolder folder = new TemporaryFolder();
    private String errors;

    @Before
    public void setUp() throws Exception {
        folder.create();
    }

    @After
    public void tearDown() {
        folder.delete();
    }

    /**
     * Starts the given main class with the current JVM's java binary and class path, waits up to
     * 60 seconds, and returns its exit code; a run that does not end is killed and reported as a
     * failure.
     */
    private int start(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + folder.getRoot().getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // Standard output and error go to files in the scratch folder; only the error file is read
        // back, into the errors field.
        File err = new File(folder.getRoot(), "err.txt");
        Process process = new ProcessBuilder(command).directory(folder.getRoot())
                .redirectOutput(new File(folder.getRoot(), "out.txt")).redirectError(err).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(mainClass + " did not end");
        }
        errors = new String(Files.readAllBytes(err.toPath()), "UTF-8");
        return process.exitValue();
    }

    @Test
    public void theSingleSampleProgramStopsAtTheLicenceCheck() throws Exception {
        // Any non-zero exit will do here; the licence message on standard error is what identifies
        // the stop.
        assertNotEquals(0, start("app.nexus.solo.SoloFrame", "-nolog"));
        assertTrue(errors, errors.contains("activation utility"));
    }

    @Test
    public void aBatchRunWithoutALicenceEndsBeforeCreatingTheProject() throws Exception {
        File dir = new File(folder.getRoot(), "batch");
        File table = new File(folder.getRoot(), "calls.txt");

        // A batch run that fails exits with 255, and neither the project folder nor the export
        // table may exist afterwards.
        assertEquals(255, start("app.nexus.NexusJXFrame", "-batch", "-nolog", "-newproject", dir.getPath(),
                "-organism", "Human", "-build", "hg19", "-exporttable", table.getPath()));

        assertTrue(errors, errors.contains("Batch run failed"));
        assertFalse(dir.exists());
        assertFalse(table.exists());

        // with a local.lic the licence server is asked, and its refusal ends the run
        Files.write(new File(folder.getRoot(), "local.lic").toPath(), new byte[0]);
        // This second run takes the licence-server path and exits with 1 instead, still without
        // creating the project.
        assertEquals(1, start("app.nexus.NexusJXFrame", "-batch", "-nolog", "-newproject", dir.getPath(),
                "-organism", "Human", "-build", "hg19", "-exporttable", table.getPath()));
        assertTrue(errors, errors.contains("Failed to load the licence client library"));
        assertFalse(dir.exists());
    }
}

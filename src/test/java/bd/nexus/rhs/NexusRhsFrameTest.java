/*
 * Runs NexusRhsFrame's main class in a separate JVM and checks that a start without an activation
 * code ends with exit status 1 and prints the invalid-license message. startRefused gives the
 * child a fresh working folder and a fresh user.home inside the temporary folder. It sends all
 * child output to console.txt. It returns log.txt when the program wrote one and console.txt
 * otherwise.
 */
package bd.nexus.rhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NexusRhsFrameTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts the program in its own JVM in an empty installation folder and returns what it
     * printed; without an activation code the licence check refuses and the program ends.
     */
    private String startRefused(String... args) throws Exception {
        File dir = folder.newFolder();
        File home = new File(dir, "home");
        home.mkdir();
        // Uses the java binary of the JVM running the tests, so the child runs on the same runtime
        // with the same class path.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Headless mode keeps the child from opening windows, and the user.home override points
        // its settings into the temporary folder.
        List<String> command = new java.util.ArrayList<String>(Arrays.asList(java, "-Djava.awt.headless=true",
                "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"),
                NexusRhsFrame.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(dir);
        // Merges stderr into stdout, so console.txt holds both.
        pb.redirectErrorStream(true);
        File console = new File(dir, "console.txt");
        pb.redirectOutput(console);
        Process process = pb.start();
        // The timed wait turns a child that hangs, for example one waiting on a prompt, into a
        // failed test instead of a blocked build.
        assertTrue("the refused start did not end", process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
        // Even a refused start creates its settings folder under the given home.
        assertTrue(new File(home, ".pg-find2.0").isDirectory());
        File log = new File(dir, "log.txt");
        return new String(Files.readAllBytes((log.exists() ? log : console).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aStartWithoutActivationCodeIsRefused() throws Exception {
        String log = startRefused();
        // The output must begin with the program's banner line, and the whole text is shown if
        // this fails.
        assertTrue(log, log.startsWith("PG-Find 2.0"));
        assertTrue(log, log.contains("You do not have a valid license on this computer."));
    }

    @Test
    public void aBatchStartIsRefusedWithoutAsking() throws Exception {
        // With -batch and -nolog nothing goes to log.txt, so the message is read from the captured
        // console output.
        String console = startRefused("-batch", "-nolog");
        assertTrue(console, console.contains("You do not have a valid license on this computer."));
    }
}

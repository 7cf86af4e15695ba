/*
 * Launches two desktop programs as separate headless JVMs, each with a throwaway installation
 * folder and home folder. The test then reads the log each program leaves, to check how it refuses
 * to start without a valid licence or activation code. Running them in a child process keeps their
 * exit calls and shutdown hooks from ending the test JVM. Both tests expect exit code 1 and no
 * "Checked items" line in the log.
 */
package app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameworkLauncherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Starts a program in its own JVM, headless, with dir as the installation folder and home as
	 * the user's home; returns its exit code once it ended.
	 */
	private int start(String mainClass, File dir, File home) throws IOException, InterruptedException {
		// Uses the same Java installation and class path as the test, so the child process sees
		// the same classes.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(),
				"-cp", System.getProperty("java.class.path"), mainClass);
		// The working folder is the installation folder, where the tests expect log.txt and
		// ui.properties to appear.
		pb.directory(dir);
		pb.redirectErrorStream(true);
		// Console output goes to the temporary root, outside dir, so it never mixes with the files
		// the program writes into its installation folder.
		pb.redirectOutput(new File(folder.getRoot(), "console.txt"));
		Process process = pb.start();
		// Waits at most 60 seconds; a program that does not end fails the test instead of hanging
		// it.
		assertTrue("the refused start did not end", process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The copy-number program in an empty installation folder: the environment is set up, and
	 * with no local.lic and no activation utility the licence check refuses and the program ends
	 * without opening its window.
	 */
	@Test
	public void aStartWithoutLicenceSetsUpAndIsRefused() throws IOException, InterruptedException {
		File dir = folder.newFolder("install");
		File home = folder.newFolder("home");
		assertEquals(1, start("app.nexus.NexusJXFrame", dir, home));

		// The settings folder, the log and the settings saved by the shutdown hook.
		assertTrue(new File(home, ".nexus9.0").isDirectory());
		assertTrue(new File(dir, "ui.properties").isFile());
		String log = read(new File(dir, "log.txt"));
		// The log must open with the program's banner line.
		assertTrue(log, log.startsWith("Nexus Copy Number 9.0"));
		assertTrue(log, log.contains("launchActivationUtilityExe()"));
		// The installed handler reports the failed activation, and the licence stays unchecked.
		assertTrue(log, log.contains("* START BUG TRACE *"));
		assertTrue(log, log.contains("Error launching activation utility"));
		assertFalse(log, log.contains("Checked items"));
		// Trimmed, so a trailing newline does not matter; the hook's line must be the last one in
		// the log.
		assertTrue(log, log.trim().endsWith("Shutdown hook done"));
	}

	/**
	 * An activation-code program finds a code file on disk, cannot verify the code and ends.
	 */
	@Test
	public void aStoredActivationCodeIsRefused() throws IOException, InterruptedException {
		File dir = folder.newFolder("install");
		File code = new File(dir, "nexus_rhs_code.bin");
		// Any stored text will do here, because the test expects the program to reject it.
		Files.write(code.toPath(), "ABCD-EFGH-1234".getBytes(StandardCharsets.UTF_8));
		assertEquals(1, start("bd.nexus.rhs.NexusRhsFrame", dir, folder.newFolder("home")));

		String log = read(new File(dir, "log.txt"));
		assertTrue(log, log.contains("The activation code you provided is invalid."));
		assertFalse(log, log.contains("Checked items"));
		// The refusal leaves the stored code file exactly as it was written.
		assertEquals("ABCD-EFGH-1234", read(code));
	}
}

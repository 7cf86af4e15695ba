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
	 * Starts the copy-number program in its own JVM, in an empty installation folder: the
	 * environment is set up, and with no local.lic and no activation utility the licence check
	 * refuses and the program ends without opening its window.
	 */
	@Test
	public void aStartWithoutLicenceSetsUpAndIsRefused() throws IOException, InterruptedException {
		File dir = folder.newFolder("install");
		File home = folder.newFolder("home");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(),
				"-cp", System.getProperty("java.class.path"), "app.nexus.NexusJXFrame");
		pb.directory(dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(folder.getRoot(), "console.txt"));
		Process process = pb.start();
		assertTrue("the refused start did not end", process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, process.exitValue());

		// The settings folder, the log and the settings saved by the shutdown hook.
		assertTrue(new File(home, ".nexus9.0").isDirectory());
		assertTrue(new File(dir, "ui.properties").isFile());
		String log = new String(Files.readAllBytes(new File(dir, "log.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.startsWith("Nexus Copy Number 9.0"));
		assertTrue(log, log.contains("launchActivationUtilityExe()"));
		// The installed handler reports the failed activation, and the licence stays unchecked.
		assertTrue(log, log.contains("* START BUG TRACE *"));
		assertTrue(log, log.contains("Error launching activation utility"));
		assertFalse(log, log.contains("Checked items"));
		assertTrue(log, log.trim().endsWith("Shutdown hook done"));
	}
}

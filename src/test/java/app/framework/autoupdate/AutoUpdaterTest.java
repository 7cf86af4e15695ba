/*
 * Runs the updater's install and download steps in a child JVM whose working folder is a temporary
 * install folder, then inspects the files left there. install starts this class's main with the
 * test's classpath. With no arguments, main applies update.zip from its working folder. With a
 * build number and a server URL, it runs the update check and waits for the download. zip, write
 * and read build archives and compare file contents as UTF-8. Everything lives under the
 * TemporaryFolder, including the child's console log, so each test starts from an empty install.
 */
package app.framework.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.framework.ProductInfo;
import app.nexus.NexusProduct;
import app.ui.InputField;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installing a pending update.zip, as the updater does after a licence checkout. The updater
 * works in the working folder, so each install runs in its own JVM started in a temporary
 * installation folder (see main).
 */
public class AutoUpdaterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Installs the update archive of the working folder for the copy-number program; exits 0 when it
	 * was applied. With a build number and a download server, runs the update check of that build
	 * instead, as after a licence checkout, and exits 0 once its download has ended.
	 */
	public static void main(String[] args) throws InterruptedException {
		// The child is a fresh JVM, so main must install the product singleton itself before the
		// updater asks for it.
		ProductInfo.setInstance(new NexusProduct());
		// A windowless progress field that keeps only the last text and ignores values and
		// enabling, so the updater can report progress headless.
		InputField progress = new InputField() {
			private String text;

			public void setValue(double value) {
			}

			public void setText(String text) {
				this.text = text;
			}

			public boolean isEditable() {
				return false;
			}

			public String getText() {
				return text;
			}

			public void setEditable(boolean enabled) {
			}

			public void setEnabled(boolean enabled) {
			}
		};
		// Two arguments are expected: the build number to report, and the base URL, which is
		// handed over through the update_url property.
		if (args.length > 0) {
			ProductInfo.setBuildVersion(args[0]);
			System.setProperty("update_url", args[1]);
			new AutoUpdater(null, progress).checkForUpdates();
			// The download may still be running when checkForUpdates returns, so the child polls
			// every 50 ms until the downloader is idle. Exiting earlier would end the JVM
			// mid-download.
			while (PatchDownloader.getInstance().isDownloading())
				Thread.sleep(50);
			System.exit(0);
		}
		// Exit code 3 is how install learns that applyUpdate returned false.
		boolean applied = new AutoUpdater(null, progress).applyUpdate(new File(AutoUpdater.updateFileName));
		System.exit(applied ? 0 : 3);
	}

	private int install(File dir, String... args) throws IOException, InterruptedException {
		// The child uses the same java executable and classpath as this test, and runs headless so
		// no window can open.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> command = new ArrayList<String>(Arrays.asList(java, "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), AutoUpdaterTest.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command);
		// The working folder is set to the install folder, because that is where main looks for
		// update.zip and where the files get replaced.
		pb.directory(dir);
		pb.redirectErrorStream(true);
		// Output goes to a file rather than a pipe nobody reads, so a chatty child cannot stall on
		// a full pipe buffer.
		pb.redirectOutput(new File(folder.getRoot(), "console.txt"));
		Process process = pb.start();
		// waitFor returns false if the child is still alive after 60 seconds, so a hung install
		// fails the test instead of blocking it.
		assertTrue("the install did not end", process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private static void zip(File archive, String... namesAndTexts) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			// The arguments come in pairs, entry name then content, so the index steps by two and
			// the count must be even.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}

	private static void write(File file, String text) throws IOException {
		// Parent folders are created first so nested paths such as lib/util.jar can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void backsUpTheReplacedFilesThenUnzipsAndDropsTheArchive() throws Exception {
		File dir = folder.newFolder("install");
		write(new File(dir, "app.jar"), "old jar");
		write(new File(dir, "lib/util.jar"), "old util");
		// lib/added.jar has no old copy, so the backup must not contain it; only the files the
		// archive replaces are backed up.
		zip(new File(dir, "update.zip"), "app.jar", "new jar", "lib/util.jar", "new util", "lib/added.jar", "added");
		assertEquals(0, install(dir));

		assertEquals("new jar", read(new File(dir, "app.jar")));
		assertEquals("new util", read(new File(dir, "lib/util.jar")));
		assertEquals("added", read(new File(dir, "lib/added.jar")));
		assertFalse(new File(dir, "update.zip").exists());
		// The first backup folder is named back followed by today's date in yyyy.MM.dd form.
		File back = new File(dir, "back" + new SimpleDateFormat("yyyy.MM.dd").format(new Date()));
		assertEquals("old jar", read(new File(back, "app.jar")));
		assertEquals("old util", read(new File(back, "lib/util.jar")));
		assertFalse(new File(back, "lib/added.jar").exists());

		// a second update the same day backs up into the next numbered folder
		zip(new File(dir, "update.zip"), "app.jar", "newer jar");
		assertEquals(0, install(dir));
		assertEquals("newer jar", read(new File(dir, "app.jar")));
		// The dated folder already exists from the first run, so the second backup goes to the
		// same name with _2 appended.
		assertEquals("new jar", read(new File(back.getPath() + "_2", "app.jar")));
	}

	/**
	 * The check of build 1100 finds build 1200 of its version in the listing of the download
	 * server (a page served here, named by the update_url setting), downloads it as update.zip,
	 * and the next start installs it.
	 */
	@Test
	public void downloadsANewerBuildThatTheNextStartInstalls() throws Exception {
		File dir = folder.newFolder("install");
		write(new File(dir, "app.jar"), "old jar");
		// The name carries product NX, version 9.0 and build 1200; the child reports build 1100,
		// so 1200 counts as newer.
		File patch = new File(folder.getRoot(), "NX9.0_1200.zip");
		zip(patch, "app.jar", "patched jar");
		// Port 0 lets the system pick a free port on the loopback address, so parallel runs do not
		// collide.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/downloads/updates/", (HttpExchange exchange) -> {
			// A path ending in / is the folder listing; any other path under the context gets the
			// patch archive's bytes.
			boolean listing = exchange.getRequestURI().getPath().endsWith("/");
			// The listing also offers build 1000, which is older than the running 1100 and must be
			// passed over in favour of 1200.
			byte[] bytes = listing ? "<a href=\"NX9.0_1000.zip\">old</a> <a href=\"NX9.0_1200.zip\">new</a>"
					.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(patch.toPath());
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		try {
			// This first child run only downloads update.zip; app.jar stays old until the run
			// without arguments installs it.
			assertEquals(0, install(dir, "1100", "http://" + server.getAddress().getHostString() + ":"
					+ server.getAddress().getPort() + "/"));
		} finally {
			// The server is stopped in finally so a failed assertion does not leave it bound.
			server.stop(0);
		}
		assertEquals(0, install(dir));
		assertEquals("patched jar", read(new File(dir, "app.jar")));
	}

	@Test
	public void refusesAnArchiveReachingOutsideTheInstallation() throws Exception {
		File dir = folder.newFolder("install");
		write(new File(dir, "app.jar"), "old jar");
		// The ../ entry would land in the temporary root beside install. The updater refuses the
		// whole archive with exit 3, writing nothing, not even the valid app.jar entry.
		zip(new File(dir, "update.zip"), "app.jar", "new jar", "../outside.jar", "x");
		assertEquals(3, install(dir));

		// nothing is written, and the archive is dropped so the next start does not retry it
		assertEquals("old jar", read(new File(dir, "app.jar")));
		// outside.jar would sit one level above install, directly in the temporary root.
		assertFalse(new File(folder.getRoot(), "outside.jar").exists());
		assertFalse(new File(dir, "update.zip").exists());
	}
}

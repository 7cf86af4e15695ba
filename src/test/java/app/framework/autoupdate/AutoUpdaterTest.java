package app.framework.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.framework.ProductInfo;
import app.nexus.NexusProduct;
import app.ui.InputField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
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

	/** Installs the update archive of the working folder for the copy-number program; exits 0 when it was applied. */
	public static void main(String[] args) {
		ProductInfo.setInstance(new NexusProduct());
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
		boolean applied = new AutoUpdater(null, progress).applyUpdate(new File(AutoUpdater.updateFileName));
		System.exit(applied ? 0 : 3);
	}

	private int install(File dir) throws IOException, InterruptedException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), AutoUpdaterTest.class.getName());
		pb.directory(dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(folder.getRoot(), "console.txt"));
		Process process = pb.start();
		assertTrue("the install did not end", process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private static void zip(File archive, String... namesAndTexts) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}

	private static void write(File file, String text) throws IOException {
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
		zip(new File(dir, "update.zip"), "app.jar", "new jar", "lib/util.jar", "new util", "lib/added.jar", "added");
		assertEquals(0, install(dir));

		assertEquals("new jar", read(new File(dir, "app.jar")));
		assertEquals("new util", read(new File(dir, "lib/util.jar")));
		assertEquals("added", read(new File(dir, "lib/added.jar")));
		assertFalse(new File(dir, "update.zip").exists());
		File back = new File(dir, "back" + new SimpleDateFormat("yyyy.MM.dd").format(new Date()));
		assertEquals("old jar", read(new File(back, "app.jar")));
		assertEquals("old util", read(new File(back, "lib/util.jar")));
		assertFalse(new File(back, "lib/added.jar").exists());

		// a second update the same day backs up into the next numbered folder
		zip(new File(dir, "update.zip"), "app.jar", "newer jar");
		assertEquals(0, install(dir));
		assertEquals("newer jar", read(new File(dir, "app.jar")));
		assertEquals("new jar", read(new File(back.getPath() + "_2", "app.jar")));
	}

	@Test
	public void refusesAnArchiveReachingOutsideTheInstallation() throws Exception {
		File dir = folder.newFolder("install");
		write(new File(dir, "app.jar"), "old jar");
		zip(new File(dir, "update.zip"), "app.jar", "new jar", "../outside.jar", "x");
		assertEquals(3, install(dir));

		// nothing is written, and the archive is dropped so the next start does not retry it
		assertEquals("old jar", read(new File(dir, "app.jar")));
		assertFalse(new File(folder.getRoot(), "outside.jar").exists());
		assertFalse(new File(dir, "update.zip").exists());
	}
}

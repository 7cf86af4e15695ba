/*
 * Tests AnnotationDownloader against an HttpServer on a loopback port. setUp installs the fixture
 * organism, starts a server that serves the files map, and points the annotation_url system
 * property at it; tearDown undoes each step and restores ProductInfo. For each path the server
 * answers with the file's content, or a listing of href links for directory paths, or 404. From
 * these the downloader finds which files of installed builds are missing or newer.
 */
package bd.nexus.io.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.framework.ProductInfo;
import app.nexus.process.ProcessingFixture;
import app.ui.NullTaskMonitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Help > Update Annotations against an annotation server served here (named by the
 * annotation_url setting) that holds nexus_data/ORGANISM/BUILD/*.txt, and the build of
 * ProcessingFixture installed under Organisms.
 */
public class AnnotationDownloaderTest {

	/**
	 * Prefix of the installed build's keys in files, and its folder under Organisms.
	 */
	private static final String BUILD = ProcessingFixture.ORGANISM + "/" + ProcessingFixture.ASSEMBLY + "/";

	private HttpServer server;
	private ProductInfo previous;
	/**
	 * The server's content keyed by path under /nexus_data/; each test fills it before calling the
	 * downloader.
	 */
	private final Map<String, String> files = new HashMap<String, String>();

	@Before
	public void setUp() throws IOException {
		// The current ProductInfo is kept so that tearDown can restore it.
		previous = ProductInfo.getInstance();
		ProcessingFixture.install();
		// Port 0 lets the system choose a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/nexus_data/", (HttpExchange exchange) -> {
			// The path relative to /nexus_data/, which is empty for the root.
			String path = exchange.getRequestURI().getPath().substring("/nexus_data/".length());
			StringBuilder listing = new StringBuilder();
			// Listings are made only for the root or for paths ending in "/"; for the path "ORG/",
			// the key "ORG/ASM/genes.txt" gives the link "ASM/", once per file under it.
			for (String name : files.keySet())
				if (name.startsWith(path) && (path.isEmpty() || path.endsWith("/"))) {
					String entry = name.substring(path.length());
					listing.append("<a href=\"").append(entry.contains("/") ? entry.substring(0, entry.indexOf('/') + 1) : entry)
							.append("\">x</a>\n");
				}
			// An exact file wins, then a non-empty listing; otherwise the body is null and the
			// reply is 404.
			String body = files.containsKey(path) ? files.get(path) : listing.length() > 0 ? listing.toString() : null;
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// every file is dated 2099, so newer than the installed ones
			exchange.getResponseHeaders().add("Last-Modified", "Tue, 01 Dec 2099 10:00:00 GMT");
			// A length of -1 tells HttpExchange to send no body, which HEAD requests need.
			exchange.sendResponseHeaders(body == null ? 404 : 200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!"HEAD".equals(exchange.getRequestMethod()))
					out.write(bytes);
			}
		});
		server.start();
		// The URL is built from the address the server actually bound, including its chosen port.
		System.setProperty("annotation_url", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
	}

	@After
	public void tearDown() {
		System.clearProperty("annotation_url");
		server.stop(0);
		ProcessingFixture.uninstall();
		ProductInfo.setInstance(previous);
	}

	@Test
	public void listsTheInstalledBuildsNewerAndMissingFilesAndDownloadsTheChosenOnes() throws IOException {
		// Only the two .txt files of the installed build are expected back; the pdf, the
		// uninstalled build t2 and the uninstalled organism are not listed.
		files.put(BUILD + "genes.txt", "GENE2\tNM_2\tchr2\t-\t300000\t350000\t0\t0\t1\t300000\t350000\n");
		files.put(BUILD + "mirnas.txt", "1\tmirbase\tmiRNA\t100000\t100100\t.\t+\t.\tID=\"m1\"\n");
		files.put(BUILD + "readme.pdf", "not a track");
		files.put(ProcessingFixture.ORGANISM + "/t2/genes.txt", "a build not installed");
		files.put("OtherOrganism/t1/genes.txt", "an organism not installed");

		AnnotationFileMap updates = new AnnotationDownloader(new NullTaskMonitor()).getUpdates();
		assertEquals(Collections.singletonMap(ProcessingFixture.ORGANISM,
				Collections.singletonMap(ProcessingFixture.ASSEMBLY, Arrays.asList("genes.txt", "mirnas.txt"))),
				sorted(updates));

		// Downloads only mirnas.txt: that file gets the server's content while genes.txt keeps the
		// installed text starting with GENE1.
		assertTrue(new AnnotationDownloader(new NullTaskMonitor()).updateOrganisms(Arrays.asList(BUILD + "mirnas.txt")).isEmpty());
		File dir = new File("Organisms", BUILD);
		assertEquals(files.get(BUILD + "mirnas.txt"), new String(Files.readAllBytes(new File(dir, "mirnas.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new String(Files.readAllBytes(new File(dir, "genes.txt").toPath()), StandardCharsets.UTF_8).startsWith("GENE1"));

		// an unreachable server is told apart from one with nothing new
		server.stop(0);
		assertNull(new AnnotationDownloader(new NullTaskMonitor()).getUpdates());
	}

	/**
	 * Sorts each file list in place so that listing order does not matter, then copies the outer
	 * map into a HashMap to compare it.
	 */
	private static Map<String, Map<String, List<String>>> sorted(AnnotationFileMap updates) {
		for (Map<String, List<String>> builds : updates.values())
			for (List<String> names : builds.values())
				Collections.sort(names);
		return new HashMap<String, Map<String, List<String>>>(updates);
	}
}

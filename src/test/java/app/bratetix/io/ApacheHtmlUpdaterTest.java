/*
 * Runs ApacheHtmlUpdater against a local HTTP server that serves pages, a path-to-body map each
 * test fills. It checks listing of an Apache-style index page, reading of Last-Modified,
 * downloading through a .part file, and how failures are counted. The server is started before and
 * stopped after every test, so tests share no server state.
 */
package app.bratetix.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApacheHtmlUpdaterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String baseUrl;
	private final Map<String, String> pages = new HashMap<String, String>();

	@Before
	public void startServer() throws IOException {
		// Binding the loopback address on port 0 lets the system pick a free port, which is read
		// back into baseUrl.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			// Unknown paths get 404 with an empty body. Every answer carries a Last-Modified
			// header, so any found file has a date to report.
			String body = pages.get(exchange.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Last-Modified", "Tue, 01 Dec 2020 10:00:00 GMT");
			// For HEAD requests a length of -1 sends headers with no body, as the HttpServer API
			// requires, and the body write below is skipped.
			exchange.sendResponseHeaders(body == null ? 404 : 200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!"HEAD".equals(exchange.getRequestMethod())) {
					out.write(bytes);
				}
			}
		});
		server.start();
		baseUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void listsAnIndexPageAndDownloadsAFile() throws IOException {
		// The index mixes a column-sort link, a parent link, a file and an encoded folder name.
		// Only the last two are expected back, with the folder name decoded and its trailing slash
		// dropped.
		pages.put("/downloads/updates/", "<html><body><a href=\"?C=N;O=D\">Name</a>"
				+ "<a href=\"/downloads/\">Parent Directory</a>"
				+ "<a href=\"app1.2_300.zip\">app1.2_300.zip</a>"
				+ "<a href=\"old%20builds/\">old builds/</a></body></html>");
		pages.put("/downloads/updates/app1.2_300.zip", "archive");
		// The second argument is the folder under baseUrl, so "updates" resolves to
		// /downloads/updates/.
		ApacheHtmlUpdater updater = new ApacheHtmlUpdater(baseUrl, "downloads", null);

		assertArrayEquals(new String[] { "app1.2_300.zip", "old builds" }, updater.listRemoteFiles("updates"));
		assertNotNull(updater.getLastModified("updates/app1.2_300.zip"));

		File dir = folder.newFolder("target");
		// The file is fetched into update.zip.part and ends up as update.zip, so no .part file may
		// remain.
		assertTrue(updater.updateFileAsSafely(dir.getPath(), baseUrl + "downloads/updates/app1.2_300.zip", "update.zip", null, false));
		assertEquals("archive", new String(Files.readAllBytes(new File(dir, "update.zip").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(dir, "update.zip.part").exists());
		assertTrue(updater.getFailures().isEmpty());
	}

	@Test
	public void missingFilesAreFailuresAndKeepTheOldFile() throws IOException {
		ApacheHtmlUpdater updater = new ApacheHtmlUpdater(baseUrl, "downloads", null);
		// With no pages served, both lookups get 404 and return null.
		assertNull(updater.listRemoteFiles("updates"));
		assertNull(updater.getLastModified("updates/none.zip"));
		assertEquals(1, updater.getFailures().size());

		File dir = folder.newFolder("target");
		File old = new File(dir, "update.zip");
		Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// A failed download returns false, leaves the existing file unchanged and adds one more
		// failure.
		assertFalse(updater.updateFileAsSafely(dir.getPath(), baseUrl + "downloads/none.zip", "update.zip", null, false));
		assertEquals("old", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
		assertEquals(2, updater.getFailures().size());
	}
}

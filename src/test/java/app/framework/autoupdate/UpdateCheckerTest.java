/*
 * Checks how UpdateChecker and UpdateChecker2 pick an update from an HTML folder listing served by
 * a loopback HttpServer at /downloads/updates/. setUp points update_url at that server and
 * installs a copy-number product reporting build 1100. tearDown restores the property, the build
 * and the earlier product, since all three are global. Each test assigns listing before making a
 * checker, and a null listing makes the server answer 404.
 */
package app.framework.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.framework.ProductInfo;
import app.nexus.NexusProduct;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The update check reads the download server's folder listing. The server is a page served on
 * this machine, named by the update_url setting.
 */
public class UpdateCheckerTest {

	private HttpServer server;
	/**
	 * The page returned for the listing path. The server thread reads it on every request, and
	 * null means 404.
	 */
	private String listing;
	private ProductInfo previous;
	private String base;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			// Only the exact listing path is served. Every other path, and any request while
			// listing is null, gets a 404 whose length -1 means no body.
			boolean found = listing != null && "/downloads/updates/".equals(exchange.getRequestURI().getPath());
			byte[] bytes = found ? listing.getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
		System.setProperty("update_url", base);
		previous = ProductInfo.getInstance();
		ProductInfo.setInstance(new NexusProduct());
		ProductInfo.setBuildVersion("1100");
	}

	@After
	public void tearDown() {
		System.clearProperty("update_url");
		server.stop(0);
		ProductInfo.setBuildVersion(null);
		ProductInfo.setInstance(previous);
	}

	private static String page(String... names) {
		// Every page starts with a sort link and a parent link that are not zip names, so the
		// checkers must skip them.
		StringBuilder sb = new StringBuilder("<html><body><a href=\"?C=N;O=D\">Name</a><a href=\"/downloads/\">Parent</a>");
		for (String name : names) {
			sb.append("<a href=\"").append(name).append("\">").append(name).append("</a>\n");
		}
		return sb.append("</body></html>").toString();
	}

	@Test
	public void findsTheNearestNewerMinorVersionAndTheNextMajorOne() {
		// From 9.0, the nearest newer minor release 9.1 is chosen over 9.2. The NE file belongs to
		// another product and readme.txt is not a zip, so both are ignored. NX10.0_5 supplies the
		// next major version shown in the label.
		listing = page("NX9.0_1000.zip", "NX9.2_50.zip", "NX9.1_40.zip", "NX10.0_5.zip", "NE9.1_70.zip", "readme.txt");
		UpdateChecker checker = new UpdateChecker("NX", "9.0", null);
		assertTrue(checker.checkForUpdate());
		assertTrue(checker.isPatchUpdate());
		assertEquals("NX9.1_40", checker.getUpdateName());
		assertEquals("Nexus Copy Number 10", checker.getUpdateLabel());
		assertTrue(new UpdateChecker2("NX", "9.0", null).isUpdateAvailable());
	}

	@Test
	public void aNewerBuildOfTheRunningVersionIsAFullUpdate() {
		// A newer build of the running 9.0 (1200 against 1100) wins over the 9.1 minor release,
		// and it is a full update rather than a patch.
		listing = page("NX9.1_40.zip", "NX9.0_1200.zip");
		UpdateChecker checker = new UpdateChecker("NX", "9.0", null);
		assertTrue(checker.checkForUpdate());
		assertFalse(checker.isPatchUpdate());
		assertEquals("NX9.0_1200", checker.getUpdateName());

		// Neither 1100 nor 900 is newer than the running build 1100, so no update is available.
		listing = page("NX9.0_1100.zip", "NX9.0_900.zip");
		assertFalse(new UpdateChecker2("NX", "9.0", null).isUpdateAvailable());
	}

	@Test
	public void anUnreadableListingIsReportedAndFindsNoUpdate() {
		// listing is still null, so the listing request gets a 404 and the checker reports the URL
		// it could not list instead of an update name.
		UpdateChecker checker = new UpdateChecker("NX", "9.0", null);
		assertFalse(checker.checkForUpdate());
		assertTrue(checker.getLatestName(), checker.getLatestName().startsWith("Cannot list " + base + "downloads/updates/"));
		assertNull(checker.getUpdateLabel());
	}
}

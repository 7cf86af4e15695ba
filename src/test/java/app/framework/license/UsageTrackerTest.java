/*
 * Checks UsageTracker's synchronous protocol against a loopback HttpServer that the tracker
 * reaches through the HTTP proxy properties. Each request is logged as its path and body. /init
 * answers with session id S42, other paths answer ok, and refuseInit makes /init fail with a 500.
 * tearDown stops the server, reinitialises the tracker against no server so no session survives,
 * and clears the proxy properties.
 */
package app.framework.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Usage tracking as the launcher starts it after a refused licence: synchronous posts to the
 * tracking server, here a server on this machine reached through the http.proxyHost setting.
 */
public class UsageTrackerTest {

	private HttpServer server;
	/** "path body" of each request, in arrival order. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Written by the test thread and read by the server thread, hence volatile. When true, /init
	 * answers 500 with no body.
	 */
	private volatile boolean refuseInit;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			// The list is synchronized because handlers run on the server's threads while
			// assertions read it from the test thread.
			requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean refused = refuseInit && path.equals("/init");
			byte[] bytes = (path.equals("/init") ? "S42\n" : "ok").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(refused ? 500 : 200, refused ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!refused)
					out.write(bytes);
			}
		});
		server.start();
		// Pointing the proxy at this server makes every tracker request land here, whatever host
		// its URL names.
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		server.stop(0);
		// a tracker whose init finds no server has no session, so a later shutdown sends nothing
		UsageTracker.initialize("", "", "", false);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Compares parameters regardless of order: the body after "path " is split on & and both lists
	 * are sorted. A missing, extra or duplicated parameter still fails.
	 */
	private static void assertRequest(String request, String path, String... params) {
		assertTrue(request, request.startsWith(path + " "));
		List<String> sent = new ArrayList<String>(Arrays.asList(request.substring(path.length() + 1).split("&")));
		Collections.sort(sent);
		List<String> expected = new ArrayList<String>(Arrays.asList(params));
		Collections.sort(expected);
		assertEquals(expected, sent);
	}

	@Test
	public void opensASessionRecordsEventsAndClosesIt() throws IOException {
		UsageTracker.initialize("L-7", "1100", "NX", false);
		assertEquals(1, requests.size());
		assertRequest(requests.get(0), "/init", "ProductCode=NX", "SerialNumber=L-7", "Build=1100",
				"UsageFailed=true", "UserName=" + URLEncoder.encode(System.getProperty("user.name"), "UTF-8"));

		UsageTracker.recordEvent("open project");
		assertEquals(2, requests.size());
		// The event text arrives form-encoded, with the space as +, under the session id the init
		// returned.
		assertRequest(requests.get(1), "/update", "Session_ID=S42", "Event=open+project");

		// synchronous tracking has no heartbeat; shutdown sends the session time
		UsageTracker.shutdown();
		assertEquals(3, requests.size());
		assertRequest(requests.get(2), "/update_time", "Session_ID=S42");
	}

	@Test
	public void skipsEventsUntilTheServerOpensASession() {
		refuseInit = true;
		UsageTracker.initialize("L-7", "1100", "NX", false);
		// Without a session, recordEvent only retries /init, so the lost event is dropped rather
		// than queued.
		UsageTracker.recordEvent("lost");
		// each event retried the init and sent nothing else
		assertEquals(2, requests.size());
		assertTrue(requests.get(1).startsWith("/init "));

		refuseInit = false;
		// Once an init succeeds, the event goes out under the new session: an init, then an
		// update, for four requests in all.
		UsageTracker.recordEvent("kept");
		assertEquals(4, requests.size());
		assertTrue(requests.get(2).startsWith("/init "));
		assertRequest(requests.get(3), "/update", "Session_ID=S42", "Event=kept");
	}
}

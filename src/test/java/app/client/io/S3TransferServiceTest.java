/*
 * Runs S3TransferService against an HTTP server on the loopback address. Its handler keeps each
 * PUT body in a map keyed by URL path and serves that body back for any other method. Each test
 * either seeds that map or inspects it afterwards, so downloads, uploads with metadata headers and
 * a cancelled upload are checked with no outside store. The server is created before each test and
 * stopped after it, and signedUrl reads its current port, so a URL is valid only between those two
 * calls.
 */
package app.client.io;

import bd.net.DownloadableItem;
import bd.net.ServiceException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;

/**
 * Bulk files move through signed object URLs. A small HTTP store on this machine stands in for the
 * object store, and the URLs name it.
 */
public class S3TransferServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer store;
    /**
     * Keys are URL paths with their leading slash, such as "/samples/P7_01.zip". The maps are
     * concurrent because the handler runs on the server's thread while the test reads them on its
     * own.
     */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    /**
     * Header names are lowercased on the way in, so a test can look up "x-amz-meta-sample"
     * whatever case the server's header map reports. Only the first value of each header is kept,
     * and a later PUT overwrites an earlier one's entries.
     */
    private final Map<String, String> lastHeaders = new ConcurrentHashMap<String, String>();

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        store.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // getPath drops the query string, so the signature parameters of a signed URL
                // never affect which object is stored or fetched.
                String path = ex.getRequestURI().getPath();
                if ("PUT".equals(ex.getRequestMethod())) {
                    InputStream in = ex.getRequestBody();
                    byte[] body = in.readAllBytes();
                    objects.put(path, body);
                    for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                        lastHeaders.put(h.getKey().toLowerCase(), h.getValue().get(0));
                    }
                    ex.getResponseHeaders().add("ETag", etag(body));
                    // A length of -1 sends the 200 status with no response body.
                    ex.sendResponseHeaders(200, -1);
                } else {
                    byte[] body = objects.get(path);
                    if (body == null) {
                        // A missing object is answered with 404 and no body, which the
                        // missing-sample test expects to surface as ServiceException.
                        ex.sendResponseHeaders(404, -1);
                    } else {
                        ex.getResponseHeaders().add("ETag", etag(body));
                        // The exact length is announced up front, so the client receives a
                        // fixed-length body.
                        ex.sendResponseHeaders(200, body.length);
                        OutputStream out = ex.getResponseBody();
                        out.write(body);
                    }
                }
                // Closing completes the exchange on every branch, including the ones that send no
                // body.
                ex.close();
            }
        });
        store.start();
    }

    /** As the object store does, an object's ETag is the hex MD5 of its bytes. */
    private static String etag(byte[] body) {
        try {
            // The hex string is wrapped in double quotes, as ETag values are. Each digest byte
            // becomes two lowercase digits through %02x, so the 16-byte MD5 gives 32 digits.
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() {
        store.stop(0);
    }

    /**
     * Builds the URL on the server's own host and port. The key is the path without its leading
     * slash, so "samples/P7_01.zip" lands on the map key "/samples/P7_01.zip". The query only
     * mirrors a signed URL's shape, since the handler ignores it.
     */
    private String signedUrl(String key) {
        return "http://" + store.getAddress().getAddress().getHostAddress() + ":" + store.getAddress().getPort()
                + "/" + key + "?AWSAccessKeyId=test&Expires=2000000000&Signature=abc";
    }

    private static InputFieldStub field() {
        return new InputFieldStub();
    }

    /**
     * The progress field handed to the service; it keeps the last value set and ignores everything
     * else.
     */
    static class InputFieldStub implements app.ui.InputField {
        double value;
        boolean cancelled;
        public void setValue(double value) { this.value = value; }
        public void setText(String text) { }
        /**
         * isEditable answers the cancelled flag. The cancelled-upload test shows that a true
         * answer here stops the upload before any PUT reaches the store.
         */
        public boolean isEditable() { return cancelled; }
        public String getText() { return ""; }
        public void setEditable(boolean enabled) { }
        public void setEnabled(boolean enabled) { }
    }

    @Test
    public void aSampleIsFetchedFromItsSignedUrl() throws Exception {
        byte[] body = "coredata of P7_01".getBytes(StandardCharsets.UTF_8);
        objects.put("/samples/P7_01.zip", body);

        // The size declared for the item equals the stored body's length.
        List<File> files = new S3TransferService().downloadToTempFiles(
                Collections.singletonList(new DownloadableItem(signedUrl("samples/P7_01.zip"), body.length)), field());

        assertEquals("coredata of P7_01", new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8));
    }

    @Test(expected = ServiceException.class)
    public void aSampleMissingFromTheStoreFailsTheDownload() throws Exception {
        // "samples/P7_02.zip" was never put into the store, so the server answers 404. The 10 is
        // only a declared size for an object that does not exist.
        new S3TransferService().downloadToTempFiles(
                Collections.singletonList(new DownloadableItem(signedUrl("samples/P7_02.zip"), 10)), field());
    }

    @Test
    public void anUploadPutsTheFileWithItsMetadataAtTheSignedUrl() throws Exception {
        File f = tmp.newFile("probes.zip");
        Files.write(f.toPath(), "probe values".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> md = new HashMap<String, Object>();
        // The metadata map is expected to travel as request headers, which the handler records in
        // lastHeaders.
        md.put("x-amz-meta-sample", "T1");

        // URLs, files and metadata maps are parallel lists, matched by position.
        new S3TransferService().upload(Collections.singletonList(signedUrl("uploads/probes.zip")),
                Collections.singletonList(f), Collections.singletonList(md), field());

        assertEquals("probe values", new String(objects.get("/uploads/probes.zip"), StandardCharsets.UTF_8));
        assertEquals("T1", lastHeaders.get("x-amz-meta-sample"));
    }

    @Test
    public void anUploadAlreadyCancelledThroughTheProgressFieldSendsNothing() throws Exception {
        File f = tmp.newFile("probes.zip");
        InputFieldStub cancelled = field();
        // The flag is set before the call, so the service must check the field before it sends
        // anything.
        cancelled.cancelled = true;

        // This overload takes no metadata list.
        new S3TransferService().upload(Collections.singletonList(signedUrl("uploads/probes.zip")),
                Collections.singletonList(f), cancelled);

        // An empty map shows that no PUT arrived at all.
        assertEquals(0, objects.size());
    }
}

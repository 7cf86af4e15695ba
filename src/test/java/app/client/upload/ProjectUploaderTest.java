/*
 * Runs a full project upload through DomainSession and ProjectUploader against a TestDomainServer
 * whose domain is answered by the Store handler. Each test lays out the upload folder by hand, as
 * preparation would leave it. The first test checks that each file lands at the path the server's
 * response named, and reads back the arguments of the upload request. The second test blocks the
 * Swing event thread during the upload, then checks that the uploader's poll timer is gone. Store
 * paths use forward slashes throughout, because the handler builds them by concatenating strings.
 */
package app.client.upload;

import app.client.DomainSession;
import app.client.TestDomainServer;
import app.io.TextMapFile;
import app.nexus.ProjectFixture;
import app.ui.InputField;
import app.util.Pair;
import bd.net.User;
import bd.net.cn.DBProjectInfo;
import bd.net.cn.protocol.UploadProjectResponse;
import nexus.data.Project;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A project upload against a small domain server on this machine, with the settings asking for
 * plain file copies: the server hands out target paths and the files are copied there.
 */
public class ProjectUploaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public ProjectFixture fixture = new ProjectFixture();

    private TestDomainServer server;
    /**
     * Assigned after the server starts. The handler reads it only when a request arrives, and that
     * happens after start returns.
     */
    private String store;
    /**
     * The arguments of the last uploadRequest call, kept so a test can inspect what the client
     * sent.
     */
    private Object[] request;

    /** Accepts any login and answers an upload request with paths under the store folder. */
    class Store implements InvocationHandler {
        /**
         * Dispatches on the method name. authenticate always succeeds and bye returns nothing. Any
         * call other than these and uploadRequest throws, so it fails the test.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("authenticate")) {
                return true;
            }
            if (name.equals("uploadRequest")) {
                request = args;
                Map<String, String> sample = new HashMap<String, String>();
                // A single sample entry that maps each archive kind to its target path under
                // store.
                sample.put("coredata", store + "/P9/s1/coredata.zip");
                sample.put("probedata", store + "/P9/s1/probedata.zip");
                // Carries the project id, the project file path, the sample targets, the raw
                // archive path and the server's sample ids, followed by null. It is returned in
                // the map form that toMap produces.
                return new UploadProjectResponse("P9", store + "/P9/project", Collections.singletonList(sample),
                        store + "/P9/raw.zip", Collections.singletonList("P9_01"), null).toMap();
            }
            if (name.equals("bye")) {
                return null;
            }
            throw new UnsupportedOperationException(name);
        }
    }

    @Before
    public void start() throws Exception {
        server = new TestDomainServer();
        server.addDomain("lab", new Store());
        // The settings written here select the plain-copy transfer, which is what lets the test
        // read results straight from the store folder.
        server.writeClientSettings(true);
        // Backslashes become slashes, so paths such as store + "/P9/s1/coredata.zip" use one
        // separator on every platform.
        store = tmp.newFolder("store").getPath().replace(File.separatorChar, '/');
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static File write(File f, String text) throws Exception {
        // Creates missing parent folders, since sample files go under samples/T1 inside the upload
        // folder.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    static class Progress implements InputField {
        /**
         * A synchronized list, so concurrent setValue calls each append while holding its lock.
         */
        final List<Double> values = Collections.synchronizedList(new ArrayList<Double>());
        public void setValue(double value) { values.add(value); }
        public void setText(String text) { }
        /**
         * Never cancels; in S3TransferServiceTest, a true answer here is what stops an upload.
         */
        public boolean isEditable() { return false; }
        public String getText() { return ""; }
        public void setEditable(boolean enabled) { }
        public void setEnabled(boolean enabled) { }
    }

    @Test
    public void theProjectAndItsSampleArchivesAreCopiedToThePathsTheServerGives() throws Exception {
        DomainSession session = DomainSession.forUser(new User("ann", "s3cret", "lab"));
        assertTrue(session.login());
        Project project = new Project(tmp.newFolder("Lung").getPath(), ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
        project.getProperties().setProperty("Project_Id", "P9");

        // what prepareUpload leaves in the upload folder: the project file and one sample folder
        SampleUploader samples = session.createUploader(false, true, false, false);
        samples.setDataset(project);
        TextMapFile.writeFile(new File(samples.getUploadDir(), "project"), Collections.singletonMap("projectname", "Lung"));
        File sampleDir = new File(samples.getUploadDir(), "samples/T1");
        write(new File(sampleDir, "coredata.zip"), "core of T1");
        write(new File(sampleDir, "probedata.zip"), "probes of T1, longer");
        // Set directly, in place of the sample folders a preparation step would produce.
        samples.resultFiles = Arrays.asList(sampleDir);

        Progress progress = new Progress();
        // first is the project id the server returned; second maps each sample folder's name to
        // the server's sample id.
        Pair<String, Map<String, String>> result = session.createUploadManager().uploadProject(samples, progress);

        assertEquals("P9", result.first);
        // "T1" is the folder name, and "P9_01" is the only id in the server's list.
        assertEquals(Collections.singletonMap("T1", "P9_01"), result.second);
        assertEquals("core of T1", read(store + "/P9/s1/coredata.zip"));
        assertEquals("probes of T1, longer", read(store + "/P9/s1/probedata.zip"));
        assertEquals("Lung", TextMapFile.readFile(new File(store + "/P9/project")).get("projectname"));
        // the project information travels beside the project file
        assertEquals("ann", TextMapFile.readFile(new File(store + "/P9/project-metadata")).get(DBProjectInfo.OWNER));
        // no raw archive was made, so none was sent
        assertEquals(false, new File(store + "/P9/raw.zip").exists());
        // the server was told the size of each archive
        Map<String, Long> sizes = ((List<Map<String, Long>>) request[2]).get(0);
        // request[2] holds one size map per sample. "core of T1" is 10 bytes and "probes of T1,
        // longer" is 20 in UTF-8, so the sizes match the file lengths.
        assertEquals(Long.valueOf(10), sizes.get("coredata"));
        assertEquals(Long.valueOf(20), sizes.get("probedata"));
    }

    @Test
    public void theProgressPollEndsWithTheUpload() throws Exception {
        DomainSession session = DomainSession.forUser(new User("ann", "s3cret", "lab"));
        assertTrue(session.login());
        Project project = new Project(tmp.newFolder("Lung").getPath(), ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
        SampleUploader samples = session.createUploader(false, true, false, false);
        samples.setDataset(project);
        TextMapFile.writeFile(new File(samples.getUploadDir(), "project"), Collections.singletonMap("projectname", "Lung"));
        File sampleDir = new File(samples.getUploadDir(), "samples/T1");
        write(new File(sampleDir, "coredata.zip"), "core of T1");
        write(new File(sampleDir, "probedata.zip"), "probes of T1");
        samples.resultFiles = Arrays.asList(sampleDir);

        // the event thread is busy until the upload is over, as it is while the window paints
        final CountDownLatch uploaded = new CountDownLatch(1);
        // Queues a task that holds the event thread until the latch opens, which happens only
        // after uploadProject returns. If the upload waited on that thread, the test would hang at
        // the upload call.
        EventQueue.invokeLater(() -> {
            try {
                uploaded.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        });
        ProjectUploader uploader = session.createUploadManager();
        uploader.uploadProject(samples, new Progress());
        uploaded.countDown();
        // An empty task, queued after everything the upload posted; invokeAndWait returns once the
        // event thread has run all of them.
        EventQueue.invokeAndWait(() -> { });

        // Reads the private pollTimer field by reflection; null shows that no poll timer remains
        // after the upload.
        Field pollTimer = ProjectUploader.class.getDeclaredField("pollTimer");
        pollTimer.setAccessible(true);
        assertNull(pollTimer.get(uploader));
    }
}

/*
 * Tests FileCopyService, which moves bulk sample files by plain file copies when the client
 * settings ask for that. Downloads copy each item's source path to a temporary or given target.
 * Uploads write a data file and a metadata file under each target path and report progress through
 * an InputField. Errors for single files are collected in getErrors rather than thrown, so the
 * remaining files still copy.
 */
package app.client.io;

import app.io.TextMapFile;
import app.ui.InputField;
import bd.net.DownloadableItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Bulk files move by plain copies when the client settings say usefile=true.
 */
public class FileCopyServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what the transfer reports, as the upload panel's progress sink does. */
    static class RecordingField implements InputField {
        /**
         * Synchronized list, because progress values may be added from a thread other than the
         * test's.
         */
        final List<Double> values = Collections.synchronizedList(new ArrayList<Double>());
        String text;
        boolean editable;

        public void setValue(double value) { values.add(value); }
        public void setText(String text) { this.text = text; }
        public boolean isEditable() { return editable; }
        public String getText() { return text; }
        public void setEditable(boolean enabled) { editable = enabled; }
        public void setEnabled(boolean enabled) { }
    }

    private File write(String name, String content) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadCopiesEachSourceToItsOwnTempFile() throws Exception {
        File a = write("a.zip", "first sample");
        File b = write("b.zip", "second sample, longer");
        List<DownloadableItem> items = Arrays.asList(
                new DownloadableItem(a.getPath(), a.length()),
                new DownloadableItem(b.getPath(), b.length()));

        List<File> files = new FileCopyService().downloadToTempFiles(items, new RecordingField());

        assertEquals(2, files.size());
        assertEquals("first sample", read(files.get(0)));
        assertEquals("second sample, longer", read(files.get(1)));
    }

    @Test
    public void uploadWritesDataAndMetadataUnderTheTargetPathAndReportsFullProgress() throws Exception {
        File data = write("probes.txt", "chr1\t100\t0.5\n");
        File root = tmp.newFolder("bucket");
        // The target uses forward slashes under the temporary root; the copy has to create the
        // user and project directories beneath it.
        String target = root.getPath().replace(File.separatorChar, '/') + "/user/project/probes.txt";
        Map<String, Object> md = new HashMap<String, Object>();
        md.put("samplename", "Tumor A");
        RecordingField progress = new RecordingField();

        FileCopyService service = new FileCopyService();
        service.upload(Collections.singletonList(target), Collections.singletonList(data),
                Collections.singletonList(md), progress);
        // Runs an empty task on the Swing event thread and waits for it, so progress updates
        // queued there earlier have run before the assertions.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

        File copied = new File(root, "user/project/probes.txt");
        assertEquals("chr1\t100\t0.5\n", read(copied));
        // Metadata is written beside the data file, under the same name with the suffix
        // "-metadata", in a form TextMapFile can read back.
        Map<String, Object> written = TextMapFile.readFile(new File(root, "user/project/probes.txt-metadata"));
        assertEquals("Tumor A", written.get("samplename"));
        assertTrue(service.getErrors().isEmpty());
        // one step for the data file and one for its metadata, ending at 1.0
        assertEquals(Arrays.asList(0.0, 0.5, 1.0), progress.values);
    }

    @Test
    public void aMissingSourceIsLoggedAndTheOtherFilesStillCopy() throws Exception {
        File good = write("good.zip", "ok");
        File missing = new File(tmp.getRoot(), "gone.zip");
        File t1 = new File(tmp.getRoot(), "t1");
        File t2 = new File(tmp.getRoot(), "t2");

        FileCopyService service = new FileCopyService();
        // The missing source comes first. Its failure is logged as one error, and its target is
        // never created. The second item is still copied.
        service.download(Arrays.asList(new DownloadableItem(missing.getPath(), 0),
                new DownloadableItem(good.getPath(), 2)), Arrays.asList(t1, t2), new RecordingField());

        assertEquals(1, service.getErrors().size());
        assertFalse(t1.exists());
        assertArrayEquals("ok".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(t2.toPath()));
    }
}

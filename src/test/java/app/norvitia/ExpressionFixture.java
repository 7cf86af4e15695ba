/*
 * Sets up and tears down an expression project as a JUnit rule. before() points user.home at a
 * temporary folder, swaps in the product configuration, opens the settings store, installs a
 * memory monitor if none exists, and creates a uniquely named array type with a six-probe
 * annotation file. after() undoes these, deleting the type folders it left empty and restoring the
 * product and user.home. Tests build arrays with agilentArray or spec, add them to the project,
 * then call processArrays, which processes them and then runs loadSamples.
 */
package app.norvitia;

import app.bratetix.FileSpec;
import app.bratetix.ui.UiConstants;
import app.framework.MemoryMonitor;
import app.framework.ProductInfo;
import app.ui.NullTaskMonitor;
import app.util.PropertyStore;
import bd.norvitia.settings.fe.AgilentFeSingleChannelSettings;
import norvitia.ui.loader.DataLoadTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * A new expression project in a temporary folder, with the state the program's start leaves
 * (product, settings store, memory monitor) and an array type of its own under ArrayTypes in the
 * working folder, removed afterwards.
 */
public class ExpressionFixture extends ExternalResource {
    /**
     * Used both as key and value in dataTypes and as the processing type of every array spec the
     * fixture builds.
     */
    public static final String AGILENT = "Agilent FE Single Channel";

    /**
     * Created by hand in before() because this class is itself the rule. It holds user.home, the
     * project and the written array files.
     */
    public final TemporaryFolder folder = new TemporaryFolder();
    public Project project;
    public String arrayType;
    /**
     * The per-run array type folder, kept so after() can delete it and its empty parents.
     */
    private File typeDir;
    /**
     * Saved in before() and put back in after(), so the global product and home directory do not
     * leak into other tests.
     */
    private ProductInfo previousProduct;
    private String previousHome;

    @Override
    protected void before() throws Throwable {
        folder.create();
        previousHome = System.getProperty("user.home");
        // user.home is redirected before the settings store is opened and the project is created.
        System.setProperty("user.home", folder.getRoot().getPath());
        previousProduct = ProductInfo.getInstance();
        ProductInfo.setInstance(new NexusExpConfig());
        PropertyStore.open(UiConstants.UI_SETTINGS_FILE);
        // The monitor is installed once and stays installed across tests; after() does not remove
        // it.
        if (MemoryMonitor.getInstance() == null)
            MemoryMonitor.install(0.9);
        // System.nanoTime makes the chip name differ between runs, so a type folder left by an
        // earlier run does not clash with this one.
        String chip = "Chip" + System.nanoTime();
        arrayType = "Agilent/" + chip;
        // The folder is ArrayType.arrayTypesDir, then the settings name, then Agilent and the chip
        // name; after() walks back up this path.
        typeDir = new File(ArrayType.arrayTypesDir + File.separator + settingsName() + File.separator + arrayType);
        typeDir.mkdirs();
        // The annotations map P0 to G0 through P5 to G5, one row for each of the six signals every
        // array in addFourArrays has.
        StringBuilder annotations = new StringBuilder("Probe\tGene Symbol\n");
        for (int i = 0; i < 6; i++)
            annotations.append("P").append(i).append("\tG").append(i).append("\n");
        write(new File(typeDir, "annotations.txt"), annotations.toString());
        project = new Project(new File(folder.getRoot(), "proj").getPath(), true, dataTypes());
        project.setSettingsName(settingsName());
    }

    private static String settingsName() {
        return Project.MRNA_TYPE;
    }

    @Override
    protected void after() {
        // The annotation file is deleted first, since a folder is only removed once it is empty.
        new File(typeDir, "annotations.txt").delete();
        // Removes the type folder and each parent left empty, up to ArrayTypes.
        for (File dir = typeDir; dir != null && !dir.getPath().equals("."); dir = dir.getParentFile()) {
            String[] left = dir.list();
            // A null listing, any remaining entry or a failed delete stops the walk, so folders
            // that still hold other types are kept.
            if (left == null || left.length > 0 || !dir.delete())
                break;
        }
        ProductInfo.setInstance(previousProduct);
        System.setProperty("user.home", previousHome);
        folder.delete();
    }

    /** The processing types the project reads its arrays' descriptors with. */
    public static Map<String, String> dataTypes() {
        Map<String, String> types = new HashMap<String, String>();
        types.put(AGILENT, AGILENT);
        return types;
    }

    public File write(File file, String text) throws IOException {
        Writer w = new FileWriter(file);
        w.write(text);
        w.close();
        return file;
    }

    public File write(String name, String text) throws IOException {
        // The name is taken relative to the temporary folder's root.
        return write(new File(folder.getRoot(), name), text);
    }

    /**
     * Every spec carries the fixture's array type as its manufacturer option and the given group
     * as its Group attribute.
     */
    public FileSpec spec(String name, String processingType, Map<String, String> files, String group) {
        Map<String, String> options = new HashMap<String, String>();
        options.put(ArrayStore.MANUFACTURER_ARRAY_TYPE_KEY, arrayType);
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Group", group);
        return new FileSpec(name, attributes, processingType, options, files, null);
    }

    /** An Agilent feature extraction file of probes P0, P1, ... with the given signals. */
    public FileSpec agilentArray(String name, String sample, String group, double... signals) throws IOException {
        StringBuilder text = new StringBuilder("FEPARAMS\tScan\n");
        text.append("FEATURES\tProbeName\tgProcessedSignal\tgIsSaturated\tgIsFeatNonUnifOL\n");
        // Each signal becomes one DATA row for probe Pi, with both flag columns at 0. For example,
        // signals 4000 and 100 give rows for P0 with 4000.0 and P1 with 100.0.
        for (int i = 0; i < signals.length; i++)
            text.append("DATA\tP").append(i).append("\t").append(signals[i]).append("\t0\t0\n");
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", write(name + ".txt", text.toString()).getPath());
        // The sample name goes into the files map under the channel 1 key, next to the path of the
        // written file.
        files.put(ArrayStore.CHANNEL_1_SAMPLE_KEY, sample);
        return spec(name, AGILENT, files, group);
    }

    /** Four arrays, S1 and S2 in group A with P0 high, S3 and S4 in group B with P0 low. */
    public void addFourArrays() throws IOException {
        project.addArray(agilentArray("a1", "S1", "A", 4000, 100, 200, 300, 400, 500));
        project.addArray(agilentArray("a2", "S2", "A", 4200, 110, 190, 310, 420, 480));
        project.addArray(agilentArray("a3", "S3", "B", 50, 100, 220, 300, 380, 510));
        project.addArray(agilentArray("a4", "S4", "B", 60, 120, 200, 290, 400, 500));
        // The Group factor is also set on the model by sample name: S1 and S2 get A, and S3 and S4
        // get B, matching their attributes.
        for (int i = 1; i <= 4; i++)
            project.getModel().setFactorValue("S" + i, "Group", i <= 2 ? "A" : "B");
    }

    /**
     * Processes the arrays the way the array panel does: the processing of their data type, then
     * the data load task, which writes the sample values.
     */
    public void processArrays() {
        new AgilentFeSingleChannelSettings().createProcess().processAll(project.getArrays(), new NullTaskMonitor());
        loadSamples();
    }

    /** Runs the data load task on the project's arrays, analyzing them first if any lacks results. */
    public void loadSamples() {
        // start runs doWork on the calling thread with a monitor that does nothing, and onFinished
        // is left empty. setItems is the only call made on the task.
        DataLoadTask task = new DataLoadTask(project) {
            @Override
            public void start(boolean cancelable) {
                doWork(new NullTaskMonitor());
            }

            @Override
            protected void onFinished(boolean cancelled) {
            }
        };
        task.setItems(project.getArrays());
    }
}

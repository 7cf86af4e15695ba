/*
 * Runs the single-sample program's flow with the solo provider, a temporary home folder and
 * fixture licences. Every test starts with no licence and no current project. startProvider then
 * builds a fresh SoloApplication, so the licence checked out just before it decides which data
 * types the settings registry lists. The main flow creates a one-sample project, imports and loads
 * an Illumina report, processes it, builds the drill-down and sample panels, and renames the
 * sample. The other tests build file and replicate tables over a bare Sample and check which
 * settings and descriptor columns the orientation and data-type options change. The global state
 * changed here is captured when the instance is created and put back after each test.
 */
package app.nexus.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.framework.ProductInfo;
import app.bratetix.ui.MainViewPanel;
import app.framework.license.LicenseManager2;
import app.nexus.NexusSettingsProvider;
import app.nexus.ProjectFixture;
import app.nexus.ProjectManager;
import app.nexus.ProviderRegistry;
import app.nexus.process.IlluminaSampleLoader;
import app.nexus.process.ProcessingFixture;
import app.nexus.ui.sampledrilldown.DrilldownDataLoader;
import app.nexus.ui.sampledrilldown.SampleDrillDownTableModel;
import app.ui.ConsoleDialogs;
import app.ui.NullTaskMonitor;
import app.ui.table.ColumnSpec;
import bd.nexus.settings.GenericAscatSettings;
import bd.nexus.settings.imagene.ImaGeneSettings;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleData;
import nexus.io.bam.BamReferenceCreator;
import nexus.settings.bam.PooledReferenceSettings;
import nexus.ui.options.OptionsManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The single-sample program's job, as its New dialog, View button and drill-down do it: a sample
 * file becomes a one-sample project under "My Samples", is processed and opens as the drill-down
 * table of its events; the data types offered follow the licence.
 */
public class SoloSampleTest {

    /**
     * The temporary folder serves as user.home and as the options folder, so project and sample
     * files land there and are removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These are captured when JUnit creates the instance, before startSolo changes them, so
     * restore can put the original global values back.
     */
    private final String savedHome = System.getProperty("user.home");
    private final ProductInfo savedProduct = ProductInfo.getInstance();
    private final NexusSettingsProvider savedProvider = ProviderRegistry.getProvider();

    @Before
    public void startSolo() throws Exception {
        // no licence checked out and no project open: SoloFrame starts with neither
        ProjectFixture.checkOut();
        Project.setCurrent(null, null);
        // With user.home redirected, the My Samples project of the Illumina flow is created under
        // the temporary folder, as its project-file assertion checks.
        System.setProperty("user.home", folder.getRoot().getPath());
        ProcessingFixture.install();
        ProductInfo.setInstance(new SoloApp());
        // The platform directory reported by ProductInfo is created only after SoloApp has been
        // installed as the product.
        new File(ProductInfo.getPlatformStatic()).mkdirs();
    }

    @After
    public void restore() throws Exception {
        // Closing the project and dropping the licence sit inside try, so the finally block
        // restores the properties, product, provider, options and processing fixture even when
        // closing throws.
        try {
            ProjectManager.getInstance().closeProject(new NullTaskMonitor());
            Project.setCurrent(null, null);
            ProjectFixture.checkOut();
        } finally {
            System.setProperty("user.home", savedHome);
            ProductInfo.setInstance(savedProduct);
            ProviderRegistry.setProvider(savedProvider);
            OptionsManager.setInstance(null);
            ProcessingFixture.uninstall();
        }
    }

    /**
     * The provider as SoloFrame starts it, once the licence is checked out.
     */
    private String[] startProvider() {
        // Each call makes a new SoloApplication, so initialize sees the licence checked out just
        // before. The data folder is pointed at the temporary folder after initialize. The
        // returned names are the data types the registry offers.
        ProviderRegistry.setProvider(new SoloApplication());
        ProviderRegistry.getProvider().initialize();
        OptionsManager.getInstance().getPathOptions().setFolder(folder.getRoot().getPath());
        return ProviderRegistry.getProvider().getSettingsRegistry().getNames();
    }

    @Test
    public void dataTypesFollowTheLicence() throws Exception {
        // With no licence checked out, the registry offers no data type at all.
        assertEquals(0, startProvider().length);

        // An IG_ONLY licence offers ImaGene and leaves Illumina out. The same flags without
        // IG_ONLY then offer Illumina.
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.IG_ONLY, LicenseManager2.ANY);
        List<String> igOnly = Arrays.asList(startProvider());
        assertTrue(igOnly.toString(), igOnly.contains(new ImaGeneSettings().getTypeName()));
        assertTrue(igOnly.toString(), !igOnly.contains("Illumina"));

        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.ANY);
        assertTrue(Arrays.asList(startProvider()).contains("Illumina"));
    }

    @Test
    public void theStartViewNamesWhatItsButtonsOpen() {
        // as SoloFrame builds its window
        MainViewPanel view = new MainViewPanel(false);
        view.setAdvanced(true);
        view.setHandler(new SamplesTabPane(view));
        // Button texts are gathered depth-first in component order, so the expected list also
        // fixes the order of the buttons.
        assertEquals(Arrays.asList("New Project", "Open Project", "Open from Project"), buttons(view));
    }

    /**
     * The recursion descends into every container that is not a button. A JButton is itself a
     * Container, but it is treated as a leaf because the instanceof JButton branch is tested
     * first.
     */
    private static List<String> buttons(Container root) {
        List<String> labels = new ArrayList<String>();
        for (Component c : root.getComponents())
            if (c instanceof JButton)
                labels.add(((JButton) c).getText());
            else if (c instanceof Container)
                labels.addAll(buttons((Container) c));
        return labels;
    }

    @Test
    public void theNewDialogOffersThePooledReferencesAndTheAscatPlatforms() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.ANY, LicenseManager2.NGS);
        startProvider();
        File reference = new File(BamReferenceCreator.CONSENSUS_DIR, "pool");
        // mkdir must return true, so the consensus directory must not exist beforehand. The
        // finally block deletes the reference file before the directory, because File.delete
        // removes only an empty directory.
        assertTrue(BamReferenceCreator.CONSENSUS_DIR.mkdir());
        try {
            assertTrue(reference.createNewFile());
            GenomeSelectionPanel panel = new GenomeSelectionPanel(new String[] {ProcessingFixture.ORGANISM},
                    new String[] {"Illumina", PooledReferenceSettings.NAME, GenericAscatSettings.GENERIC_NAME});
            // With the single file pool in the consensus directory, choosing the pooled-reference
            // type yields pool as the pooled reference. Switching to Illumina then gives null.
            panel.setSelection(ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY, null, PooledReferenceSettings.NAME);
            assertEquals("pool", panel.getPooledReference());
            panel.setSelection(null, null, null, "Illumina");
            assertEquals(null, panel.getPooledReference());
            // the platform of AscatPlatformParameters.txt, as the copy-number loader offers it
            panel.setSelection(null, null, null, GenericAscatSettings.GENERIC_NAME);
            assertEquals("Generic", panel.getPlatform());
        } finally {
            reference.delete();
            BamReferenceCreator.CONSENSUS_DIR.delete();
        }
    }

    @Test
    public void anIlluminaSampleIsCreatedProcessedAndDrilledDown() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.ANY);
        startProvider();
        // The report is a [Header] line, a [Data] line and a tab-separated column line, followed
        // by one row per probe.
        StringBuilder text = new StringBuilder("[Header]\n[Data]\nSNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq\n");
        // A fixed seed keeps the generated log ratios and B allele frequencies the same on every
        // run.
        Random random = new Random(2);
        // Two sample IDs times three chromosomes times 200 probes make 1200 rows. Probe i sits at
        // i * 5000 + 10, so positions run from 10 to 995,010 on each chromosome. The B allele
        // frequency stays near 0.5 with a 0.04 spread.
        for (String id : new String[] {"A", "B"})
            for (String chr : new String[] {"1", "2", "X"})
                for (int i = 0; i < 200; i++)
                    text.append("rs" + i + "\t" + id + "\t" + chr + "\t" + (i * 5000 + 10) + "\t"
                            + ProcessingFixture.logRatio("chr" + chr, i, random) + "\t" + (0.5 + random.nextGaussian() * 0.04) + "\n");
        File report = folder.newFile("report.txt");
        ProcessingFixture.write(report, text.toString());

        // New: the sample B of the report, named by its ID (SamplesTabPane.createSample)
        ProjectManager.getInstance().createProject(new File(SamplesTabPane.getPublicSamplesPath(), "B"),
                ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Map<String, String> files = new HashMap<String, String>();
        // File points at the shared report, and File Sample ID picks out only the rows of sample
        // B.
        files.put("File", report.getPath());
        files.put("File Sample ID", "B");
        Project project = ProjectManager.getInstance().getProject();
        project.importSample(new FileSpec("B", OptionsManager.getInstance().getSessionOptions().asMap(), "Illumina",
                new HashMap<String, String>(), files, new HashMap<String, String>()));
        List<Sample> samples = Collections.singletonList(project.getSampleByName("B"));
        // The loader returns true on success; it runs before the file table and processing steps
        // that read the sample.
        assertTrue(new IlluminaSampleLoader().load(samples, false, new NullTaskMonitor()));
        Sample sample = samples.get(0);
        // The project lands in MY_SAMPLES_DIR under the temporary folder, which is user.home here,
        // so the public samples path resolves beneath the home folder.
        assertEquals(new File(folder.getRoot(), SamplesTabPane.MY_SAMPLES_DIR + File.separator + "B"), project.getFile());
        // The first row of the file table shows the role, the report path and the Forward
        // orientation.
        SampleFileTableModel fileTable = new SampleFileTableModel(sample, true);
        assertEquals(Arrays.asList("Sample", report.getPath(), "Forward"),
                Arrays.asList(fileTable.getValueAt(0, 0), fileTable.getValueAt(0, 1), fileTable.getValueAt(0, 2)));

        // View: processed as TaskLauncher.runOnSamples does, then the drill-down model (SampleSetPanel.loadSample)
        new ConsoleDialogs(false);
        // Processing the collection produces the calls that DrilldownDataLoader reads next.
        assertTrue(ProjectManager.getInstance().getController().processCollection(samples, new NullTaskMonitor()));
        SampleData data = new DrilldownDataLoader().load(project.getOrganism(), sample);
        SampleDrillDownTableModel events = new SampleDrillDownTableModel(data);
        // The model is bound to the project's general properties under the show- prefix,
        // refreshed, and released before its rows are read.
        events.bind(new ColumnSpec("show-", Project.getCurrent().getSettings().getGeneralProperties()));
        events.refresh();
        events.release();

        // The generated ratios yield two events: one on chr1 and a CN Loss on chr2. Only the start
        // of each region text is checked.
        assertEquals(2, events.getRowCount());
        assertEquals("Chromosome Region", events.getColumnName(1));
        assertTrue(events.getValueAt(0, 1).toString().startsWith("chr1:5"));
        assertTrue(events.getValueAt(1, 1).toString().startsWith("chr2:2"));
        assertEquals("CN Loss", events.getValueAt(1, 2));
        // the data set tab of the opened sample
        new SampleSetPanel(project, sample, true);
        // a sequenced sample's read counts without a mitochondrial count show its load as N/A
        sample.getQcMetrics().setReadCounts(1000L, 900L, 800L, null);
        Map<String, String> info = new HashMap<String, String>();
        Component[] rows = new SamplePanel(null, sample, true, null).getComponents();
        // The panel lays out label and text-field pairs. Each label directly followed by a text
        // field becomes one key and value in info.
        for (int i = 0; i < rows.length - 1; i++)
            if (rows[i] instanceof JLabel && rows[i + 1] instanceof JTextField)
                info.put(((JLabel) rows[i]).getText(), ((JTextField) rows[i + 1]).getText());
        assertEquals("90", info.get("% Mapped"));
        assertEquals("N/A", info.get("Mt DNA load %"));
        // and the counts of its calls, with no share of the genome in LOH without an LOH call
        assertEquals("1", info.get("One copy loss"));
        assertEquals("2", info.get("Total CN aberrations"));
        assertEquals("0", info.get("LOH"));
        assertEquals("0.00", info.get("% LOH"));

        // Sample Name and Enter rename the sample, which then views as before
        JTextField name = (JTextField) rows[1];
        name.setText("B2");
        // Delivering a released Enter key to the field's first key listener triggers the rename,
        // as typing Enter would.
        name.getKeyListeners()[0].keyReleased(new KeyEvent(name, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        // The rename moves the sample into a project named B2 under My Samples, inside that
        // project's samples directory.
        assertEquals(new File(folder.getRoot(), SamplesTabPane.MY_SAMPLES_DIR + File.separator + "B2" + File.separator
                + Project.SAMPLES_DIR + File.separator + "B2"), sample.getDirectory());
        // Processing again after the rename writes the calls file in the new directory.
        assertTrue(ProjectManager.getInstance().getController().processCollection(samples, new NullTaskMonitor()));
        assertTrue(sample.getTxtFile("calls").exists());
    }

    /**
     * The orientation chosen for the matched file is kept in the sample, so a table built anew
     * shows Reverse. Turning it back to Forward leaves the sample settings with only the two file
     * entries and no orientation key.
     */
    @Test
    public void aReversedMatchedFileTurnsBackWithoutTouchingTheSampleFile() throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", "tumour.bam");
        files.put("Matched File", "normal.bam");
        Sample sample = new Sample(folder.getRoot(), new FileSpec("S", "Illumina", new HashMap<String, String>(), files), null);
        SampleFileTableModel table = new SampleFileTableModel(sample, true);
        // Column 2 is the orientation. row finds the row whose column 1 holds the given path.
        table.setValueAt("Reverse", row(table, "normal.bam"), 2);
        // the table as it is built again from the sample
        SampleFileTableModel reopened = new SampleFileTableModel(sample, true);
        assertEquals("Reverse", reopened.getValueAt(row(reopened, "normal.bam"), 2));
        reopened.setValueAt("Forward", row(reopened, "normal.bam"), 2);
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("File", "tumour.bam");
        expected.put("Matched File", "normal.bam");
        assertEquals(expected, sample.getSettings());
    }

    /**
     * A Reverse set through one replicate table must show in a second table over the same sample,
     * with the control channel file still in column 2.
     */
    @Test
    public void aReversedReplicateKeepsItsControlFile() throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        files.put("File1", "exp.txt");
        files.put("Cnt Channel1", "cnt.txt");
        Sample sample = new Sample(folder.getRoot(), new FileSpec("S", "ImaGene", new HashMap<String, String>(), files), null);
        new ReplicateTableModel(sample, true).setValueAt("Reverse", 0, 3);
        ReplicateTableModel replicates = new ReplicateTableModel(sample, true);
        assertEquals(Arrays.asList("exp.txt", "cnt.txt", "Reverse"),
                Arrays.asList(replicates.getValueAt(0, 1), replicates.getValueAt(0, 2), replicates.getValueAt(0, 3)));
    }

    @Test
    public void theDataTypeOptionsAProcessReadsStayOutOfTheSampleFileColumns() throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        // Probe Type is passed through FileSpec as a data-type option, not as a file entry.
        options.put("Probe Type", "P1");
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", "exp.txt");
        Sample sample = new Sample(folder.getRoot(), new FileSpec("S", "ImaGene", options, files), null);
        // as a probe loader reads them
        assertEquals("P1", sample.getSettings().get("Probe Type"));
        sample.writeDescriptor("Process");
        // The second line of the descriptor, its column header, holds only the sample-name header
        // and File, so the option never becomes a file column.
        assertEquals(Sample.SAMPLE_NAME_HEADER + "\tFile",
                Files.readAllLines(sample.getDescriptorFile().toPath()).get(1));
    }

    /**
     * Scans column 1, the file path, in row order and returns the first match, or -1 when no row
     * holds the path.
     */
    private static int row(SampleFileTableModel model, String path) {
        for (int i = 0; i < model.getRowCount(); i++)
            if (path.equals(model.getValueAt(i, 1)))
                return i;
        return -1;
    }
}

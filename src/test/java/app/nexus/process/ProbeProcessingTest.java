/*
 * Loads synthetic probe, segment and call files of many input formats into samples of one shared
 * project and runs each type's processing. Each test then checks what lands in the sample store:
 * the probe count, the calls file and, for some types, the zygosity file. Most profiles come from
 * ProcessingFixture.logRatio, so assertGainOnChr1LossOnChr2 can check every type against the same
 * expected calls. openProject must run first: it installs the fixture build and registry, creates
 * the project and controller, and writes the custom types file. removeBuild undoes all three.
 */
package app.nexus.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.nexus.ProviderRegistry;
import app.ui.ConsoleDialogs;
import app.ui.NullTaskMonitor;
import bd.nexus.ProjectController;
import bd.nexus.settings.ProcessSettings;
import affymetrix.calvin.parsers.GenericFileWriter;
import bd.nexus.settings.OncoSnpSettings;
import bd.nexus.settings.affy.CnchpLogRatioSettings;
import bd.nexus.settings.affy.CychpSegmentedSettings;
import bd.nexus.settings.custom.CustomDataTypes;
import bd.nexus.settings.fe.AgilentFeSettings;
import bd.nexus.settings.nimbl.NormalizedSettings;
import nexus.data.Project;
import nexus.data.Sample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads probe files of the text formats into a project's samples and processes them as the
 * project controller does: probes, segments and copy-number calls land in the sample store.
 */
public class ProbeProcessingTest {

    /**
     * A class rule, so one folder serves every test. TemporaryFolder.newFile throws on a name that
     * already exists, so each sample and file name used below must differ across all tests.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every test, so the samples of all tests accumulate in this one project.
     */
    private static Project project;
    private static ProjectController controller;

    @BeforeClass
    public static void openProject() throws IOException {
        // Writes the test build and sets up the settings registry and options before the project
        // is created on that organism and assembly.
        ProcessingFixture.install();
        project = new Project(new File(folder.getRoot(), "project").getPath(), ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        // In the custom types file, each data row maps a type's columns to names in its input
        // file. TestRatio reads Chr, Start, End and LR. TestSegments is marked Segments and reads
        // Mean. These are the headers that ratios() and the segment test write.
        controller = new ProjectController(project);
        // the header names the types by "Data Type"
        ProcessingFixture.write(new File(CustomDataTypes.CUSTOM_TYPES_FILE),
                "Data Type\tStructure\tProbe\tFull Location\tChromosome\tBP Start\tBP End\tLogRatio\tFlag\n"
                + "TestRatio\t\t\t\tChr\tStart\tEnd\tLR\t\n"
                + "TestSegments\tSegments\t\t\tChr\tStart\tEnd\tMean\t\n");
    }

    @AfterClass
    public static void removeBuild() {
        // Clears the current project before the build it refers to is removed by uninstall.
        Project.setCurrent(null, new NullTaskMonitor());
        new File(CustomDataTypes.CUSTOM_TYPES_FILE).delete();
        ProcessingFixture.uninstall();
    }

    @Test
    public void everyRegisteredDataTypeBuildsItsProcess() {
        bd.nexus.settings.IntSettings registry = ProviderRegistry.getProvider().getSettingsRegistry();
        // Guards against an empty or partly initialised registry, in which the loop below would
        // pass without checking anything.
        assertTrue(registry.getNames().length > 10);
        // The type name is the assertion message, so a failure names the type whose createProcess
        // returned null.
        for (String name : registry.getNames())
            assertTrue(name, registry.getOrNull(name).createProcess(project.getOrganism()) != null);
    }

    @Test
    public void customTextTypeNamedByDataTypeIsLoadedSegmentedAndCalled() throws Exception {
        ProcessSettings type = customType("TestRatio");
        Sample sample = load("custom", type, ratios(0));
        // processed by the project controller, with a writer licence checked out
        new ConsoleDialogs(false);
        // The writer licence is checked out only around processCollection. The finally block
        // always restores the no-argument checkout, even when processing throws.
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        try {
            // processCollection returns true here because the one sample in the collection is
            // processed without error.
            assertTrue(controller.processCollection(Collections.singletonList(sample), new NullTaskMonitor()));
        } finally {
            ProjectFixture.checkOut();
        }

        // 3 chromosomes times 200 rows gives 600, so no row of the custom file may be dropped.
        assertEquals(600, sample.readDoubles("probes").allRegions().size());
        assertGainOnChr1LossOnChr2(sample);
    }

    @Test
    public void aSampleThatCannotBeReadIsReportedAndTheSamplesAfterItAreProcessed() throws Exception {
        ProcessSettings type = customType("TestRatio");
        // gone.txt is never created. The sample is still loaded under the name "unreadable" and
        // fails only when processed.
        Sample bad = load("unreadable", type.getTypeName(), Collections.singletonMap("File", new File(folder.getRoot(), "gone.txt").getPath()));
        Sample good = load("after", type, ratios(0));
        new ConsoleDialogs(false);
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        try {
            // One failed sample makes processCollection return false. The next two lines show it
            // still went on to process the sample after it.
            assertFalse(controller.processCollection(Arrays.asList(bad, good), new NullTaskMonitor()));
        } finally {
            ProjectFixture.checkOut();
        }
        assertFalse(bad.isProcessed());
        assertGainOnChr1LossOnChr2(good);
    }

    @Test
    public void probesAreRecenteredOnTheirMedianBeforeCalling() throws IOException {
        ProcessSettings type = customType("TestRatio");
        // Median is the default recentering option of a custom ratio type. The assertion on the
        // mean below depends on it.
        assertEquals("Median", type.getOption("Recenter Probes").getSettings().getName());
        Sample sample = load("shifted", type, ratios(0.5));
        ProcessingFixture.process(type, sample);

        double sum = 0;
        for (genome.valregs.Region<Double> probe : sample.readDoubles("probes").allRegions())
            sum += probe.getValue();
        // Worked number: with every ratio shifted up 0.5, the median of the mostly unchanged
        // probes is about 0.5. Subtracting it leaves a mean near (49 × 0.8 − 69 × 0.9) / 600 ≈
        // −0.04, inside the 0.1 tolerance.
        assertEquals(0, sum / 600, 0.1);
        assertGainOnChr1LossOnChr2(sample);
        assertTrue(sample.getQcMetrics().getQuality() != null);
    }

    @Test
    public void customSegmentTypeIsCalledFromItsSegments() throws IOException {
        ProcessSettings type = customType("TestSegments");
        // Four segments cover chr1 and chr2 with no probe rows. The 0.8 and −0.9 segments sit
        // exactly on the gain and loss that the shared assertion expects.
        Sample sample = load("segments", type, "Chr\tStart\tEnd\tMean\nchr1\t0\t500000\t0.01\n"
                + "chr1\t500000\t750000\t0.8\nchr2\t250000\t600000\t-0.9\nchr2\t600000\t1000000\t0.02\n");
        ProcessingFixture.process(type, sample);

        assertTrue(sample.hasData("segments"));
        assertGainOnChr1LossOnChr2(sample);
    }

    @Test
    public void agilentFeaturesSkipControlsAndFlaggedSpots() throws IOException {
        ProcessSettings type = new AgilentFeSettings();
        // A type line, a parameter line and a FEATURES header with the control and saturation
        // columns that the features are checked against.
        StringBuilder text = new StringBuilder("TYPE\ttext\nFEPARAMS\tProtocol_Name\nFEATURES\tProbeName\tSystematicName"
                + "\tControlType\tLogRatio\tgIsSaturated\trIsSaturated\tgIsFeatNonUnifOL\trIsFeatNonUnifOL\n");
        Random random = new Random(3);
        // Each position is written as "chr:start-end". The ratio is the log2 profile times
        // log10(2), which gives the same ratio on a log10 scale. Probe 7 of each chromosome sets
        // rIsFeatNonUnifOL to 1.
        for (String chr : new String[] {"chr1", "chr2", "chrX"})
            for (int i = 0; i < 200; i++)
                text.append("DATA\tA_" + i + "\t" + chr + ":" + (i * 5000 + 100) + "-" + (i * 5000 + 160) + "\t0\t"
                        + ProcessingFixture.logRatio(chr, i, random) * Math.log10(2) + "\t0\t0\t0\t" + (i == 7 ? 1 : 0) + "\n");
        // A control row with a nonzero ControlType. It must not be counted as a probe.
        text.append("DATA\tNEG\tchr1:10-20\t-15000\t5\t0\t0\t0\t0\n");

        Sample sample = load("agilent", type, text.toString());
        ProcessingFixture.process(type, sample);

        // 600 features minus the three flagged at probe 7 gives 597; the control row adds none.
        assertEquals(597, sample.readDoubles("probes").allRegions().size());
        assertGainOnChr1LossOnChr2(sample);
    }

    @Test
    public void nimbleGenNormalizedRatiosAreCalled() throws IOException {
        ProcessSettings type = new NormalizedSettings();
        StringBuilder text = new StringBuilder("PROBE_ID\tCHROMOSOME\tCHR_POSITION\tRATIO_CORRECTED\n");
        Random random = new Random(4);
        for (String chr : new String[] {"chr1", "chr2", "chrX"})
            for (int i = 0; i < 200; i++)
                text.append("P" + i + "\t" + chr.replace("chr", "chr0") + "\t" + (i * 5000 + 30) + "\t"
                        + ProcessingFixture.logRatio(chr, i, random) + "\n");

        Sample sample = load("nimblegen", type, text.toString());
        ProcessingFixture.process(type, sample);

        assertEquals(600, sample.readDoubles("probes").allRegions().size());
        assertGainOnChr1LossOnChr2(sample);
    }

    @Test
    public void affymetrixCopyNumberChpRatiosAreCalled() throws IOException {
        ProcessSettings type = ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(CnchpLogRatioSettings.LABEL);
        List<Object[]> rows = new ArrayList<Object[]>();
        Random random = new Random(6);
        // Chromosomes here are numbers. 24 takes the chrX profile, and the call check expects chr1
        // and chr2.
        for (int chr : new int[] {1, 2, 24})
            for (int i = 0; i < 200; i++)
                rows.add(new Object[] {"CN_" + chr + "_" + i, chr, i * 5000 + 10,
                        (float) ProcessingFixture.logRatio(chr == 1 ? "chr1" : chr == 2 ? "chr2" : "chrX", i, random), 0.1f});
        File chp = folder.newFile("sample.cnchp");
        // One CopyNumber table of five columns. The two parallel arrays give each column's type
        // code and size, and each row supplies one value per column.
        new GenericFileWriter("affymetrix-multi-data-type-analysis").param("affymetrix-array-type", "Tiny")
                .set("MultiData", "CopyNumber", new String[] {"ProbeSetName", "Chromosome", "Position", "Log2Ratio", "Allele Difference"},
                        new byte[] {7, 1, 5, 6, 6}, new int[] {24, 1, 4, 4, 4}, rows.toArray(new Object[0][]))
                .write(chp);

        Sample sample = load("cnchp", type.getTypeName(), Collections.singletonMap("File", chp.getPath()));
        ProcessingFixture.process(type, sample);

        assertEquals(600, sample.readDoubles("probes").allRegions().size());
        // Each CopyNumber row also yields a SNP entry, so the snps store holds the same 600
        // positions as the probes.
        assertEquals(600, sample.readDoubles("snps").allRegions().size());
        assertGainOnChr1LossOnChr2(sample);
    }

    @Test
    public void affymetrixCytoScanSegmentsBecomeCallsAndZygosity() throws IOException {
        ProcessSettings type = ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(CychpSegmentedSettings.SEGMENTED_NAME);
        String[] segmentColumns = {"SegmentID", "Chromosome", "StartPosition", "StopPosition", "MarkerCount", "MeanMarkerDistance"};
        // Seven entries, one per column: the six segment columns plus the State or LOH column
        // appended by with().
        byte[] types = {5, 1, 5, 5, 4, 5, 1};
        int[] sizes = {4, 1, 4, 4, 4, 4, 1};
        File chp = folder.newFile("sample.cychp");
        // Two CopyNumber rows and three kinds of table: CN segments with a State, and one LOH
        // segment on chr2. The segments, not the two probes, make the calls.
        new GenericFileWriter("affymetrix-multi-data-type-analysis").param("affymetrix-array-type", "Tiny")
                .set("MultiData", "CopyNumber", new String[] {"ProbeSetName", "Chromosome", "Position", "Log2Ratio"},
                        new byte[] {7, 1, 5, 6}, new int[] {24, 1, 4, 4}, new Object[] {"CN_1", 1, 600000, 0.6f},
                        new Object[] {"CN_2", 2, 300000, -0.9f})
                .set("Segments", "CN", with(segmentColumns, "State"), types, sizes, new Object[] {1, 1, 500000, 750000, 50, 5000, 3},
                        new Object[] {2, 2, 250000, 600000, 70, 5000, 1}, new Object[] {3, 24, 0, 1000000, 200, 5000, 2})
                .set("Segments", "LOH", with(segmentColumns, "LOH"), types, sizes, new Object[] {1, 2, 250000, 600000, 70, 5000, 1})
                .write(chp);

        Sample sample = load("cychp", type.getTypeName(), Collections.singletonMap("File", chp.getPath()));
        ProcessingFixture.process(type, sample);

        // Only the two CopyNumber rows become probes.
        assertEquals(2, sample.readDoubles("probes").allRegions().size());
        // Worked trace: State 3 gives 1, State 1 gives −1 and State 2 gives 0. Chromosome 24
        // appears as chrX. Each segment's start and stop are copied unchanged.
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t500000\t750000\t1", "chr2\t250000\t600000\t-1",
                "chrX\t0\t1000000\t0"), Files.readAllLines(sample.getTxtFile("calls").toPath()));
        // Only the LOH table feeds zygosity: its one chr2 segment with LOH 1 becomes value 1.
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr2\t250000\t600000\t1"),
                Files.readAllLines(sample.getTxtFile("zygosity").toPath()));
    }

    @Test
    public void oncoSnpProbeCallsAreJoinedIntoRuns() throws IOException {
        // four copies reach the default high copy threshold
        ProcessSettings type = ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(OncoSnpSettings.NAME);
        StringBuilder text = new StringBuilder("Chr\tPos\tLog R Ratio\tB Allele Freq\tCopy Number\tLOH\n");
        // Ten probes at 5, 1005, …, 9005. Copy number is 2 for probes 0-2, 4 for probes 3-5 and 1
        // for probes 6-9. LOH is set only on probes 6-9.
        for (int i = 0; i < 10; i++)
            text.append("1\t" + (i * 1000 + 5) + "\t0.1\t0.5\t" + (i < 3 ? 2 : i < 6 ? 4 : 1) + "\t" + (i >= 6 ? 1 : 0) + "\n");
        File ggs = folder.newFile("oncosnp.ggs");
        ProcessingFixture.write(ggs, text.toString());

        Sample sample = load("oncosnp", type.getTypeName(), Collections.singletonMap("File", ggs.getPath()));
        ProcessingFixture.process(type, sample);

        // Each run spans its first to its last probe position: 5-2005 normal (0), 3005-5005 high
        // copy (2), 6005-9005 loss (−1).
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t5\t2005\t0", "chr1\t3005\t5005\t2",
                "chr1\t6005\t9005\t-1"), Files.readAllLines(sample.getTxtFile("calls").toPath()));
        // Only the LOH run, 6005-9005, is written to zygosity.
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t6005\t9005\t1"),
                Files.readAllLines(sample.getTxtFile("zygosity").toPath()));
    }

    @Test
    public void illuminaReportIsSplitIntoItsSampleAndCalled() throws IOException {
        StringBuilder text = new StringBuilder("[Header]\nGSGT Version\t1.9\n[Data]\n"
                + "SNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq\n");
        Random random = new Random(2);
        // The report holds two samples, A and B, each with 600 rows. B allele frequencies are
        // drawn from 0, 0.5 and 1.
        for (String id : new String[] {"A", "B"})
            for (String chr : new String[] {"1", "2", "X"})
                for (int i = 0; i < 200; i++)
                    text.append("rs" + i + "\t" + id + "\t" + chr + "\t" + (i * 5000 + 10) + "\t"
                            + ProcessingFixture.logRatio("chr" + chr, i, random) + "\t" + random.nextInt(3) / 2.0 + "\n");
        File report = folder.newFile("report.txt");
        ProcessingFixture.write(report, text.toString());
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", report.getPath());
        // Picks sample B's rows out of the shared report. A's 600 rows must not reach the sample,
        // or the probe count below would be 1200.
        files.put("File Sample ID", "B");

        Sample sample = load("illumina", "Illumina", files);
        // Loading already splits the report into the sample's raw file, before any processing.
        assertTrue(sample.getTxtFile("raw").exists());
        ProcessingFixture.process(ProviderRegistry.getProvider().getSettingsRegistry().getOrNull("Illumina"), sample);

        assertEquals(600, sample.readDoubles("probes").allRegions().size());
        assertGainOnChr1LossOnChr2(sample);
        // the source split from the report stays for the next processing
        assertTrue(sample.getTxtFile("raw").exists());
    }

    @Test
    public void aReportWithoutLogRRatioIsRejectedAndTheOtherReportsOfTheLoadStay() throws Exception {
        List<FileSpec> specs = new ArrayList<FileSpec>();
        for (String name : new String[] {"first", "noratio", "last"}) {
            File report = folder.newFile(name + ".txt");
            // Each report has one data row. The noratio report lacks the Log R Ratio column, and
            // its B Allele Freq header names the only value.
            ProcessingFixture.write(report, "[Data]\nSNP Name\tSample ID\tChr\tPosition\t"
                    + (name.equals("noratio") ? "B Allele Freq" : "Log R Ratio") + "\nrs1\tS\t1\t100\t0.1\n");
            Map<String, String> files = new HashMap<String, String>();
            files.put("File", report.getPath());
            files.put("File Sample ID", "S");
            specs.add(new FileSpec(name, "Illumina", new HashMap<String, String>(), files));
        }
        new ConsoleDialogs(false);
        controller.loadSampleData(specs, new NullTaskMonitor(), false, false);
        // An empty task queued with invokeAndWait returns only after the events queued before it
        // on the Swing event thread have run. The checks below therefore see whatever the load
        // posted there.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });

        // The rejected report leaves no sample, while the reports loaded before and after it keep
        // their raw files.
        assertNull(project.getSampleByName("noratio"));
        assertTrue(project.getSampleByName("first").getTxtFile("raw").exists());
        assertTrue(project.getSampleByName("last").getTxtFile("raw").exists());
    }

    @Test
    public void gffLogRatiosChosenAsFilesAreCalled() throws IOException {
        ProcessSettings type = ProviderRegistry.getProvider().getSettingsRegistry().getOrNull("GFF Log Ratio");
        StringBuilder text = new StringBuilder("##gff-version 2\n");
        Random random = new Random(7);
        for (String chr : new String[] {"chr1", "chr2", "chrX"})
            for (int i = 0; i < 200; i++)
                text.append(chr + "\tarray\tratio\t" + (i * 5000 + 30) + "\t" + (i * 5000 + 90) + "\t"
                        + ProcessingFixture.logRatio(chr, i, random) + "\t.\t.\n");
        File gff = folder.newFile("sample.gff");
        ProcessingFixture.write(gff, text.toString());

        Sample sample = load("gff", type.getTypeName(), Collections.singletonMap("File", gff.getPath()));
        ProcessingFixture.process(type, sample);

        assertEquals(600, sample.readDoubles("probes").allRegions().size());
        // Only the probe count and the processed flag are checked for this type, not the calls.
        assertTrue(sample.isProcessed());
    }

    /**
     * Returns a copy of columns one longer, with last in the final place, so the shared segment
     * columns can end in State or LOH.
     */
    private static String[] with(String[] columns, String last) {
        String[] all = Arrays.copyOf(columns, columns.length + 1);
        all[columns.length] = last;
        return all;
    }

    /**
     * A custom type of customdatatypes.txt, added to the registry as the loader does.
     */
    private static ProcessSettings customType(String name) {
        // Read from the custom types file written by openProject, so the name must match one of
        // its Data Type rows.
        ProcessSettings type = CustomDataTypes.findCustomDataType(name);
        ProviderRegistry.getProvider().getSettingsRegistry().add(type);
        return type;
    }

    /**
     * A custom ratio file of the fixture's profile on chr1, chr2 and chrX, shifted by the amount.
     */
    private static String ratios(double shift) {
        StringBuilder text = new StringBuilder("Chr\tStart\tEnd\tLR\n");
        // A fixed seed makes the file identical on every call with the same shift.
        Random random = new Random(1);
        for (String chr : new String[] {"chr1", "chr2", "chrX"})
            for (int i = 0; i < 200; i++)
                text.append(chr + "\t" + i * 5000 + "\t" + (i * 5000 + 60) + "\t" + (ProcessingFixture.logRatio(chr, i, random) + shift) + "\n");
        return text.toString();
    }

    private static Sample load(String name, ProcessSettings type, String text) throws IOException {
        // Each name becomes name.txt in the class folder, so a name can be loaded only once per
        // run.
        File data = folder.newFile(name + ".txt");
        ProcessingFixture.write(data, text);
        return load(name, type.getTypeName(), Collections.singletonMap("File", data.getPath()));
    }

    private static Sample load(String name, String type, Map<String, String> files) {
        List<FileSpec> specs = new ArrayList<FileSpec>();
        specs.add(new FileSpec(name, type, new HashMap<String, String>(), files));
        controller.loadSampleData(specs, new NullTaskMonitor(), false, false);
        // Null when the load rejects the file, as in the report test.
        return project.getSampleByName(name);
    }

    /**
     * One call per changed region: a gain about chr1:500-750 kb and a loss about chr2:250-600 kb.
     */
    static void assertGainOnChr1LossOnChr2(Sample sample) throws IOException {
        List<String> calls = Files.readAllLines(sample.getTxtFile("calls").toPath());
        // A header plus exactly two calls, so chrX and unchanged stretches must yield no call. The
        // list is the message on failure.
        assertEquals(calls.toString(), 3, calls.size());
        String[] gain = calls.get(1).split("\t");
        String[] loss = calls.get(2).split("\t");
        assertEquals("chr1", gain[0]);
        // Worked bounds: the gain covers probes 101-149, whose starts run from 505000 to 745000.
        // Both ends therefore fall within the 10 kb tolerance of 500 kb and 750 kb.
        assertEquals(500000, Double.parseDouble(gain[1]), 10000);
        assertEquals(750000, Double.parseDouble(gain[2]), 10000);
        assertTrue(Integer.parseInt(gain[3]) > 0);
        assertEquals("chr2", loss[0]);
        // The loss covers probes 51-119, from 255000 to about 595060, within 10 kb of 250 kb and
        // 600 kb.
        assertEquals(250000, Double.parseDouble(loss[1]), 10000);
        assertEquals(600000, Double.parseDouble(loss[2]), 10000);
        assertTrue(Integer.parseInt(loss[3]) < 0);
    }
}

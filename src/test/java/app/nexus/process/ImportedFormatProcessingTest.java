/*
 * Exercises the project controller's sample loading and processing on input files the tests build
 * themselves: text tables, zip archives, a Calvin generic file and small HDF5 files written by the
 * Hdf helper. openProject sets up one class-wide temporary folder, build install, project and
 * controller, and every test shares them, so samples and file names pile up across tests and must
 * not repeat. Most tests load through the load helpers, run ProcessingFixture.process with the
 * type that registered returns, and then compare the written calls, zygosity or mutation files or
 * the probe counts. Seq Var tests check out a licence with SEQ_VAR and restore the plain checkout
 * in a finally block.
 */
package app.nexus.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bratetix.FileSpec;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.nexus.ProviderRegistry;
import app.nexus.SampleService;
import app.nexus.ui.SampleGroupModel;
import app.ui.ConsoleDialogs;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import affymetrix.calvin.parsers.GenericFileWriter;
import bd.nexus.ProjectController;
import bd.nexus.settings.DatabaseProcessingSettings;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.affy.CnchpCopyNumberSettings;
import bd.nexus.settings.affy.OncoScanSettings;
import bd.nexus.settings.affy.OschpTuScanSettings;
import bd.nexus.settings.affy.SnpFasst2Settings;
import bd.nexus.settings.imagene.ImaGeneSettings;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import nexus.settings.mutation.SomaticMutationSetting;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads the input formats ProbeProcessingTest leaves out (Affymetrix CNAT, CNCHP copy number, MIP,
 * OSCHP through the HDF reader, ImaGene, database samples) into a project's samples as the project
 * controller does, and processes them with their types; samples whose data cannot be read are
 * rejected.
 */
public class ImportedFormatProcessingTest {

    /**
     * Every test of the class shares this folder, so each name passed to newFile must be unique
     * across tests, since newFile throws IOException when the file already exists.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * One project and one controller serve all tests, so samples loaded by one test stay in the
     * project for the next; each test therefore uses its own sample names.
     */
    private static Project project;
    private static ProjectController controller;

    @BeforeClass
    public static void openProject() throws Exception {
        // ImaGene spots are placed through the build's probe mapping the samples name
        File mappings = new File(new File(new File(BuildSource.ORGANISMS_DIR, ProcessingFixture.ORGANISM), ProcessingFixture.ASSEMBLY), "ProbeMappings");
        // The descriptor row names a mapping IG read from ig.txt, with column ID as the probe and
        // Chr, Start and End as its location; the ImaGene test refers to it through Probe Type IG.
        ProcessingFixture.write(new File(mappings, "probemappingdescriptors.txt"),
                "Name\tFile Name\tKind\tProbe\tFull Location\tChromosome\tStart\tEnd\nIG\tig.txt\tTAB\tID\t\tChr\tStart\tEnd\n");
        // Writes 200 spots on each of chr1, chr2 and chrX, IG_<chr>_<i> spanning i*5000+100 to
        // i*5000+160; spot 3 on chr1, for example, covers 15100 to 15160.
        StringBuilder spots = new StringBuilder("ID\tChr\tStart\tEnd\n");
        for (String chr : new String[] {"chr1", "chr2", "chrX"})
            for (int i = 0; i < 200; i++)
                spots.append("IG_" + chr + "_" + i + "\t" + chr + "\t" + (i * 5000 + 100) + "\t" + (i * 5000 + 160) + "\n");
        ProcessingFixture.write(new File(mappings, "ig.txt"), spots.toString());
        // a build an earlier test left keeps the mappings it read then
        Field cached = BuildSource.class.getDeclaredField("instance");
        // The static instance field is cleared before install, so the build is read again together
        // with the mapping files just written.
        cached.setAccessible(true);
        cached.set(null, null);
        ProcessingFixture.install();
        // The project lives under the class folder and is made current before the controller is
        // built on it.
        project = new Project(new File(folder.getRoot(), "project").getPath(), ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        controller = new ProjectController(project);
    }

    @AfterClass
    public static void removeBuild() {
        // The current project is cleared before the fixture is uninstalled.
        Project.setCurrent(null, new NullTaskMonitor());
        ProcessingFixture.uninstall();
    }

    @Test
    public void cnatLogRatiosAreReadFromTheirProbeSetRowsAndCalled() throws IOException {
        // registered fails the test with the type name when no processing type of that name
        // exists.
        ProcessSettings type = registered("Affymetrix CNAT Log Ratio");
        // the reader skips what precedes the header and the line under it
        StringBuilder text = new StringBuilder("#CNAT 4.0\nProbeSet\tChromosome\tPosition\tLog2Ratio\tHmmMedianLog2Ratio\n\n");
        // A fixed seed makes the log ratios, and so the gain and loss checked at the end, the same
        // on every run.
        Random random = new Random(1);
        for (String chr : new String[] {"1", "2", "X"})
            for (int i = 0; i < 200; i++)
                text.append("SNP_" + chr + "_" + i + "\t" + chr + "\t" + (i * 5000 + 20) + "\t"
                        + ProcessingFixture.logRatio("chr" + chr, i, random) + "\t0\n");

        Sample sample = load("cnat", type, text.toString());
        ProcessingFixture.process(type, sample);

        // 3 chromosomes times 200 probe sets give 600 probes.
        assertEquals(600, sample.readDoubles("probes").allRegions().size());
        ProbeProcessingTest.assertGainOnChr1LossOnChr2(sample);
    }

    @Test
    public void cnatCopyNumberStatesBecomeMergedCalls() throws IOException {
        ProcessSettings type = registered("Affymetrix CNAT Copy Number");
        // The expected calls are CNState minus 2: state 2 gives 0, 3 gives 1 and 1 gives -1. S2
        // and S3 are adjacent and share state 3, so they merge into chr1 600000 to 700000; S4 goes
        // back to 2 and starts a new call.
        Sample sample = load("cnatcn", type, "ProbeSet\tChromosome\tPosition\tCNState\n\n"
                + "S1\t1\t1000\t2\nS2\t1\t600000\t3\nS3\t1\t700000\t3\nS4\t1\t800000\t2\nS5\t2\t300000\t1\n");
        ProcessingFixture.process(type, sample);

        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t1000\t1000\t0", "chr1\t600000\t700000\t1",
                "chr1\t800000\t800000\t0", "chr2\t300000\t300000\t-1"), Files.readAllLines(sample.getTxtFile("calls").toPath()));
    }

    @Test
    public void cnchpCopyNumberStatesBecomeMergedCalls() throws IOException {
        ProcessSettings type = registered(CnchpCopyNumberSettings.CNCHP_NAME);
        File chp = folder.newFile("states.cnchp");
        // Builds a generic data file holding one CopyNumber data set of three rows; the byte and
        // int arrays are handed to the writer as its column description.
        new GenericFileWriter("affymetrix-multi-data-type-analysis").param("affymetrix-array-type", "Tiny")
                .set("MultiData", "CopyNumber", new String[] {"ProbeSetName", "Chromosome", "Position", "CNState"},
                        new byte[] {7, 1, 5, 6}, new int[] {24, 1, 4, 4}, new Object[] {"CN_1", 1, 600000, 3f},
                        new Object[] {"CN_2", 1, 650000, 3f}, new Object[] {"CN_3", 2, 300000, 0f})
                .write(chp);

        Sample sample = load("cnchpcn", type.getTypeName(), Collections.singletonMap("File", chp.getPath()));
        ProcessingFixture.process(type, sample);

        // CN_1 and CN_2 both have state 3 and merge into one call of 1; CN_3 with state 0 is
        // written as -2, the state minus 2 as in the CNAT case.
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t600000\t650000\t1", "chr2\t300000\t300000\t-2"),
                Files.readAllLines(sample.getTxtFile("calls").toPath()));
    }

    @Test
    public void imaGeneChannelsAreBackgroundCorrectedMappedAndCalled() throws IOException {
        ProcessSettings type = new ImaGeneSettings();
        // Both channels share the header block and the column line, because control is copied from
        // test before any rows are added.
        StringBuilder test = new StringBuilder("Begin Header\nEnd Header\nBegin Raw Data\nGene ID\tFlag\tSignal Mean\tBackground Median\n");
        StringBuilder control = new StringBuilder(test);
        Random random = new Random(8);
        for (String chr : new String[] {"chr1", "chr2", "chrX"})
            for (int i = 0; i < 200; i++) {
                String id = "IG_" + chr + "_" + i;
                // Signal minus background is 1000 * 2^r here and 1000 in the control, so their
                // log2 ratio is r. Spot 9 of each chromosome gets flag 1.
                test.append(id + "\t" + (i == 9 ? 1 : 0) + "\t" + (1000 * Math.pow(2, ProcessingFixture.logRatio(chr, i, random)) + 100) + "\t100\n");
                control.append(id + "\t0\t1100\t100\n");
            }
        File cnt = folder.newFile("imagene-cnt.txt");
        ProcessingFixture.write(cnt, control.toString());
        File data = folder.newFile("imagene.txt");
        ProcessingFixture.write(data, test.toString());
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", data.getPath());
        files.put("Cnt Channel", cnt.getPath());
        // Probe Type IG selects the mapping written in openProject, which places each Gene ID.
        files.put("Probe Type", "IG");

        Sample sample = load("imagene", type.getTypeName(), files);
        ProcessingFixture.process(type, sample);

        // the spot flagged on each chromosome is dropped
        assertEquals(597, sample.readDoubles("probes").allRegions().size());
        ProbeProcessingTest.assertGainOnChr1LossOnChr2(sample);
    }

    @Test
    public void affymetrixMipSampleIsSplitFromItsTablesFilteredAndCalled() throws IOException {
        ProcessSettings type = registered("Affymetrix MIP");
        // tables[0] is the copy-number table and tables[1] the assay table; the assay file is
        // written next to it with the same mip_ prefix.
        String[] tables = mipTables("S1");
        File table = folder.newFile("mip_CopyNumber.txt");
        ProcessingFixture.write(table, tables[0]);
        ProcessingFixture.write(folder.newFile("mip_Assays.txt"), tables[1]);

        Sample sample = load("S1", type.getTypeName(), Collections.singletonMap("File", table.getPath()));
        ProcessingFixture.process(type, sample);

        // 600 rows minus the assay at i == 3 on each chromosome, whose call rate of 90 fails the
        // filter, leaves 597.
        assertEquals(597, sample.readDoubles("probes").allRegions().size());
        assertEquals(0.5, sample.readDoubles("snps").allRegions().get(0).getValue(), 1e-6);
        ProbeProcessingTest.assertGainOnChr1LossOnChr2(sample);
    }

    @Test
    public void aMipSampleWhoseSplittingIsCancelledKeepsNoPartOfItsTable() throws IOException {
        String[] tables = mipTables("C1");
        File table = folder.newFile("cancel_CopyNumber.txt");
        ProcessingFixture.write(table, tables[0]);
        ProcessingFixture.write(folder.newFile("cancel_Assays.txt"), tables[1]);
        // Calls loadSampleData directly instead of load, so that a custom monitor can be passed.
        List<FileSpec> specs = Collections.singletonList(new FileSpec("C1", "Affymetrix MIP", new HashMap<String, String>(), Collections.singletonMap("File", table.getPath())));
        controller.loadSampleData(specs, new NullTaskMonitor() {
            @Override
            public void setText(String text) {
                // The monitor calls setEnabled(true) on itself only once splitting has been
                // announced; this is the cancel the test name refers to.
                if (text.startsWith("Splitting file"))
                    setEnabled(true);
            }
        }, false, false);
        // A sample named C1 must exist after the interrupted load, and it must hold no raw file.
        assertFalse(project.getSampleByName("C1").getTxtFile("raw").exists());
    }

    @Test
    public void oschpTuScanSegmentsBecomeCallsZygosityAndProbes() throws IOException {
        ProcessSettings type = registered(OschpTuScanSettings.oschpTuScanName);
        // The file holds three TuScan segments: chr1 500000-750000 with TotalCN 3, chr2
        // 250000-600000 with TotalCN 1, and chr2 600000-1000000 with TotalCN 2.
        File oschp = tuScan("tuscan", false);

        Sample sample = load("oschp", type.getTypeName(), Collections.singletonMap("File", oschp.getPath()));
        ProcessingFixture.process(type, sample);

        // TotalCN 3 is called 1 and TotalCN 1 is called -1; the two-copy segment gives no call.
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t500000\t750000\t1", "chr2\t250000\t600000\t-1"),
                Files.readAllLines(sample.getTxtFile("calls").toPath()));
        // Only the LOH row with value 1 becomes a zygosity call; the chr1 0-500000 row has LOH 0.
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr2\t250000\t600000\t1"),
                Files.readAllLines(sample.getTxtFile("zygosity").toPath()));
        // P1, P2 and P3 are the three probes, and the first SNP value of 0.3 is P1's BAF.
        assertEquals(3, sample.readDoubles("probes").allRegions().size());
        assertEquals(0.3, sample.readDoubles("snps").allRegions().get(0).getValue(), 1e-6);
        // each segment is drawn at its median log ratio
        assertEquals(0.6, sample.readDoubles("segments").allRegions().get(0).getValue(), 1e-6);
        // female is the value stored under affymetrix-chipsummary-Y-gender-call.
        assertEquals("female", sample.getAttribute("Gender"));
        // View counts its LOH calls for the Data Set
        List<Sample> shown = Collections.singletonList(sample);
        // The single zygosity call is expected to give an LOH count of 1.
        new SampleResults(shown, shown, new NullTaskMonitor());
        assertEquals(Integer.valueOf(1), sample.getQcMetrics().getLoh());
    }

    @Test
    public void aCopyNumberResetTuScanSampleIsProcessedAgainFromItsLoadedData() throws IOException {
        ProcessSettings type = registered(OschpTuScanSettings.oschpTuScanName);
        Sample sample = load("again", type.getTypeName(), Collections.singletonMap("File", tuScan("again", false).getPath()));
        ProcessingFixture.process(type, sample);
        // The copy number of the sample is reset between the two runs, so the second run has to
        // start again from the data kept at load time and give the same calls.
        new SampleService(project, controller.getTableModel()).resetCopyNumberSamples(Collections.singletonList("again"));

        ProcessingFixture.process(type, sample);
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t500000\t750000\t1", "chr2\t250000\t600000\t-1"),
                Files.readAllLines(sample.getTxtFile("calls").toPath()));
    }

    @Test
    public void aTuScanSampleWithoutAGenderCallIsGroupedForTheResultsView() throws IOException {
        // The gender value goes under the MAPD key instead of the gender key, so the file has no
        // gender call.
        File oschp = tuScan("nogender", false, "affymetrix-chipsummary-MAPD");
        ProcessSettings type = registered(OschpTuScanSettings.oschpTuScanName);
        Sample sample = load("nogender", type.getTypeName(), Collections.singletonMap("File", oschp.getPath()));
        ProcessingFixture.process(type, sample);

        // View reads the results and groups the samples by their factor values
        List<Sample> shown = Collections.singletonList(sample);
        // Only the construction matters: building the group model must not fail on a sample whose
        // Gender attribute ends up empty.
        new SampleGroupModel(sample.getReference(), new SampleResults(shown, shown, new NullTaskMonitor()).sampleDetails);
        assertEquals("", sample.getAttribute("Gender"));
    }

    @Test
    public void oschpSeqVarCallsOfTheReadableFilesAreAnnotated() throws Exception {
        new ConsoleDialogs(false);
        // The Seq Var licence is checked out and the mutation settings are saved for the work in
        // the try; the finally block checks out with no options and saves again, so later tests
        // run without it even when this one fails.
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.SEQ_VAR);
        ProviderRegistry.getProvider().getMutationSettings().save();
        File shipped = new File("Organisms/Human/hg19/AffyOSCHP/Somatic_Mutation_Annotations.txt");
        // The annotation file in the organism folder keeps the header line of the shipped file and
        // adds one row, M1 at chr1 600000, which matches the Detected M1 call that tuScan writes
        // when asked for calls.
        ProcessingFixture.write(new File(project.getOrganism().getOrganismDir(), "AffyOSCHP/" + shipped.getName()),
                Files.readAllLines(shipped.toPath()).get(0) + "\nM1\t1\t600000\t600000\tPoint Mutation\tMissense\n");
        // newFile leaves unreadable.oschp empty.
        File bad = folder.newFile("unreadable.oschp");
        List<FileSpec> seqVar = new ArrayList<FileSpec>();
        List<FileSpec> copyNumber = new ArrayList<FileSpec>();
        // Each file gets a Seq Var spec and a copy-number spec under the same name, seqvar or
        // unreadable.
        for (File file : new File[] {tuScan("seqvar", true), bad}) {
            String name = file.getName().replace(".oschp", "");
            seqVar.add(new FileSpec(name, new HashMap<String, String>(), "NoProcessingType", new HashMap<String, String>(),
                    new HashMap<String, String>(), new HashMap<String, String>(), SomaticMutationSetting.DISPLAY_NAME, file.getPath()));
            copyNumber.add(new FileSpec(name, OschpTuScanSettings.oschpTuScanName, new HashMap<String, String>(), Collections.singletonMap("File", file.getPath())));
        }
        try {
            controller.addSamples(seqVar, new NullTaskMonitor(), false, false);
            controller.loadSampleData(copyNumber, new NullTaskMonitor(), false, false);
            // Only seqvar is processed; unreadable is expected to be gone by then.
            controller.processCollection(Collections.singletonList(project.getSampleByName("seqvar")), new NullTaskMonitor());
        } finally {
            ProjectFixture.checkOut();
            ProviderRegistry.getProvider().getMutationSettings().save();
        }

        // The empty file yields no sample from either load.
        assertEquals(null, project.getSampleByName("unreadable"));
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t600000\t600000\t1"),
                Files.readAllLines(project.getSampleByName("seqvar").getTxtFile("calls-mutation").toPath()));
        // View counts the Missense point mutation among the Data Set's Point Mutations
        List<Sample> shown = Collections.singletonList(project.getSampleByName("seqvar"));
        // Built for the seqvar sample alone, so the counts and annotations read below cover only
        // its one mutation call.
        SampleResults results = new SampleResults(shown, shown, new NullTaskMonitor());
        assertEquals(Integer.valueOf(1), shown.get(0).getQcMetrics().getOneCopyCount());
        // a click on the call in the Results view shows its note
        assertEquals("MutCall=Detected", results.annotations.get(shown.get(0)).get(0).getValue().annotations);
    }

    @Test
    public void oncoScanSeqVarLoadedOntoATuScanSampleKeepsItsQcValues() throws Exception {
        new ConsoleDialogs(false);
        ProcessSettings type = registered(OschpTuScanSettings.oschpTuScanName);
        Sample sample = load("both", type.getTypeName(), Collections.singletonMap("File", tuScan("both", false).getPath()));
        ProcessingFixture.process(type, sample);
        // Taken before the save and the Seq Var load, so the later comparison shows that loading
        // mutations left the QC value unchanged.
        Float quality = sample.getQcMetrics().getQuality();
        // saved, the sample keeps its QC metrics among its values
        project.save(new NullTaskMonitor());
        // Read after the save and compared at the end, so the Seq Var load must neither add nor
        // drop a Data Set column.
        Set<String> factors = project.getFactorNames();
        File archive = folder.newFile("both.mbzip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        zip.putNextEntry(new ZipEntry("both_Assays.txt"));
        // The Assays entry has one row, A1 with KRAS_1 at 1 and 600000; the Scores entry has a
        // column named after the sample, both, with 9.5 for A1.
        zip.write("A1\tKRAS_1\t1\t600000\n".getBytes(StandardCharsets.US_ASCII));
        zip.putNextEntry(new ZipEntry("both_Scores.txt"));
        zip.write("ProbeSet\tboth\nA1\t9.5\n".getBytes(StandardCharsets.US_ASCII));
        zip.close();
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.SEQ_VAR);
        ProviderRegistry.getProvider().getMutationSettings().save();
        try {
            // The spec is named both, like the processed TuScan sample, so the mutations are
            // loaded onto that sample.
            controller.addSamples(Collections.singletonList(new FileSpec("both", new HashMap<String, String>(), "NoProcessingType",
                    new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(),
                    nexus.settings.mutation.OncoScanSettings.FORMAT_NAME, archive.getPath())), new NullTaskMonitor(), false, false);
        } finally {
            ProjectFixture.checkOut();
            ProviderRegistry.getProvider().getMutationSettings().save();
        }

        Sample loaded = project.getSampleByName("both");
        assertTrue(loaded.getFile("raw-mutation.txt").exists());
        assertTrue(quality != null);
        // quality is checked for null first, so the equality cannot pass on two nulls.
        assertEquals(quality, loaded.getQcMetrics().getQuality());
        // The gender call survives under the chip-summary key OS-Y gender call.
        assertEquals("female", loaded.getQcMetrics().getChipSummaryValueByKey("OS-Y gender call"));
        // the Data Set table keeps its columns
        assertEquals(factors, project.getFactorNames());
    }

    @Test
    public void anUnreadableSeqVarFileLoadedOntoACopyNumberSampleLeavesItsCopyNumberData() throws Exception {
        new ConsoleDialogs(false);
        ProcessSettings type = registered(OschpTuScanSettings.oschpTuScanName);
        // kept is loaded and processed as a TuScan sample, so it has copy-number data before any
        // Seq Var file arrives.
        ProcessingFixture.process(type, load("kept", type.getTypeName(), Collections.singletonMap("File", tuScan("kept", false).getPath())));
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.SEQ_VAR);
        ProviderRegistry.getProvider().getMutationSettings().save();
        try {
            // The Seq Var file here is an empty OSCHP, which cannot be read.
            controller.addSamples(Collections.singletonList(new FileSpec("kept", new HashMap<String, String>(), "NoProcessingType",
                    new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(),
                    SomaticMutationSetting.DISPLAY_NAME, folder.newFile("kept-broken.oschp").getPath())), new NullTaskMonitor(), false, false);
            // an MBZIP of more than its two tables fails with its message
            File mbzip = folder.newFile("kept.mbzip");
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mbzip));
            // Three empty entries make the archive hold one table more than the Assays and Scores
            // pair.
            for (String entry : new String[] {"kept_Assays.txt", "kept_Scores.txt", "kept_Extra.txt"})
                zip.putNextEntry(new ZipEntry(entry));
            zip.close();
            try {
                controller.addSamples(Collections.singletonList(new FileSpec("kept", new HashMap<String, String>(), "NoProcessingType",
                        new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(),
                        nexus.settings.mutation.OncoScanSettings.FORMAT_NAME, mbzip.getPath())), new NullTaskMonitor(), false, false);
                fail();
            } catch (AppException e) {
                // The message must name the archive by its file name.
                assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to create samples using file kept.mbzip"));
            }
        } finally {
            ProjectFixture.checkOut();
            ProviderRegistry.getProvider().getMutationSettings().save();
        }

        Sample sample = project.getSampleByName("kept");
        // After both failed loads the sample keeps its copy-number data and has an empty mutation
        // processing type.
        assertTrue(sample.hasCopyNumberData());
        assertEquals("", sample.getMutationProcessingType());
        // nor does its folder name the failed file, so the next Seq Var load asks nothing
        assertFalse(sample.getFile(Sample.MUTATION_DESCRIPTOR_FILE).exists());
    }

    @Test
    public void oschpProbesAreSegmentedWithTheirAllelesBySnpFasst2() throws IOException {
        ProcessSettings type = registered(SnpFasst2Settings.NAME);
        List<Object[]> probes = new ArrayList<Object[]>();
        List<Object[]> alleles = new ArrayList<Object[]>();
        Random random = new Random(1);
        // chromosomes are numbered as on the human build (X is 24), so only the two first are made
        for (int chr : new int[] {1, 2})
            for (int i = 0; i < 200; i++) {
                // Positions step by 5000 from 50, and the log ratios come from
                // ProcessingFixture.logRatio under the fixed seed.
                probes.add(new Object[] {"S" + chr + "_" + i, chr, i * 5000 + 50, (float) ProcessingFixture.logRatio("chr" + chr, i, random)});
                // heterozygous SNPs stand at a third in the gain and are lost in the loss
                int genotype = chr == 2 && i > 50 && i < 120 ? 2 * random.nextInt(2) : random.nextInt(3);
                double het = chr == 1 && i > 100 && i < 150 ? 1 / 3.0 : 0.5;
                // genotype / 2 is integer division, so genotype 0 gives a BAF near 0 and genotype
                // 2 near 1; heterozygous SNPs sit near 0.5, or near 1/3 on chr1 at 101 to 149. abs
                // and min keep noise inside 0 to 1, turning -0.01 into 0.01.
                double baf = genotype == 1 ? het + random.nextGaussian() * 0.03 : genotype / 2 + random.nextGaussian() * 0.01;
                alleles.add(new Object[] {"S" + chr + "_" + i, (float) Math.min(1, Math.abs(baf)), 0f});
            }
        Hdf h = new Hdf();
        // Column kinds are s for a 48-byte string, i for int and f for float, so "siif" gives
        // 60-byte rows.
        long cn = h.table(new String[] {"ProbeSetName", "Chromosome", "Position", "Log2Ratio"}, "siif", probes.toArray(new Object[0][]));
        long baf = h.table(new String[] {"ProbeSetName", "BAF", "AllelicDifference"}, "sff", alleles.toArray(new Object[0][]));
        long keyvals = h.table(new String[] {"key", "val"}, "ss", new Object[] {"none", "0"});
        File oschp = folder.newFile("fasst2.oschp");
        // Arguments are evaluated first, so each table and inner group is written before the group
        // that names it, and the root group last.
        h.write(oschp, h.group("ProbeSets", h.group("CopyNumber", cn, "AllelicData", baf), "Dset_IO_HDF5_Gdh", h.group("_&keyvals", keyvals)));

        Sample sample = load("fasst2", type.getTypeName(), Collections.singletonMap("File", oschp.getPath()));
        ProcessingFixture.process(type, sample);

        // Two chromosomes of 200 probes give 400 SNPs.
        assertEquals(400, sample.readDoubles("snps").allRegions().size());
        ProbeProcessingTest.assertGainOnChr1LossOnChr2(sample);
    }

    @Test
    public void samplesWhoseCompanionDataIsMissingAreRejectedAndRemoved() throws IOException {
        final List<String> rejected = new ArrayList<String>();
        // The errors passed to showErrors are collected for the assertions instead of being shown.
        new ConsoleDialogs(false) {
            @Override
            public void showErrors(String title, List<String> errors) {
                rejected.addAll(errors);
            }
        };
        // a MIP copy-number table without its assay table
        File table = folder.newFile("lone_CopyNumber.txt");
        // The table's only sample is L1, and no lone_Assays.txt is written beside it.
        ProcessingFixture.write(table, "ProbeSet\tL1_CopyNumber\tL1_AlleleRatio\nM1\t2\t1\n");
        load("L1", "Affymetrix MIP", Collections.singletonMap("File", table.getPath()));
        // an OSCHP file without the key values
        Hdf h = new Hdf();
        long cn = h.table(new String[] {"ProbeSetName", "Chromosome", "Position", "Log2Ratio"}, "siif", new Object[] {"P1", 1, 100, 0f});
        File oschp = folder.newFile("nokeys.oschp");
        // The root holds only ProbeSets, without the Dset_IO_HDF5_Gdh group of key values.
        h.write(oschp, h.group("ProbeSets", h.group("CopyNumber", cn)));
        load("nokeys", OschpTuScanSettings.oschpTuScanName, Collections.singletonMap("File", oschp.getPath()));

        // Both rejections are expected in load order, L1 first, and neither sample may remain in
        // the project.
        assertEquals(rejected.toString(), 2, rejected.size());
        assertTrue(rejected.get(0), rejected.get(0).startsWith("L1 was rejected because Assay file"));
        assertTrue(rejected.get(1), rejected.get(1).startsWith("nokeys was rejected because"));
        assertEquals(null, project.getSampleByName("L1"));
        assertEquals(null, project.getSampleByName("nokeys"));
    }

    @Test
    public void oncoScanArchiveOfMipTablesIsListedLoadedAndCalled() throws IOException {
        new ConsoleDialogs(false);
        OncoScanSettings type = (OncoScanSettings) registered(OncoScanSettings.NAME);
        List<FileSpec> specs = new ArrayList<FileSpec>();
        for (String name : new String[] {"bad", "onco"}) {
            String[] tables = mipTables(name.equals("bad") ? "B1" : "O1");
            File archive = folder.newFile(name + ".cbzip");
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
            // the bad archive lacks its assay table
            for (int i = name.equals("bad") ? 1 : 0; i < 2; i++) {
                zip.putNextEntry(new ZipEntry(i == 1 ? name + "_CopyNumber.txt" : name + "_Assays.txt"));
                zip.write(tables[1 - i].getBytes(StandardCharsets.US_ASCII));
            }
            zip.close();
            // Both archives are listed before loading, so a single loadSampleData call handles
            // them together.
            specs.addAll(type.readFile(archive));
        }

        controller.loadSampleData(specs, new NullTaskMonitor(), false, false);
        // B1, whose archive lacks its assay table, is not created, while O1 is.
        assertEquals(null, project.getSampleByName("B1"));
        Sample sample = project.getSampleByName("O1");
        ProcessingFixture.process(type, sample);

        // The copies were written as 2 * 2^r, so log2(copies / 2) gives back r; 597 is again 600
        // minus the three assays that fail the call-rate filter.
        assertEquals(597, sample.readDoubles("probes").allRegions().size());
        // the copy numbers are analysed as log2 ratios to two copies: 0.8 in the gain
        assertEquals(0.8, SegmentStats.medianWithin(sample.readDoubles("probes").allRegions(), GenomicRange.parse("chr1:500000-750000")), 0.05);
        ProbeProcessingTest.assertGainOnChr1LossOnChr2(sample);
    }

    @Test
    public void oncoScanCopyNumberLoadedOntoASeqVarSampleKeepsItsMutationsThroughASeqVarResetAndACancelledView() throws Exception {
        new ConsoleDialogs(false);
        // The mbzip holds the Seq Var tables and the cbzip holds the copy-number tables of the
        // same sample, V1.
        File mbzip = folder.newFile("V1.mbzip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mbzip));
        zip.putNextEntry(new ZipEntry("V1_Assays.txt"));
        zip.write("A1\tKRAS_1\t1\t600000\n".getBytes(StandardCharsets.US_ASCII));
        zip.putNextEntry(new ZipEntry("V1_Scores.txt"));
        zip.write("ProbeSet\tV1\nA1\t9.5\n".getBytes(StandardCharsets.US_ASCII));
        zip.close();
        String[] tables = mipTables("V1");
        File cbzip = folder.newFile("V1.cbzip");
        zip = new ZipOutputStream(new FileOutputStream(cbzip));
        zip.putNextEntry(new ZipEntry("V1_Assays.txt"));
        zip.write(tables[1].getBytes(StandardCharsets.US_ASCII));
        zip.putNextEntry(new ZipEntry("V1_CopyNumber.txt"));
        zip.write(tables[0].getBytes(StandardCharsets.US_ASCII));
        zip.close();
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.SEQ_VAR);
        ProviderRegistry.getProvider().getMutationSettings().save();
        try {
            controller.addSamples(Collections.singletonList(new FileSpec("V1", new HashMap<String, String>(), "NoProcessingType",
                    new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(),
                    nexus.settings.mutation.OncoScanSettings.FORMAT_NAME, mbzip.getPath())), new NullTaskMonitor(), false, false);
            // The copy-number archive goes onto the sample that the Seq Var add created, and the
            // first run processes both.
            controller.loadSampleData(((OncoScanSettings) registered(OncoScanSettings.NAME)).readFile(cbzip), new NullTaskMonitor(), false, false);
            controller.processCollection(Collections.singletonList(project.getSampleByName("V1")), new NullTaskMonitor());
            // a Seq Var reset leaves the sample unprocessed, and the next View calls it again
            new SampleService(project, controller.getTableModel()).resetSeqVariationSamples(Collections.singletonList("V1"));
            // After the Seq Var reset the sample has no mutation settings, and the next run
            // processes it again.
            assertFalse(project.getSampleByName("V1").hasMutationSettings());
            controller.processCollection(Collections.singletonList(project.getSampleByName("V1")), new NullTaskMonitor());
            // a View cancelled while the copy number is processed again keeps what the load stored
            new SampleService(project, controller.getTableModel()).resetCopyNumberSamples(Collections.singletonList("V1"));
            // The monitor calls setEnabled(true) on itself as soon as probe processing is
            // announced, which the comment above calls a cancelled View.
            controller.processCollection(Collections.singletonList(project.getSampleByName("V1")), new NullTaskMonitor() {
                @Override
                public void setText(String text) {
                    if (text.startsWith("Processing probes"))
                        setEnabled(true);
                }
            });
            // The interrupted run must leave the sample without mutation settings, and the last
            // run completes the processing.
            assertFalse(project.getSampleByName("V1").hasMutationSettings());
            controller.processCollection(Collections.singletonList(project.getSampleByName("V1")), new NullTaskMonitor());
        } finally {
            ProjectFixture.checkOut();
            ProviderRegistry.getProvider().getMutationSettings().save();
        }

        // after View the sample has its copy-number calls and still its Seq Var call
        Sample sample = project.getSampleByName("V1");
        // The final state needs both copy-number data and the chr1 600000 mutation call from
        // V1_Assays.
        assertTrue(sample.hasCopyNumberData());
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t600000\t600000\t1"),
                Files.readAllLines(sample.getTxtFile("calls-mutation").toPath()));
    }

    @Test
    public void aDatabaseSampleWithoutItsResultsIsReported() throws IOException {
        ProcessSettings type = new DatabaseProcessingSettings();
        // The file holds only its header line.
        Sample sample = load("db", type, "Chromosome\tStart\tEnd\tValue\n");
        AnalysisProcess process = type.createProcess(sample.getReference());
        process.run(sample, new NullTaskMonitor());
        // Running the process directly must collect exactly one error, and that error quotes the
        // sample name 'db'.
        assertEquals(1, process.getErrors().size());
        assertTrue(process.getErrors().get(0), process.getErrors().get(0).contains("'db'"));
    }

    private static ProcessSettings registered(String name) {
        ProcessSettings type = ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(name);
        assertTrue(name, type != null);
        return type;
    }

    /**
     * Writes text to <name>.txt in the shared folder and loads it under the type's name; using the
     * same name again fails in newFile.
     */
    private static Sample load(String name, ProcessSettings type, String text) throws IOException {
        File data = folder.newFile(name + ".txt");
        ProcessingFixture.write(data, text);
        return load(name, type.getTypeName(), Collections.singletonMap("File", data.getPath()));
    }

    /**
     * Loads one spec with no extra attributes and returns the sample of that name, which is null
     * when the controller rejected it.
     */
    private static Sample load(String name, String type, Map<String, String> files) {
        List<FileSpec> specs = new ArrayList<FileSpec>();
        specs.add(new FileSpec(name, type, new HashMap<String, String>(), files));
        controller.loadSampleData(specs, new NullTaskMonitor(), false, false);
        return project.getSampleByName(name);
    }

    /** An OSCHP-TuScan file of a female sample, with one detected Seq Var call when asked. */
    private static File tuScan(String name, boolean withCalls) throws IOException {
        return tuScan(name, withCalls, "affymetrix-chipsummary-Y-gender-call");
    }

    /**
     * Writes three copy-number probes, allele data for two of them, one key value under genderKey,
     * and a SomCall table with M1 Detected.
     */
    private static File tuScan(String name, boolean withCalls, String genderKey) throws IOException {
        Hdf h = new Hdf();
        String[] segment = {"Chromosome", "StartPosition", "StopPosition"};
        long tuscan = h.table(with(segment, "TotalCN", "MedianLog2Ratio"), "iiiff", new Object[] {1, 500000, 750000, 3f, 0.6f},
                new Object[] {2, 250000, 600000, 1f, -0.9f}, new Object[] {2, 600000, 1000000, 2f, 0f});
        long loh = h.table(with(segment, "LOH"), "iiii", new Object[] {2, 250000, 600000, 1}, new Object[] {1, 0, 500000, 0});
        long probes = h.table(new String[] {"ProbeSetName", "Chromosome", "Position", "Log2Ratio"}, "siif",
                new Object[] {"P1", 1, 600000, 0.6f}, new Object[] {"P2", 2, 300000, -0.9f}, new Object[] {"P3", 2, 800000, 0f});
        long alleles = h.table(new String[] {"ProbeSetName", "BAF", "AllelicDifference"}, "sff",
                new Object[] {"P1", 0.3f, 0.2f}, new Object[] {"P2", 0f, 1f});
        long keyvals = h.table(new String[] {"key", "val"}, "ss", new Object[] {genderKey, "female"});
        Object[] groups = {"Segments", h.group("TuscanCN", tuscan, "LOH", loh), "ProbeSets",
                h.group("CopyNumber", probes, "AllelicData", alleles), "Dset_IO_HDF5_Gdh", h.group("_&keyvals", keyvals),
                "SomaticMutation", h.group("SomCall", h.table(new String[] {"ProbeSetName", "MutCall"}, "ss", new Object[] {"M1", "Detected"}))};
        File oschp = folder.newFile(name + ".oschp");
        // With withCalls all eight entries, four name and group pairs, are kept; otherwise copyOf
        // to 6 drops the SomaticMutation pair, and the SomCall table and group are still in the
        // buffer but no link from the root reaches them.
        h.write(oschp, h.group(Arrays.copyOf(groups, withCalls ? 8 : 6)));
        return oschp;
    }

    /** A MIP copy-number table of the one sample and its assay table. */
    private static String[] mipTables(String sample) {
        // Both tables use a fixed seed, so every call returns the same values whatever the sample
        // name.
        StringBuilder copies = new StringBuilder("ProbeSet\t" + sample + "_CopyNumber\t" + sample + "_AlleleRatio\n");
        StringBuilder assays = new StringBuilder("ProbeSet\tChromosome\tChrom.Pos\tCall_Rate\tCopy_Rel_StDev\n");
        Random random = new Random(1);
        for (String chr : new String[] {"chr1", "chr2", "chrX"})
            for (int i = 0; i < 200; i++) {
                copies.append("M" + i + "\t" + 2 * Math.pow(2, ProcessingFixture.logRatio(chr, i, random)) + "\t1\n");
                // a call rate at the limit fails the filter
                assays.append("M" + i + "\t" + chr + "\t" + (i * 5000 + 40) + "\t" + (i == 3 ? 90 : 99) + "\t0.1\n");
            }
        return new String[] {copies.toString(), assays.toString()};
    }

    private static String[] with(String[] columns, String... more) {
        // The three segment columns plus TotalCN and MedianLog2Ratio, for example, give five
        // names.
        String[] all = Arrays.copyOf(columns, columns.length + more.length);
        System.arraycopy(more, 0, all, columns.length, more.length);
        return all;
    }

    /**
     * A small HDF5 file of groups and compound data sets (48-byte strings, ints and floats), laid
     * out as HdfColumnReaderTest lays its one set: children are written before their group.
     */
    private static final class Hdf {
        /**
         * A 128 KiB buffer; writing past it throws BufferOverflowException, so all objects of one
         * file must fit in it.
         */
        private final ByteBuffer f = ByteBuffer.allocate(1 << 17).order(ByteOrder.LITTLE_ENDIAN);

        Hdf() {
            // Leaves room for the 96 bytes that write puts at offset 0: 16 + 8 + 32 + 40.
            f.position(96);
        }

        long table(String[] names, String kinds, Object[]... rows) {
            // The row size adds 48 per string and 4 per int or float, so "iiiff" gives 20 bytes.
            int rowSize = 0;
            for (char kind : kinds.toCharArray())
                rowSize += kind == 's' ? 48 : 4;
            // The raw rows start here, and the last message records this address.
            long data = f.position();
            for (Object[] row : rows)
                for (int i = 0; i < row.length; i++) {
                    if (kinds.charAt(i) == 's')
                        f.put(Arrays.copyOf(((String) row[i]).getBytes(StandardCharsets.US_ASCII), 48));
                    else if (kinds.charAt(i) == 'i')
                        f.putInt((Integer) row[i]);
                    else
                        f.putFloat((Float) row[i]);
                }
            // Every object starts on a multiple of 8: 96 is one, headers are multiples of 8 long,
            // and this pads the row data, turning 60 bytes of rows into 64.
            align();
            ByteBuffer type = le().put((byte) 0x16).putShort((short) names.length).put((byte) 0).putInt(rowSize);
            // Each member's offset is the sum of the earlier columns' sizes, so "siif" gives 0,
            // 48, 52 and 56.
            for (int i = 0, offset = 0; i < names.length; offset += kinds.charAt(i) == 's' ? 48 : 4, i++) {
                byte[] n = names[i].getBytes(StandardCharsets.US_ASCII);
                // Each name is followed by zero bytes up to the next multiple of 8 past one
                // terminator byte: Chromosome has 10 bytes, padded(11) is 16, so 6 zeros follow.
                type.put(n).put(new byte[padded(n.length + 1) - n.length]).putInt(offset).put(new byte[28]);
                if (kinds.charAt(i) == 's')
                    type.put((byte) 0x13).put(new byte[3]).putInt(48);
                else if (kinds.charAt(i) == 'i')
                    type.put((byte) 0x10).put((byte) 0x08).putShort((short) 0).putInt(4).putShort((short) 0).putShort((short) 32);
                else
                    type.put((byte) 0x11).put((byte) 0x20).put((byte) 31).put((byte) 0).putInt(4).putShort((short) 0)
                            .putShort((short) 32).put((byte) 23).put((byte) 8).put((byte) 0).put((byte) 23).putInt(127);
            }
            // The header has four messages, and the last records the data address and rowSize
            // times the row count, so 3 rows of 20 bytes give 60.
            return header(1, le().put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 0).putInt(0).putLong(rows.length),
                    3, type, 5, le().put((byte) 2).put((byte) 2).put((byte) 0).put((byte) 0),
                    8, le().put((byte) 3).put((byte) 1).putLong(data).putLong((long) rowSize * rows.length));
        }

        /** A group of the given children, as name, address, name, address... */
        long group(Object... children) {
            // Children come as name and address pairs, so each pair fills two message slots after
            // the four fixed ones.
            Object[] messages = new Object[4 + children.length];
            messages[0] = 2;
            messages[1] = le().put((byte) 0).put((byte) 0).putLong(-1L).putLong(-1L);
            messages[2] = 10;
            messages[3] = le().putShort((short) 0);
            for (int i = 0; i < children.length; i += 2) {
                byte[] name = ((String) children[i]).getBytes(StandardCharsets.US_ASCII);
                messages[4 + i] = 6;
                // The address must be a boxed Long, as table, group and header return; an Integer
                // here would fail the cast.
                messages[5 + i] = le().put((byte) 1).put((byte) 0).put((byte) name.length).put(name).putLong((Long) children[i + 1]);
            }
            return header(messages);
        }

        /** A version 1 object header of the given messages, as type and body. */
        private long header(Object... typeAndBody) {
            // The header starts at the current position, which is the address the caller links to.
            long address = f.position();
            int size = 0;
            // Each message costs an 8-byte prefix plus its body padded to 8, so a 13-byte body
            // costs 8 + 16 = 24.
            for (int i = 1; i < typeAndBody.length; i += 2)
                size += 8 + padded(((ByteBuffer) typeAndBody[i]).position());
            // The 16-byte prefix records the message count, which is half the arguments, and the
            // total size just summed.
            f.put((byte) 1).put((byte) 0).putShort((short) (typeAndBody.length / 2)).putInt(1).putInt(size).putInt(0);
            for (int i = 0; i < typeAndBody.length; i += 2) {
                ByteBuffer body = (ByteBuffer) typeAndBody[i + 1];
                // Type numbers arrive boxed as Integer and are cast down to short.
                f.putShort((short) (int) (Integer) typeAndBody[i]).putShort((short) padded(body.position())).putInt(0);
                // Copies only the used part of the scratch buffer, rounded up to 8 with zero
                // bytes.
                f.put(Arrays.copyOf(body.array(), padded(body.position())));
            }
            return address;
        }

        void write(File file, long root) throws IOException {
            // end is taken before rewinding; it is stored in the start block and also cuts the
            // file to the bytes written, so write must come after every object, including the root
            // group passed in.
            int end = f.position();
            f.position(0);
            f.put(new byte[] {(byte) 0x89, 'H', 'D', 'F', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0, 0, 8, 8, 0});
            f.putShort((short) 4).putShort((short) 16).putInt(0);
            f.putLong(0).putLong(-1L).putLong(end).putLong(-1L);
            f.putLong(0).putLong(root).putInt(0).putInt(0).put(new byte[16]);
            // Copies bytes 0 to end and drops the unused rest of the buffer.
            Files.write(file.toPath(), Arrays.copyOf(f.array(), end));
        }

        private void align() {
            // Rounds the position up to the next multiple of 8.
            f.position(padded(f.position()));
        }

        private static int padded(int n) {
            // Rounds up to a multiple of 8: 0 stays 0, 1 to 8 give 8, and 9 gives 16.
            return (n + 7) / 8 * 8;
        }

        private static ByteBuffer le() {
            // A fresh 1024-byte little-endian scratch buffer whose first position() bytes are
            // used, so a message body must stay under 1024 bytes.
            return ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        }
    }
}

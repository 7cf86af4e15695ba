/*
 * Runs the whole allele-specific copy-number processing on synthetic array data, and checks the
 * fitted purity, ploidy and contamination and the resulting segments and calls. planted derives
 * each probe's tumour log ratio and B allele frequency from the copy numbers in copies, under a
 * fixed purity and ploidy, so the expected results are known beforehand. processPlantedPair writes
 * tumour and normal rows into one report and loads it into a fresh project through
 * ProjectController. It then processes the sample with the analysis name switched on the shared
 * settings for that run only. Class setup checks out license features and installs the processing
 * fixture, and teardown undoes both and clears the current project, the global state every test
 * here sets.
 */
package nexus.ascat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bratetix.FileSpec;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.nexus.ProviderRegistry;
import app.nexus.process.ProcessingFixture;
import app.ui.ConsoleDialogs;
import app.ui.NullTaskMonitor;
import bd.nexus.ProjectController;
import app.util.AppException;
import bd.nexus.settings.AscatSettings;
import bd.nexus.settings.GenericAscatSettings;
import bd.nexus.settings.illumina.IlluminaAscatSettings;
import nexus.data.Project;
import nexus.data.Sample;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An Illumina tumour with its matched normal, processed as "Illumina ASCAT": the purity and ploidy
 * fit and the allele-specific calls land in the sample.
 */
public class AscatProcessingTest {

    /**
     * One folder serves the whole class, so each test uses its own project folder and file names;
     * the two planted-pair runs are kept apart by their analysis names.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void install() throws Exception {
        // Checks out the writer, non-demo and allelic features for the whole class; the call with
        // no arguments at teardown checks out none.
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.ALLELIC);
        ProcessingFixture.install();
    }

    @AfterClass
    public static void uninstall() throws Exception {
        ProjectFixture.checkOut();
        // Clears the current project that each test set, so later test classes do not find it.
        Project.setCurrent(null, null);
        ProcessingFixture.uninstall();
    }

    /** Tumour copies of allele A and B at a probe: a 2+1 gain on chr1, a 1+0 loss on chr2. */
    private static int[] copies(String chr, int i) {
        // With the 5000 spacing used below, probes 100 to 149 of chr1 lie at 500000 to 745000.
        if (chr.equals("1") && i >= 100 && i < 150)
            return new int[] {2, 1};
        // Probes 0 to 139 of chr2 lie at 0 to 695000; chrX and all other probes keep one copy of
        // each allele.
        if (chr.equals("2") && i < 140)
            return new int[] {1, 0};
        return new int[] {1, 1};
    }

    /**
     * The tumour's log ratio and B allele frequency at a probe, and its normal's B allele frequency:
     * 70% tumour cells, log ratios on the array's 0.55 scale against a tumour ploidy of 1.85.
     */
    private static double[] planted(String chr, int i, Random random) {
        // Worked levels: the denominator is 2 * 0.3 + 0.7 * 1.85 = 1.895. A 1+1 probe with total
        // 2.0 gets 0.55 * log2(2.0 / 1.895) ≈ 0.043, the 2+1 gain with total 2.7 gets ≈ 0.281, and
        // the 1+0 loss with total 1.3 gets ≈ -0.299, all before noise of 0.05.
        double rho = 0.7, psi = 1.85, gamma = 0.55;
        int[] n = copies(chr, i);
        // About half the probes are heterozygous, and bFirst picks which planted allele counts as
        // B.
        boolean het = random.nextBoolean();
        boolean bFirst = random.nextBoolean();
        double total = 2 * (1 - rho) + rho * (n[0] + n[1]);
        double ratio = gamma * Math.log(total / (2 * (1 - rho) + rho * psi)) / Math.log(2) + random.nextGaussian() * 0.05;
        // A heterozygous probe mixes the normal cells' single B copy with the tumour's B copies.
        // At the 2+1 gain that gives (0.3 + 0.7) / 2.7 ≈ 0.37 or (0.3 + 1.4) / 2.7 ≈ 0.63, at the
        // 1+0 loss 0.3 / 1.3 ≈ 0.23 or 1.0 / 1.3 ≈ 0.77, and 0.5 where the copies are 1+1.
        // Homozygous probes sit near 0 or 1.
        double baf = het ? (1 - rho + rho * (bFirst ? n[1] : n[0])) / total + random.nextGaussian() * 0.02
                : (bFirst ? 1 : 0) + random.nextGaussian() * 0.01;
        // The normal is 0.5 with noise where the tumour probe is heterozygous, and exactly the
        // tumour's homozygous side otherwise.
        return new double[] {ratio, baf, het ? 0.5 + random.nextGaussian() * 0.03 : (bFirst ? 1 : 0)};
    }

    /**
     * Loads the planted tumour with its matched normal into a new project and processes it as
     * "Illumina ASCAT" with the given analysis.
     */
    private Sample processPlantedPair(String analysis) throws Exception {
        // Each analysis gets its own project folder under the class folder.
        Project project = new Project(new File(folder.getRoot(), analysis).getPath(), ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        ProjectController controller = new ProjectController(project);
        // The registered settings instance is shared, which is why its analysis name is restored
        // after processing.
        IlluminaAscatSettings type = (IlluminaAscatSettings) ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(IlluminaAscatSettings.ILLUMINA_ASCAT_NAME);
        // Confirms that the default analysis is AscatSettings.NAME, the value restored in the
        // finally below.
        assertEquals(AscatSettings.NAME, type.getOption("Analysis").getSettings().getName());

        // The report carries header and data sections before the column line. Tumour rows come
        // first, and the normal rows are appended after the loop.
        StringBuilder text = new StringBuilder("[Header]\n[Data]\nSNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq\n");
        StringBuilder normal = new StringBuilder();
        // A fixed seed makes the data the same on every run. Every probe draws from this one
        // generator in loop order, so changing the loop changes all later values.
        Random random = new Random(3);
        // Three chromosomes of 200 probes give the 600 probes counted in the first test.
        for (String chr : new String[] {"1", "2", "X"})
            for (int i = 0; i < 200; i++) {
                double[] planted = planted(chr, i, random);
                String probe = "rs" + chr + "_" + i + "\t";
                // Probe i sits at i * 5000, so probe 100 is at 500000 and probe 139 at 695000.
                String place = "\t" + chr + "\t" + (i * 5000) + "\t";
                text.append(probe + "T" + place + planted[0] + "\t" + planted[1] + "\n");
                // The normal's log ratio is noise around 0, and its B allele frequency is
                // planted[2].
                normal.append(probe + "N" + place + random.nextGaussian() * 0.05 + "\t" + planted[2] + "\n");
            }
        File report = folder.newFile(analysis + ".txt");
        ProcessingFixture.write(report, text.append(normal).toString());
        Map<String, String> files = new HashMap<String, String>();
        // One file holds both samples, and the two sample ids select the tumour rows "T" and the
        // matched normal rows "N".
        files.put("File", report.getPath());
        files.put("File Sample ID", "T");
        files.put("Matched File Sample ID", "N");
        List<FileSpec> specs = new ArrayList<FileSpec>();
        specs.add(new FileSpec("tumour", IlluminaAscatSettings.ILLUMINA_ASCAT_NAME, new HashMap<String, String>(), files));
        controller.loadSampleData(specs, new NullTaskMonitor(), false, false);
        Sample sample = project.getSampleByName("tumour");

        new ConsoleDialogs(false);
        // Switched only for this run and put back in the finally, so a failed processing does not
        // leave the next test on another analysis.
        type.setAnalysisName(analysis);
        try {
            // processCollection reports success as true.
            assertTrue(controller.processCollection(Collections.singletonList(sample), new NullTaskMonitor()));
        } finally {
            type.setAnalysisName(AscatSettings.NAME);
        }
        return sample;
    }

    @Test
    public void purityPloidyAndAllelicCallsOfAPlantedTumour() throws Exception {
        Sample sample = processPlantedPair(AscatSettings.NAME);

        // every probe, the last of each chromosome too, is kept
        assertEquals(600, sample.readDoubles("probes").allRegions().size());
        // the fit finds the planted purity and ploidy
        assertEquals(0.7, rowValue(new File(sample.getDirectory(), "ascat_summary.txt"), "rho"), 0.02);
        assertEquals(1.85, sample.getQcMetrics().getPloidy(), 0.05);
        // A purity of 0.7 leaves 30% normal cells, the expected contamination.
        assertEquals(30, sample.getQcMetrics().getContaminationPercent(), 2);

        // one segment a chromosome but for the planted changes: the gain is called 2+1, and chr2
        // keeps one allele from its start to the last lost probe
        assertEquals(6, sample.readDoubles("segments").allRegions().size());
        List<String> calls = Files.readAllLines(sample.getTxtFile("calls").toPath());
        List<String> zygosity = Files.readAllLines(sample.getTxtFile("zygosity").toPath());
        // A header line plus one call for each planted change.
        assertEquals(calls.toString(), 3, calls.size());
        // The gain ends at 745000, the position of probe 149, and starts at 495000, one spacing
        // before probe 100 at 500000.
        assertEquals(calls.subList(1, 3), Arrays.asList("chr1\t495000\t745000\t1", "chr2\t0\t695000\t-1"));
        // The zygosity values 3 and 1 equal the planted totals 2+1 and 1+0.
        assertEquals(zygosity.subList(1, 3), Arrays.asList("chr1\t495000\t745000\t3", "chr2\t0\t695000\t1"));
    }

    /**
     * Returns the number after the tab on the first line that starts with the name and a tab; a
     * missing name fails with that name as the message.
     */
    private static double rowValue(File file, String name) throws Exception {
        for (String row : Files.readAllLines(file.toPath()))
            if (row.startsWith(name + "\t"))
                return Double.parseDouble(row.substring(name.length() + 1));
        throw new AssertionError(name);
    }

    /**
     * ASCAT 1.0 segments the heterozygous SNPs of the matched pair itself and fits the same
     * purity and ploidy.
     */
    @Test
    public void firstVersionFitsThePlantedTumourToo() throws Exception {
        Sample sample = processPlantedPair("ASCAT 1.0");
        // This analysis is held to a looser ploidy tolerance of 0.1.
        assertEquals(1.85, sample.getQcMetrics().getPloidy(), 0.1);
        assertEquals(30, sample.getQcMetrics().getContaminationPercent(), 2);
        assertEquals(6, sample.readDoubles("segments").allRegions().size());
        List<String> calls = Files.readAllLines(sample.getTxtFile("calls").toPath());
        List<String> zygosity = Files.readAllLines(sample.getTxtFile("zygosity").toPath());
        // Its boundaries differ from the default analysis: the gain starts at probe 100, at
        // 500000. The ends 752500 and 697500 each fall halfway between two neighbouring probes.
        assertEquals(calls.subList(1, calls.size()), Arrays.asList("chr1\t500000\t752500\t1", "chr2\t0\t697500\t-1"));
        assertEquals(zygosity.subList(1, zygosity.size()), Arrays.asList("chr1\t500000\t752500\t3", "chr2\t0\t697500\t1"));
    }

    /**
     * A generic text sample with no matched normal: ASCAT 2.1 then needs the array platform, and
     * ASCAT 1.0 refuses the sample outright.
     */
    @Test
    public void unmatchedSampleNeedsAPlatformOrIsRefused() throws Exception {
        // A project of its own, apart from the planted pairs.
        Project project = new Project(new File(folder.getRoot(), "generic").getPath(), ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        // Fifty flat probes on chr1, with log ratio 0 and B allele frequency 0.5, under the
        // generic column names.
        StringBuilder text = new StringBuilder("Name\tChr\tPosition\tLogR Value\tBAF Value\n");
        for (int i = 0; i < 50; i++)
            text.append("p" + i + "\tchr1\t" + (i * 5000) + "\t0.0\t0.5\n");
        File data = folder.newFile("generic.txt");
        ProcessingFixture.write(data, text.toString());
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", data.getPath());
        // Imported straight into the project, with no "Platform" entry and no matched normal.
        project.importSample(new FileSpec("generic", GenericAscatSettings.GENERIC_NAME, new HashMap<String, String>(), files));
        Sample sample = project.getSampleByName("generic");
        GenericAscatSettings type = (GenericAscatSettings) ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(GenericAscatSettings.GENERIC_NAME);

        // The default analysis refuses first, for the missing platform.
        assertRefused(type, sample, "array platform for sample has not been specified");
        // Switched on the shared settings and restored in the finally, as in processPlantedPair.
        type.setAnalysisName("ASCAT 1.0");
        try {
            assertRefused(type, sample, "doesn't have required Matched File");
        } finally {
            type.setAnalysisName(AscatSettings.NAME);
        }
        // Refused processing leaves no calls data behind.
        assertTrue(!sample.hasData("calls"));
    }

    /**
     * The planted tumour as a generic text sample with no matched normal, on the platform the
     * loader chose from the working folder's platform parameters.
     */
    @Test
    public void unmatchedSampleIsFitOnItsPlatform() throws Exception {
        Project project = new Project(new File(folder.getRoot(), "platform").getPath(), ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        // The same planted model on chr1 and chr2 only, written with the generic column names and
        // with no normal rows.
        StringBuilder text = new StringBuilder("Name\tChr\tPosition\tLogR Value\tBAF Value\n");
        Random random = new Random(3);
        for (String chr : new String[] {"1", "2"})
            for (int i = 0; i < 200; i++) {
                double[] planted = planted(chr, i, random);
                text.append("p" + i + "\tchr" + chr + "\t" + (i * 5000) + "\t" + planted[0] + "\t" + planted[1] + "\n");
            }
        File data = folder.newFile("platform.txt");
        ProcessingFixture.write(data, text.toString());
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", data.getPath());
        // The first platform listed for the generic type is named in the sample's files map.
        files.put("Platform", AscatPlatforms.getPlatforms(GenericAscatSettings.GENERIC_NAME)[0]);
        project.importSample(new FileSpec("unmatched", GenericAscatSettings.GENERIC_NAME, new HashMap<String, String>(), files));
        Sample sample = project.getSampleByName("unmatched");

        ProcessingFixture.process(ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(GenericAscatSettings.GENERIC_NAME), sample);

        List<String> calls = Files.readAllLines(sample.getTxtFile("calls").toPath());
        // A header plus one call each for the chr1 gain and the chr2 loss, the latter starting at
        // position 0.
        assertEquals(calls.toString(), 3, calls.size());
        assertTrue(calls.get(1), calls.get(1).startsWith("chr1\t"));
        assertTrue(calls.get(2), calls.get(2).startsWith("chr2\t0\t"));
    }

    /**
     * Expects processing to throw an AppException whose message contains the reason. If processing
     * succeeds, fail throws an AssertionError, which this catch does not take.
     */
    private static void assertRefused(GenericAscatSettings type, Sample sample, String reason) {
        try {
            ProcessingFixture.process(type, sample);
            fail("processed");
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

}

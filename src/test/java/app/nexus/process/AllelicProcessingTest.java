/*
 * Runs generated Illumina-style SNP reports through the full load and process pipeline with the
 * allelic license features checked out, then reads the calls, zygosity and batch export files.
 * Each test builds its own project under the shared temporary folder, makes it current, loads a
 * report through ProjectController and processes it. The checkout and fixture installation in
 * checkOutAllelic must come before any settings lookup. dropCheckout undoes both and clears the
 * current project. The Illumina settings come from a shared registry, so a test that changes the
 * analysis choice sets it back at its end.
 */
package app.nexus.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.framework.license.LicenseManager2;
import app.nexus.BatchRunner;
import app.nexus.ProjectFixture;
import app.nexus.ProviderRegistry;
import app.ui.ConsoleDialogs;
import app.ui.NullTaskMonitor;
import bd.nexus.ProjectController;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.ProcessSettings;
import nexus.data.Project;
import nexus.data.Sample;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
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
 * With the allelic feature checked out, SNP data is segmented on its log ratios and B allele
 * frequencies together (SNP-FASST2) and its allelic events are written beside the calls.
 */
public class AllelicProcessingTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void checkOutAllelic() throws Exception {
        // the analysis choices are built by the settings provider, after the checkout
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.ALLELIC);
        ProcessingFixture.install();
    }

    @AfterClass
    public static void dropCheckout() throws Exception {
        // checkOut is called here with no features, unlike the three given at setup, before the
        // fixture is removed.
        ProjectFixture.checkOut();
        Project.setCurrent(null, null);
        ProcessingFixture.uninstall();
    }

    @Test
    public void copyNeutralLohFromTheChromosomeStartIsWrittenAsZygosity() throws Exception {
        Project project = new Project(new File(folder.getRoot(), "project").getPath(), ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        ProjectController controller = new ProjectController(project);
        ProcessSettings type = ProviderRegistry.getProvider().getSettingsRegistry().getOrNull("Illumina");
        // Confirms that SNP-FASST2 is the Illumina analysis before any data is loaded.
        assertEquals(AnalysisPipelines.SNP_FASST2_SEGMENTATION, type.getOption("Analysis").getSettings().getName());

        // a gain on chr1; chr2 keeps two copies but only one allele over its first 700 kb, where
        // a SNP stands at the segment's first base
        StringBuilder text = new StringBuilder("[Header]\n[Data]\nSNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq\n");
        Random random = new Random(5);
        for (String chr : new String[] {"1", "2", "X"})
            for (int i = 0; i < 200; i++) {
                // The gain covers i = 101 to 149 on chr1, which is 49 SNPs, the count the export
                // must show.
                double ratio = (chr.equals("1") && i > 100 && i < 150 ? 0.8 : 0) + random.nextGaussian() * 0.1;
                // On chr2, the first 140 SNPs (i = 0 to 139, at positions 0 to 695000) draw only
                // genotype 0 or 2, so none is heterozygous. Elsewhere about one SNP in three is
                // heterozygous.
                int genotype = chr.equals("2") && i < 140 ? 2 * random.nextInt(2) : random.nextInt(3);
                // Heterozygous SNPs sit near 0.5 and homozygous ones near 0; the next line mirrors
                // them to near 1 for genotype 2.
                double baf = genotype == 1 ? 0.5 + random.nextGaussian() * 0.04 : Math.abs(random.nextGaussian() * 0.02);
                // Positions step by 5000 bases, so i = 140 lies at 700000, where the LOH region
                // ends.
                text.append("rs" + i + "\tA\t" + chr + "\t" + (i * 5000) + "\t" + ratio + "\t" + (genotype == 2 ? 1 - baf : baf) + "\n");
            }
        File report = folder.newFile("report.txt");
        ProcessingFixture.write(report, text.toString());
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", report.getPath());
        // Selects the rows whose Sample ID is A, the only ID written.
        files.put("File Sample ID", "A");
        List<FileSpec> specs = new ArrayList<FileSpec>();
        specs.add(new FileSpec("snp", "Illumina", new HashMap<String, String>(), files));
        controller.loadSampleData(specs, new NullTaskMonitor(), false, false);
        Sample sample = project.getSampleByName("snp");

        new ConsoleDialogs(false);
        assertTrue(controller.processCollection(Collections.singletonList(sample), new NullTaskMonitor()));

        assertTrue(sample.hasData("snpsegments"));
        List<String> calls = Files.readAllLines(sample.getTxtFile("calls").toPath());
        // A header line plus the chr1 gain. chr2 gets no copy-number call because its log ratios
        // stay at 0.
        assertEquals(calls.toString(), 2, calls.size());
        assertTrue(calls.get(1), calls.get(1).startsWith("chr1\t"));
        List<String> zygosity = Files.readAllLines(sample.getTxtFile("zygosity").toPath());
        assertEquals(zygosity.toString(), 2, zygosity.size());
        String[] loh = zygosity.get(1).split("\t");
        assertEquals("chr2", loh[0]);
        // The LOH starts at base 0 because SNP 0 stands at position 0, and it ends near 700000,
        // within 10000.
        assertEquals(0, Double.parseDouble(loh[1]), 0);
        assertEquals(700000, Double.parseDouble(loh[2]), 10000);
        assertEquals("1", loh[3]);

        // the batch export lists the LOH beside the gain, over its 140 SNPs, none heterozygous
        File table = new File(folder.getRoot(), "calls.txt");
        // exportResults is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method export = BatchRunner.class.getDeclaredMethod("exportResults", String.class, NullTaskMonitor.class);
        export.setAccessible(true);
        export.invoke(null, table.getPath(), new NullTaskMonitor());
        List<String> rows = Files.readAllLines(table.toPath());
        // A header plus one row each for the gain and the LOH.
        assertEquals(rows.toString(), 3, rows.size());
        for (String row : rows.subList(1, 3)) {
            String[] cells = row.split("\t");
            // Rows are told apart by the event type in the third column, since their order is not
            // checked.
            boolean isLoh = cells[2].equals("LOH");
            assertEquals(row, isLoh ? "chr2" : "chr1", cells[1].substring(0, 4));
            // The eighth column holds the SNP count: 140 for the LOH and 49 for the gain.
            assertEquals(row, isLoh ? "140" : "49", cells[7]);
            // The seventh column is 0 for the LOH and about 33, within 10, for the gain, where
            // roughly a third of the SNPs draw genotype 1.
            assertEquals(row, isLoh ? 0 : 33, Double.parseDouble(cells[6]), isLoh ? 0 : 10);
        }
    }
    @Test
    public void theBatchExportListsASampleWithoutBAlleleValuesBesideOneWithThem() throws Exception {
        Project project = new Project(new File(folder.getRoot(), "mixed").getPath(), ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        ProjectController controller = new ProjectController(project);
        // a gain on chr1 in both samples; B-allele values for B only
        Random random = new Random(5);
        List<FileSpec> specs = new ArrayList<FileSpec>();
        for (String id : new String[] {"B", "R"}) {
            // Only sample B's header and rows carry the B Allele Freq column.
            StringBuilder text = new StringBuilder("[Header]\n[Data]\nSNP Name\tSample ID\tChr\tPosition\tLog R Ratio" + (id.equals("B") ? "\tB Allele Freq\n" : "\n"));
            for (String chr : new String[] {"1", "2"})
                for (int i = 0; i < 200; i++) {
                    double ratio = (chr.equals("1") && i > 100 && i < 150 ? 0.8 : 0) + random.nextGaussian() * 0.1;
                    // B's values are exactly 0, 0.5 or 1, with no noise added.
                    text.append("rs" + i + "\t" + id + "\t" + chr + "\t" + (i * 5000) + "\t" + ratio + (id.equals("B") ? "\t" + random.nextInt(3) / 2.0 + "\n" : "\n"));
                }
            File report = folder.newFile(id + ".txt");
            ProcessingFixture.write(report, text.toString());
            Map<String, String> files = new HashMap<String, String>();
            files.put("File", report.getPath());
            files.put("File Sample ID", id);
            specs.add(new FileSpec(id, "Illumina", new HashMap<String, String>(), files));
        }
        controller.loadSampleData(specs, new NullTaskMonitor(), false, false);

        new ConsoleDialogs(false);
        assertTrue(controller.processCollection(project.getSamples(), new NullTaskMonitor()));

        File table = new File(folder.getRoot(), "mixed-calls.txt");
        Method export = BatchRunner.class.getDeclaredMethod("exportResults", String.class, NullTaskMonitor.class);
        export.setAccessible(true);
        export.invoke(null, table.getPath(), new NullTaskMonitor());
        List<String> rows = Files.readAllLines(table.toPath());
        // the gain of each, R's without the SNP count B's rows have
        assertEquals(rows.toString(), 3, rows.size());
        // R's gain row comes second, after B's, and its first column is the sample name.
        assertTrue(rows.get(2), rows.get(2).startsWith("R\tchr1"));
    }

    @Test
    public void aFemaleSampleWithChrYProbesGetsNoSegmentsOnChrY() throws Exception {
        Project project = new Project(new File(folder.getRoot(), "female").getPath(), ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        ProjectController controller = new ProjectController(project);
        // two copies of chrX, and chrY probes that read only noise
        StringBuilder text = new StringBuilder("[Header]\n[Data]\nSNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq\n");
        Random random = new Random(7);
        // Four chromosomes of 200 SNPs each. chrY log ratios sit at -1.5 and its B-allele values
        // sit near 0.
        for (String chr : new String[] {"1", "2", "X", "Y"})
            for (int i = 0; i < 200; i++) {
                double ratio = (chr.equals("Y") ? -1.5 : 0) + random.nextGaussian() * 0.1;
                // About half of the SNPs off chrY are heterozygous, so chrX reads as two copies
                // carrying both alleles.
                double baf = !chr.equals("Y") && random.nextBoolean() ? 0.5 + random.nextGaussian() * 0.04 : Math.abs(random.nextGaussian() * 0.02);
                text.append("rs" + chr + i + "\tF\t" + chr + "\t" + (i * 5000) + "\t" + ratio + "\t" + baf + "\n");
            }
        File report = folder.newFile("female.txt");
        ProcessingFixture.write(report, text.toString());
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", report.getPath());
        files.put("File Sample ID", "F");
        new ConsoleDialogs(false);
        ProcessSettings type = ProviderRegistry.getProvider().getSettingsRegistry().getOrNull("Illumina");
        // Both the allelic and the log-ratio-only analyses must keep chrY out of the calls.
        for (String analysis : new String[] {AnalysisPipelines.SNP_FASST2_SEGMENTATION, AnalysisPipelines.FASST2_SEGMENTATION}) {
            // The analysis is set on the shared Illumina settings before loading, and each sample
            // is named after its analysis, so both live in one project.
            type.getOption("Analysis").setOperation(analysis);
            controller.loadSampleData(Collections.singletonList(new FileSpec(analysis, "Illumina", new HashMap<String, String>(), files)),
                    new NullTaskMonitor(), false, false);
            Sample sample = project.getSampleByName(analysis);

            assertTrue(analysis, controller.processCollection(Collections.singletonList(sample), new NullTaskMonitor()));
            for (String call : Files.readAllLines(sample.getTxtFile("calls").toPath()))
                assertFalse(call, call.startsWith("chrY"));
        }
        // Restores the default so that later tests in the class still run SNP-FASST2.
        type.getOption("Analysis").setOperation(AnalysisPipelines.SNP_FASST2_SEGMENTATION);
    }

    @Test
    public void aSampleWithNoHeterozygousSnpGetsTheCallsOfItsLogRatios() throws Exception {
        Project project = new Project(new File(folder.getRoot(), "homozygous").getPath(), ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        ProjectController controller = new ProjectController(project);
        // a gain on chr1 and a loss on chr2, and every SNP homozygous, as in a sample read from
        // the reference
        StringBuilder text = new StringBuilder("[Header]\n[Data]\nSNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq\n");
        Random random = new Random(3);
        for (String chr : new String[] {"1", "2", "X"})
            for (int i = 0; i < 200; i++) {
                // Over i = 101 to 149, chr1 gains 0.8 and chr2 loses 1; chrX stays flat.
                double event = chr.equals("1") ? 0.8 : chr.equals("2") ? -1 : 0;
                double ratio = (i > 100 && i < 150 ? event : 0) + random.nextGaussian() * 0.1;
                // B-allele values are the integers 0 or 1, so no SNP is heterozygous.
                text.append("rs" + chr + i + "\tH\t" + chr + "\t" + (i * 5000) + "\t" + ratio + "\t" + random.nextInt(2) + "\n");
            }
        File report = folder.newFile("homozygous.txt");
        ProcessingFixture.write(report, text.toString());
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", report.getPath());
        files.put("File Sample ID", "H");
        controller.loadSampleData(Collections.singletonList(new FileSpec("hom", "Illumina", new HashMap<String, String>(), files)),
                new NullTaskMonitor(), false, false);
        Sample sample = project.getSampleByName("hom");

        new ConsoleDialogs(false);
        assertTrue(controller.processCollection(Collections.singletonList(sample), new NullTaskMonitor()));

        List<String> calls = Files.readAllLines(sample.getTxtFile("calls").toPath());
        // A header plus the chr1 gain and the chr2 loss.
        assertEquals(calls.toString(), 3, calls.size());
        assertTrue(calls.get(1), calls.get(1).startsWith("chr1\t"));
        assertTrue(calls.get(2), calls.get(2).startsWith("chr2\t"));
        // and, as without B-allele values, no allelic event
        List<String> zygosity = Files.readAllLines(sample.getTxtFile("zygosity").toPath());
        // Only the header line is present.
        assertEquals(zygosity.toString(), 1, zygosity.size());
    }
}

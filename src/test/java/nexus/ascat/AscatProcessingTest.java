package nexus.ascat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.nexus.ProviderRegistry;
import app.nexus.process.ProcessingFixture;
import app.ui.ConsoleDialogs;
import app.ui.NullTaskMonitor;
import bd.nexus.ProjectController;
import bd.nexus.settings.AscatSettings;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.illumina.IlluminaAscatSettings;
import nexus.data.Project;
import nexus.data.Sample;

import java.io.File;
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
 * An Illumina tumour with its matched normal, processed as "Illumina ASCAT": the purity and ploidy
 * fit and the allele-specific calls land in the sample.
 */
public class AscatProcessingTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void install() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.ALLELIC);
        ProcessingFixture.install();
    }

    @AfterClass
    public static void uninstall() throws Exception {
        ProjectFixture.checkOut();
        Project.setCurrent(null, null);
        ProcessingFixture.uninstall();
    }

    /** Tumour copies of allele A and B at a probe: a 2+1 gain on chr1, a 1+0 loss on chr2. */
    private static int[] copies(String chr, int i) {
        if (chr.equals("1") && i >= 100 && i < 150)
            return new int[] {2, 1};
        if (chr.equals("2") && i < 140)
            return new int[] {1, 0};
        return new int[] {1, 1};
    }

    @Test
    public void purityPloidyAndAllelicCallsOfAPlantedTumour() throws Exception {
        Project project = new Project(new File(folder.getRoot(), "project").getPath(), ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        ProjectController controller = new ProjectController(project);
        ProcessSettings type = ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(IlluminaAscatSettings.ILLUMINA_ASCAT_NAME);
        assertEquals(AscatSettings.NAME, type.getOption("Analysis").getSettings().getName());

        // 70% tumour cells; log ratios on the array's 0.55 scale, against a tumour ploidy of 1.85
        double rho = 0.7, psi = 1.85, gamma = 0.55;
        StringBuilder text = new StringBuilder("[Header]\n[Data]\nSNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq\n");
        StringBuilder normal = new StringBuilder();
        Random random = new Random(3);
        for (String chr : new String[] {"1", "2", "X"})
            for (int i = 0; i < 200; i++) {
                int[] n = copies(chr, i);
                boolean het = random.nextBoolean();
                boolean bFirst = random.nextBoolean();
                double total = 2 * (1 - rho) + rho * (n[0] + n[1]);
                double ratio = gamma * Math.log(total / (2 * (1 - rho) + rho * psi)) / Math.log(2) + random.nextGaussian() * 0.05;
                double baf = het ? (1 - rho + rho * (bFirst ? n[1] : n[0])) / total + random.nextGaussian() * 0.02
                        : (bFirst ? 1 : 0) + random.nextGaussian() * 0.01;
                double normalBaf = het ? 0.5 + random.nextGaussian() * 0.03 : (bFirst ? 1 : 0);
                String probe = "rs" + chr + "_" + i + "\t";
                String place = "\t" + chr + "\t" + (i * 5000) + "\t";
                text.append(probe + "T" + place + ratio + "\t" + baf + "\n");
                normal.append(probe + "N" + place + random.nextGaussian() * 0.05 + "\t" + normalBaf + "\n");
            }
        File report = folder.newFile("pair.txt");
        ProcessingFixture.write(report, text.append(normal).toString());
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", report.getPath());
        files.put("File Sample ID", "T");
        files.put("Matched File Sample ID", "N");
        List<FileSpec> specs = new ArrayList<FileSpec>();
        specs.add(new FileSpec("tumour", IlluminaAscatSettings.ILLUMINA_ASCAT_NAME, new HashMap<String, String>(), files));
        controller.loadSampleData(specs, new NullTaskMonitor(), false, false);
        Sample sample = project.getSampleByName("tumour");

        new ConsoleDialogs(false);
        assertTrue(controller.processCollection(Collections.singletonList(sample), new NullTaskMonitor()));

        // the fit finds the planted purity and a ploidy near the planted one
        assertEquals(0.7, rowValue(new File(sample.getDirectory(), "ascat_summary.txt"), "rho"), 0.03);
        assertEquals(1.85, sample.getQcMetrics().getPloidy(), 0.15);
        assertEquals(30, sample.getQcMetrics().getContaminationPercent(), 3);

        // the gain is called 2+1 over its whole span; chr2 keeps one allele from its start
        List<String> calls = Files.readAllLines(sample.getTxtFile("calls").toPath());
        List<String> zygosity = Files.readAllLines(sample.getTxtFile("zygosity").toPath());
        assertEquals(calls.size(), zygosity.size());
        double gainStart = Double.MAX_VALUE, gainEnd = 0;
        for (int i = 1; i < calls.size(); i++) {
            String[] call = calls.get(i).split("\t");
            String[] zygote = zygosity.get(i).split("\t");
            if (call[0].equals("chr1")) {
                assertEquals("1", call[3]);
                assertEquals("3", zygote[3]);
                gainStart = Math.min(gainStart, Double.parseDouble(call[1]));
                gainEnd = Math.max(gainEnd, Double.parseDouble(call[2]));
            } else {
                assertEquals("chr2", call[0]);
                assertEquals(0, Double.parseDouble(call[1]), 0);
                assertTrue(call[2], Double.parseDouble(call[2]) <= 700000);
                assertEquals("-1", call[3]);
                assertEquals("1", zygote[3]);
            }
        }
        assertEquals(500000, gainStart, 5000);
        assertEquals(745000, gainEnd, 5000);
    }

    private static double rowValue(File file, String name) throws Exception {
        for (String row : Files.readAllLines(file.toPath()))
            if (row.startsWith(name + "\t"))
                return Double.parseDouble(row.substring(name.length() + 1));
        throw new AssertionError(name);
    }
}

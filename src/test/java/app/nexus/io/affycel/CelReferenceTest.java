/*
 * Builds a small synthetic Affymetrix reference archive once per class, then checks its contents,
 * its use in processing a sample and parts of its clustering. buildReference writes a CDF, an
 * annotation CSV and seven CEL files into a shared temporary folder. It stores the archive path in
 * a static field that the tests read, so it must run first. writeCdf and writeCel share a layout
 * of four cells per probe set, and chromosome supplies both the annotation and the simulated chrX
 * copy count. Later tests reuse the CDF, the annotations and the normal CEL files from that folder
 * to build further archives.
 */
package app.nexus.io.affycel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import affymetrix.calvin.parsers.GenericFileWriter;
import app.bratetix.FileSpec;
import app.nexus.ProjectFixture;
import app.nexus.process.ProcessingFixture;
import app.ui.NullTaskMonitor;
import bd.nexus.settings.affy.CelSettings;
import nexus.data.Sample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A reference archive for a 20 x 20 array of 60 SNP and 40 copy-number probe sets (probe set p on
 * chr1 for p < 50, chr2 for p < 75, else chrX) built from six normal CEL files, as the reference
 * creator's Run does, then a CEL file processed against it.
 */
public class CelReferenceTest {

    /**
     * SIDE squared gives 400 cells, and the highest cell used, 4 * 99 + 1 = 397, still fits. Probe
     * sets below SNPS are SNPs; the remaining 40 are copy-number sets.
     */
    private static final int SIDE = 20, SNPS = 60, SETS = 100;

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture();

    /**
     * Set by buildReference and read by the tests; it stays null until that method has run.
     */
    private static File archive;

    /**
     * Splits the 100 probe sets into 50 on chr1, 25 on chr2 and 25 on chrX. For example, set 74 is
     * on chr2 and set 75 is on chrX.
     */
    private static String chromosome(int set) {
        return set < 50 ? "1" : set < 75 ? "2" : "X";
    }

    /** Probe set p has cells 4p, 4p+1 (allele A or copy number) and, for SNPs, 4p+2, 4p+3 (allele B). */
    private static void writeCdf(File file) throws IOException {
        StringBuilder text = new StringBuilder("[CDF]\nVersion=GC3.0\n\n[Chip]\nName=Tiny-Array\nRows=" + SIDE + "\nCols=" + SIDE
                + "\nNumberOfUnits=" + SETS + "\n\n");
        for (int p = 0; p < SETS; p++) {
            String name = p < SNPS ? "SNP_A-" + p : "CN_" + p;
            // SNP units get two blocks, one per allele, and copy-number units get one, so a
            // copy-number set never uses its cells 4p+2 and 4p+3.
            int blocks = p < SNPS ? 2 : 1;
            text.append("[Unit" + p + "]\nName=NONE\nNumberBlocks=" + blocks + "\n\n");
            for (int g = 0; g < blocks; g++) {
                text.append("[Unit" + p + "_Block" + (g + 1) + "]\nName=" + name + "\nNumCells=2\n"
                        + "CellHeader=X\tY\tPROBE\tFEAT\tQUAL\tEXPOS\tPOS\tCBASE\tPBASE\tTBASE\tATOM\tINDEX\n");
                for (int c = 0; c < 2; c++) {
                    // The index maps to column cell % SIDE and row cell / SIDE. Set 3, block 2,
                    // second cell is index 15 at (15, 0), and set 60's first block starts at index
                    // 240, which is (0, 12).
                    int cell = 4 * p + 2 * g + c;
                    text.append("Cell" + (c + 1) + "=" + cell % SIDE + "\t" + cell / SIDE + "\tN\tcontrol\t" + name
                            + "\t0\t13\tA\tA\tT\t0\t" + cell + "\n");
                }
                text.append("\n");
            }
        }
        ProcessingFixture.write(file, text.toString());
    }

    private static void writeCel(File file, Random random, boolean female) throws IOException {
        StringBuilder text = new StringBuilder("[CEL]\nVersion=3\n\n[HEADER]\nCols=" + SIDE + "\nRows=" + SIDE
                + "\nDatHeader=[0..46000]  t:CLS=" + SIDE + " \u0014 Tiny-Array.1sq \u0014\n\n[INTENSITY]\nNumberCells="
                + SIDE * SIDE + "\nCellHeader=X\tY\tMEAN\tSTDV\tNPIXELS\n");
        // Every cell first gets a background of 500 to 550, which the unused cells keep.
        double[] cells = new double[SIDE * SIDE];
        for (int i = 0; i < cells.length; i++)
            cells[i] = 500 + random.nextDouble() * 50;
        for (int p = 0; p < SETS; p++) {
            // Males have one copy of chrX and every other case has two, so male normals give the
            // reference lower chrX intensities.
            double copies = chromosome(p).equals("X") && !female ? 1 : 2;
            // For a SNP, the A-allele dose is none, half or all of the copies. With two copies,
            // nextInt(3) returning 1 gives a = 1, so both alleles come out near 900. Copy-number
            // sets take the full copy count.
            double a = p < SNPS ? copies * random.nextInt(3) / 2 : copies;
            for (int c = 0; c < 2; c++) {
                cells[4 * p + c] = 300 + 600 * a + random.nextGaussian() * 20;
                if (p < SNPS)
                    cells[4 * p + 2 + c] = 300 + 600 * (copies - a) + random.nextGaussian() * 20;
            }
        }
        // Cells are written in index order so that their x and y agree with the CDF layout.
        for (int i = 0; i < cells.length; i++)
            text.append(String.format("  %d\t%d\t%.1f\t0.5\t9\n", i % SIDE, i / SIDE, cells[i]));
        ProcessingFixture.write(file, text.toString());
    }

    @BeforeClass
    public static void buildReference() throws IOException {
        File dir = folder.getRoot();
        writeCdf(new File(dir, "Tiny-Array.cdf"));
        StringBuilder annotations = new StringBuilder("#%genome-version=t1\n\"Probe Set ID\",\"Chromosome\",\"Physical Position\"\n");
        for (int p = 0; p < SETS; p++)
            annotations.append("\"" + (p < SNPS ? "SNP_A-" + p : "CN_" + p) + "\",\"" + chromosome(p) + "\",\"" + (10000 + p * 9000) + "\"\n");
        ProcessingFixture.write(new File(dir, "Tiny-Array.annot.csv"), annotations.toString());
        // A fixed seed keeps the data reproducible. The six normals draw from it first, so
        // sample.CEL depends on their being written in this order.
        Random random = new Random(7);
        // Even-numbered normals are female and odd ones male, giving three of each.
        for (int s = 0; s < 6; s++)
            writeCel(new File(dir, "normals/n" + s + ".CEL"), random, s % 2 == 0);
        writeCel(new File(dir, "sample.CEL"), random, true);

        // The archive is written into the folder root, where the first test expects to find it as
        // Tiny-Array.cnf.
        archive = CelCdfPackager.buildCdfArchive(new File(dir, "Tiny-Array.cdf"), Arrays.asList(new File(dir, "Tiny-Array.annot.csv")),
                Arrays.asList(new File(dir, "normals")), dir.getPath(), "Tiny-Array", new NullTaskMonitor());
    }

    @Test
    public void referenceArchiveHoldsTheArraysDefinitionsAndNormalProfile() throws IOException {
        assertEquals(new File(folder.getRoot(), "Tiny-Array.cnf"), archive);
        ZipFile zip = new ZipFile(archive);
        try {
            for (String entry : new String[] {"probeset_definitions.dat", "flagged_chromosome_regions.dat", "profile.dat",
                    "probe_effects.dat", "probeset_intensities.dat", "b_allele_freq_clusters.dat"})
                assertTrue(entry, zip.getEntry(entry) != null);
            // one intensity per probe set
            assertEquals(4 * SETS, zip.getEntry("probeset_intensities.dat").getSize() - 4);
        } finally {
            zip.close();
        }
    }

    @Test
    public void celFileIsProcessedAgainstTheBuildsReference() throws IOException {
        // The archive is copied into the build's Affy CEL directory, where processing looks for
        // the reference for this array name.
        File references = fixture.build.getAffyCelDir();
        references.mkdirs();
        Files.copy(archive.toPath(), new File(references, "Tiny-Array.cnf").toPath());
        CelSettings type = new CelSettings();
        Sample sample = new Sample(folder.newFolder("samples"), new FileSpec("tumour", type.getTypeName(),
                new HashMap<String, String>(), Collections.singletonMap("File", new File(folder.getRoot(), "sample.CEL").getPath())), fixture.build);

        ProcessingFixture.process(type, sample);

        // Each of the 100 probe sets yields one probe value.
        assertEquals(SETS, sample.readDoubles("probes").allRegions().size());
        // one segment for each chromosome of the unchanged sample
        assertEquals(3, sample.readDoubles("segments").allRegions().size());
        assertTrue(sample.getTxtFile("calls").exists());
    }

    @Test
    public void genotypeEdgesLieWhereTheDensitiesOfNeighbouringClustersMeet() {
        // clusters at -1, 0 and 1 with variances 0.01, 1 and 0.01
        double[] variances = {0.01, 1, 0.01};
        // SegmentFitter is built with null and an empty array only to reach quadraticRoots; first
        // is the edge between the clusters at -1 and 0.
        double edge = new SegmentFitter(null, new float[0]).quadraticRoots(new double[] {-1, 0, 1}, variances).first;
        // Both densities are evaluated at the edge. With edge -0.772, (edge + 1)^2 / 0.02 is about
        // 2.6, and each density comes to about 0.296, so they match.
        double narrow = Math.exp(-(edge + 1) * (edge + 1) / (2 * variances[0])) / Math.sqrt(2 * Math.PI * variances[0]);
        double wide = Math.exp(-edge * edge / 2) / Math.sqrt(2 * Math.PI);
        assertEquals(-0.772, edge, 0.001);
        assertEquals(narrow, wide, 1e-9);
    }

    @Test
    public void callsOfChpFilesWithoutACelFileAreLeftOut() throws IOException {
        // Two separate folders keep the two archive builds apart; each gets the same six CEL
        // copies and CHP files.
        File paired = folder.newFolder("paired"), extra = folder.newFolder("extra");
        for (int s = 0; s < 6; s++) {
            for (File dir : new File[] {paired, extra}) {
                Files.copy(new File(folder.getRoot(), "normals/n" + s + ".CEL").toPath(), new File(dir, "n" + s + ".CEL").toPath());
                writeChp(new File(dir, "n" + s + ".chp"), s);
            }
        }
        // Only the extra folder holds a CHP file with no matching CEL file, and the built clusters
        // must not change because of it.
        writeChp(new File(extra, "a.chp"), 6);
        assertArrayEquals(bAlleleClusters(paired), bAlleleClusters(extra));
    }

    private static void writeChp(File file, int sample) throws IOException {
        Object[][] rows = new Object[SNPS][];
        for (int p = 0; p < SNPS; p++)
            rows[p] = new Object[] {"SNP_A-" + p, 6 + (p + sample) % 3, 0.01f, 100f, 50f};
        new GenericFileWriter("affymetrix-multi-data-type-analysis").param("affymetrix-array-type", "Tiny-Array")
                .set("MultiData", "Genotype", new String[] {"ProbeSetName", "Call", "Confidence", "Signal A", "Signal B"},
                        new byte[] {7, 1, 6, 6, 6}, new int[] {20, 1, 4, 4, 4}, rows)
                .write(file);
    }

    private static byte[] bAlleleClusters(File inputs) throws IOException {
        // The archive is written into the inputs folder so that builds from different folders do
        // not overwrite each other.
        File built = CelCdfPackager.buildCdfArchive(new File(folder.getRoot(), "Tiny-Array.cdf"),
                Arrays.asList(new File(folder.getRoot(), "Tiny-Array.annot.csv")), Arrays.asList(inputs), inputs.getPath(),
                "Tiny-Array", new NullTaskMonitor());
        ZipFile zip = new ZipFile(built);
        try {
            // Returns the raw bytes so that two builds can be compared exactly.
            return zip.getInputStream(zip.getEntry("b_allele_freq_clusters.dat")).readAllBytes();
        } finally {
            zip.close();
        }
    }
}

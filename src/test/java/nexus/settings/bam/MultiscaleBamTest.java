/*
 * Checks the multiscale-reference job on a BAM, on a file of raw depths and on samples it must
 * refuse. reference writes a binary file of reference bin groups, and depth writes depths per 1
 * kb, both after a text header ended by a zero byte. load builds a sample of the job's type, sets
 * the read-depth value, and runs the probe loader. assertDoubled expects chr1 400-600 kb to stand
 * one log2 unit above all the other bins. Refusals are checked by the text of the AppException.
 */
package nexus.settings.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.nexus.ProjectFixture;
import app.nexus.process.ValuePair;
import app.ui.NullTaskMonitor;
import app.ui.table.PropertyModel;
import app.util.AppException;
import htsjdk.samtools.SAMFileHeader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import nexus.data.Sample;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the multiscale-reference job on the BAM of SelfReferenceBamTest and on the same depth as a
 * depth file, against a reference of chr1 and chr2 in bins of 30, 50, 70 and 50 kb.
 */
public class MultiscaleBamTest {

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The four widths add to 200 kb, and the 20 bins per chromosome cycle through them five times,
     * so they tile 1-1,000,000 exactly.
     */
    private static final int[] WIDTHS = {30000, 50000, 70000, 50000};

    /** Header lines ended by a null, for the reference and depth files. */
    private static void header(DataOutputStream out, String magic, String species) throws Exception {
        // Each header key sits on its own line; the trailing zero byte marks where the binary part
        // begins.
        out.write((magic + "\ngenomeSpecies=" + species + "\ngenomeBuild=" + ProjectFixture.ASSEMBLY
                + "\nminimumBinWidth=1000\n").getBytes("UTF-8"));
        out.write(0);
    }

    /**
     * A reference whose median count per bin is what a depth of 0.4 gives once scaled by the
     * sample's 880,000 binned bases over the 4 Mb genome.
     */
    private File reference(String species, int... widths) throws Exception {
        // The name joins species and width count, so the two references one test makes
        // ("OtherOrganism4.msr" and the organism's "1.msr") do not collide, as newFile refuses
        // existing names.
        File file = folder.newFile(species + widths.length + ".msr");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        header(out, "#MsBam-RefBinGroups-0.2", species);
        out.writeInt(0);
        out.writeInt(2);
        out.writeInt(0);
        // For each of chromosomes 0 and 1: the index, 20 bins, then per bin a count proportional
        // to its width, an int 1, and its start and inclusive end.
        for (int chr = 0; chr < 2; chr++) {
            out.writeInt(chr);
            out.writeInt(20);
            // i++ sits inside the width lookup, so the next start is this start plus this bin's
            // width: 1, 30001, 80001, 150001, 200001, and so on.
            for (int i = 0, start = 1; i < 20; start += widths[i++ % widths.length]) {
                out.writeDouble(0.4 * widths[i % widths.length] / 220);
                out.writeInt(1);
                out.writeInt(start);
                // The end is inclusive: 1 + 30000 - 1 = 30000 for the first bin.
                out.writeInt(start + widths[i % widths.length] - 1);
            }
        }
        out.close();
        return file;
    }

    /** The bases the BAM's reads cover in each 1 kb of chr1 and chr2. */
    private File depth() throws Exception {
        // Gives the BAM's coverage without reads: 100-base reads every 250 bases give 400 bases
        // per kb, and every 125 bases give 800.
        File file = folder.newFile("sample.msd");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        header(out, "#MdBam-RawDepth-0.1", ProjectFixture.ORGANISM);
        out.writeLong(0);
        for (int chr = 0; chr < 2; chr++) {
            out.writeInt(chr);
            out.writeInt(2000);
            for (int start = 1; start < 1000000; start += 1000) {
                out.writeInt(start);
                // Starts 400001 to 599001 are the dense stretch on chr1.
                out.writeInt(chr == 0 && start > 400000 && start <= 600000 ? 800 : 400);
            }
        }
        out.close();
        return file;
    }

    /**
     * With a null reference the "Multiscale Reference" key is left out, so the refusal for a
     * missing reference can be tested.
     */
    private ValuePair load(File reference, File sample) throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        if (reference != null)
            files.put("Multiscale Reference", reference.getPath());
        files.put("File", sample.getPath());
        Sample s = SelfReferenceBamTest.sample(folder, BamMultiscaleReference.NAME, files);
        // The settings are made writable and the read-depth value set to 1 before the loader is
        // built, since each SNP of the SNP file lies under a single read.
        BamMultiscaleReference type = new BamMultiscaleReference();
        ((PropertyModel) type.setReadOnly(false)).setValue(BafSettings.rejectReadDepthKey, 1);
        return type.createProbeLoader(s.getReference()).load(s, new NullTaskMonitor()).get(0);
    }

    /** The doubled bins (chr1 400-600 kb) stand one above the others, which are level. */
    private static void assertDoubled(ValuePair result) {
        // 20 bins on each of two chromosomes.
        assertEquals(40, result.first.size());
        double level = result.first.get(0).getValue();
        for (int i = 0; i < 40; i++) {
            // Tracing WIDTHS, bins 8 to 11 run 400001-430000, 430001-480000, 480001-550000 and
            // 550001-600000. The level is taken from bin 0 and not assumed to be zero.
            double expected = i >= 8 && i < 12 ? level + 1 : level;
            assertEquals(result.first.get(i).toString(), expected, result.first.get(i).getValue(), 1e-6);
        }
        assertEquals(400001, result.first.get(8).getStart(), 0);
        assertEquals(600000, result.first.get(11).getEnd(), 0);
    }

    @Test
    public void bamIsRatioedAgainstTheReferenceBins() throws Exception {
        // The SNP file gives two positions on each of chr1 and chr2, hence the 4 values in
        // result.second.
        SelfReferenceBamTest.snps();
        ValuePair result = load(reference(ProjectFixture.ORGANISM, WIDTHS), SelfReferenceBamTest.bam(folder.newFile("tumour.bam")));
        assertDoubled(result);
        assertEquals(4, result.second.size());
    }

    @Test
    public void unsortedBamIsRatioedAlike() throws Exception {
        SelfReferenceBamTest.snps();
        ValuePair result = load(reference(ProjectFixture.ORGANISM, WIDTHS),
                SelfReferenceBamTest.bam(folder.newFile("tumour.bam"), SAMFileHeader.SortOrder.unsorted));
        assertDoubled(result);
        assertEquals(4, result.second.size());
    }

    @Test
    public void depthFileIsRatioedAgainstTheReferenceBins() throws Exception {
        ValuePair result = load(reference(ProjectFixture.ORGANISM, WIDTHS), depth());
        assertDoubled(result);
        // A depth file carries no bases, so it gives no B allele values.
        assertEquals(0, result.second.size());
    }

    /**
     * load must throw an AppException whose message contains the given text; returning normally
     * fails the test.
     */
    private void assertRefused(File reference, File sample, String message) throws Exception {
        try {
            load(reference, sample);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void bamWhoseReadsGoBackOnAChromosomeIsRefused() throws Exception {
        SelfReferenceBamTest.snps();
        // SAM text, which the reader takes as well, labelled as sorted by coordinate, whose second
        // read of chr1 starts before the first; at MAPQ 0 the reads count for copy number only
        String read = "\t0\tchr1\t%d\t0\t10M\t*\t0\t0\tAAAAAAAAAA\tIIIIIIIIII\n";
        File bam = folder.newFile("unsorted.bam");
        Files.write(bam.toPath(), ("@HD\tVN:1.6\tSO:coordinate\n@SQ\tSN:chr1\tLN:1000000\n"
                + String.format("a" + read, 500001) + String.format("b" + read, 1001)).getBytes("UTF-8"));
        assertRefused(reference(ProjectFixture.ORGANISM, WIDTHS), bam, "not properly sorted on 'chr1'");
    }

    @Test
    public void unfitSamplesAndReferencesAreRefused() throws Exception {
        SelfReferenceBamTest.snps();
        File bam = SelfReferenceBamTest.bam(folder.newFile("tumour.bam"));
        // Tagged with another species, which the BAM and the depth file are each refused against
        // with their own message.
        File other = reference("OtherOrganism", WIDTHS);
        assertRefused(other, bam, "genome species mismatch");
        File depth = depth();
        assertRefused(other, depth, "doesn't match reference file species");
        assertRefused(null, bam, "Multiscale Reference");
        assertRefused(reference(ProjectFixture.ORGANISM, WIDTHS), folder.newFile("sample.txt"),
                "Unrecognized sample file extension");
        // bins all of one width leave the span correction nothing to fit
        assertRefused(reference(ProjectFixture.ORGANISM, 50000), depth, "could not be solved uniquely");
    }
}

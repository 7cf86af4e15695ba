/*
 * Runs the self-reference BAM jobs on a synthetic BAM. bam writes the reads, mask lays the build's
 * reference sequence and masking file, and snps writes the build's SNP positions. The tests
 * compare the binned log2 ratios, the B allele values and the sample's read counts with numbers
 * traced from those reads. The PG-Seq tests add mitochondrial reads, and their density decides
 * whether a sample is accepted. Files written into the build are shared through the class-wide
 * fixture.
 */
package nexus.settings.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bratetix.FileSpec;
import app.nexus.ProjectFixture;
import app.nexus.process.ProcessingFixture;
import app.nexus.process.ValuePair;
import app.ui.NullTaskMonitor;
import app.ui.table.PropertyModel;
import app.util.AppException;
import bd.nexus.settings.SettingsBase;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import nexus.data.BuildSource;
import nexus.data.Sample;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the self-reference BAM job on a small BAM of chr1 and chr2 whose reads are twice as dense
 * on chr1 400-600 kb, with the build's reference sequence, a genome masking file and a SNP file.
 */
public class SelfReferenceBamTest {

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Length of chr1, chr2, chrX and chrY in the header; chrM gets 16569.
     */
    static final int LENGTH = 1000000;

    /**
     * One 100-base read every 250 bases on chr1 and chr2 (every 125 on chr1 400-600 kb), and one
     * more chr2 read marked as a duplicate; then, when mitochondrial read starts are given, those
     * reads on chrM.
     */
    public static File bam(File file, int... mitochondrial) {
        return bam(file, SAMFileHeader.SortOrder.coordinate, mitochondrial);
    }

    public static File bam(File file, SAMFileHeader.SortOrder order, int... mitochondrial) {
        SAMFileHeader header = new SAMFileHeader();
        for (String chr : new String[] {"chr1", "chr2", "chrX", "chrY"})
            header.addSequence(new SAMSequenceRecord(chr, LENGTH));
        header.addSequence(new SAMSequenceRecord("chrM", 16569));
        header.setSortOrder(order);
        // With presorted false, htsjdk orders the records to match the header's sort order, so a
        // coordinate-sorted and an unsorted BAM hold the same reads.
        SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, false, file);
        // chr1 gets 1601 starts up to 400001, 1600 from 400126 to 600001 in steps of 125, and 1599
        // more up to 999751: 4800 reads.
        for (int start = 1; start < LENGTH - 100; start += start > 400000 && start <= 600000 ? 125 : 250)
            writer.addAlignment(read(header, 0, start));
        // chr2 gets 4000 reads; with the duplicate that makes 8801 in all.
        for (int start = 1; start < LENGTH - 100; start += 250) {
            writer.addAlignment(read(header, 1, start));
            // 500001 lies on the 250-base grid (1 + 250 x 2000), so exactly one duplicate is
            // written, one base later.
            if (start == 500001) {
                SAMRecord duplicate = read(header, 1, start + 1);
                duplicate.setDuplicateReadFlag(true);
                writer.addAlignment(duplicate);
            }
        }
        // Reference index 4 is chrM, the fifth sequence added.
        for (int start : mitochondrial)
            writer.addAlignment(read(header, 4, start));
        writer.close();
        return file;
    }

    private static SAMRecord read(SAMFileHeader header, int chr, int start) {
        SAMRecord read = new SAMRecord(header);
        read.setReadName("r" + chr + "_" + start);
        read.setReferenceIndex(chr);
        read.setAlignmentStart(start);
        read.setCigarString("100M");
        read.setMappingQuality(60);
        // A fresh char[100] holds 100 NUL characters, which replace turns into 100 bases.
        read.setReadString(new String(new char[100]).replace('\0', 'A'));
        read.setBaseQualityString(new String(new char[100]).replace('\0', 'I'));
        return read;
    }

    /**
     * Lays the reference sequence of chr1 and chr2 into the build, and a masking file that keeps
     * both chromosomes whole.
     */
    static File mask() throws Exception {
        File organism = fixture.build.getOrganismDir();
        // A fixed seed makes the reference sequence the same in every run; each base is one byte
        // in the file.
        Random random = new Random(1);
        byte[] acgt = "ACGT".getBytes();
        for (String chr : new String[] {"chr1", "chr2"}) {
            byte[] sequence = new byte[LENGTH];
            for (int i = 0; i < LENGTH; i++)
                sequence[i] = acgt[random.nextInt(4)];
            File file = new File(organism, "reference_sequence/" + chr);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(sequence);
            out.close();
        }
        File mask = new File(organism, "GenomeMasking/mask.bed");
        // Intervals 0-1000000 cover both chromosomes whole, so no bin is masked out.
        ProcessingFixture.write(mask, "chr1\t0\t1000000\nchr2\t0\t1000000\n");
        return mask;
    }

    /** The SNP file the settings find in the build: 300,050 and 700,050 on chr1 and chr2. */
    static void snps() throws Exception {
        File snps = new File(BuildSource.getCurrentInstance().getOrganismDir(), "customtracks-bin/dbSNPs.bed.bin");
        snps.getParentFile().mkdirs();
        // For chromosome indexes 0 to 3, a count followed by the positions: 2 each for chr1 and
        // chr2, 0 for chrX and chrY.
        ObjectOutputStream positions = new ObjectOutputStream(new FileOutputStream(snps));
        for (int chr = 0; chr < 4; chr++) {
            positions.writeInt(chr < 2 ? 2 : 0);
            if (chr < 2) {
                // A single read, 300001-300100, covers 300050, since its neighbours end at 299850
                // and start at 300251.
                positions.writeInt(300050);
                positions.writeInt(700050);
            }
        }
        positions.close();
    }

    static Sample sample(TemporaryFolder folder, String type, Map<String, String> files) throws Exception {
        // Each sample gets a new folder under the temporary folder and the build that is current.
        return new Sample(folder.newFolder(), new FileSpec("sample", type, new HashMap<String, String>(), files),
                BuildSource.getCurrentInstance());
    }

    private Sample sample(String type, File bam) throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", bam.getPath());
        return sample(folder, type, files);
    }

    @Test
    public void doubledRegionGainsOneInLog2Ratio() throws Exception {
        selfReference(SAMFileHeader.SortOrder.coordinate);
    }

    @Test
    public void unsortedBamIsBinnedAlike() throws Exception {
        selfReference(SAMFileHeader.SortOrder.unsorted);
    }

    private void selfReference(SAMFileHeader.SortOrder order) throws Exception {
        File mask = mask();
        snps();
        // The settings are made writable, and the read-depth value is set to 1 so that single-read
        // SNPs give values.
        SelfReferenceSettings type = new SelfReferenceSettings();
        ((PropertyModel) type.setReadOnly(false)).setValue(BafSettings.rejectReadDepthKey, 1);
        Sample sample = sample(type.getTypeName(), bam(folder.newFile("tumour.bam"), order));

        ValuePair result = type.newProbeLoader(mask.toPath(), 10000).load(sample, new NullTaskMonitor()).get(0);

        // 10 kb bins over chr1 and chr2, log2 1 where the depth doubles and 0 elsewhere
        assertEquals(200, result.first.size());
        for (int i = 0; i < 200; i++) {
            double expected = i >= 40 && i < 60 ? 1 : 0;
            assertEquals(result.first.get(i).toString(), expected, result.first.get(i).getValue(), 1e-9);
        }
        assertEquals(410001, result.first.get(41).getStart(), 0);
        // each SNP is covered by a single read of reference bases
        assertEquals(4, result.second.size());
        assertEquals(300050, result.second.get(0).getStart(), 0);
        // The reads are all A bases, and every SNP is expected at a B allele value of 0.
        assertEquals(0, result.second.get(0).getValue(), 0);
        // the duplicate on chr2 at 500 kb is read and mapped, but left out of its bin (0 above)
        assertEquals(8801, (long) sample.getQcMetrics().getReadStats().getTotal());
        assertEquals(8801, (long) sample.getQcMetrics().getReadStats().getFirstCount());
        // the reads counted for B allele frequencies
        assertEquals(4, (long) sample.getQcMetrics().getReadStats().getSecondCount());
    }

    /** Mitochondrial read starts every 50 bases, and every 5 in the PG-Seq windows when enriched. */
    private static int[] mitochondrial(boolean enriched) {
        // 328 starts every 50 bases (1 to 16351); enriched adds 60 starts per window, from 200
        // before it to 100 after, 568 in all; the set returns them in ascending order.
        TreeSet<Integer> starts = new TreeSet<Integer>();
        for (int start = 1; start < 16400; start += 50)
            starts.add(start);
        for (int window : new int[] {4320, 11365, 14817, 16200})
            for (int start = window - 200; enriched && start < window + 100; start += 5)
                starts.add(start);
        int[] result = new int[starts.size()];
        int i = 0;
        for (int start : starts)
            result[i++] = start;
        return result;
    }

    @Test
    public void pgSeqSampleIsBinnedAndCheckedByItsMitochondrialReads() throws Exception {
        File mask = mask();
        BamSelfReferenceSettings type = new BamSelfReferenceSettings(false);
        Sample sample = sample(type.getTypeName(), bam(folder.newFile("pgseq.bam"), mitochondrial(true)));

        // 100 kb bins give 10 per chromosome; bins 4 and 5 are chr1 400001-600000.
        ValuePair result = type.newProbeLoader(mask.toPath(), 100000).load(sample, new NullTaskMonitor()).get(0);

        assertEquals(20, result.first.size());
        for (int i = 0; i < 20; i++)
            assertEquals(result.first.get(i).toString(), i == 4 || i == 5 ? 1 : 0, result.first.get(i).getValue(), 1e-9);
        assertEquals(0, result.second.size());
        // mapped reads with the mitochondrial ones, binned reads without them and the duplicate
        int mitochondrial = mitochondrial(true).length;
        // The first count adds the mitochondrial reads to the 8801, the second drops them and the
        // duplicate, and the third counts them alone.
        assertEquals(8801 + mitochondrial, (long) sample.getQcMetrics().getReadStats().getFirstCount());
        assertEquals(8800, (long) sample.getQcMetrics().getReadStats().getSecondCount());
        assertEquals(mitochondrial, (long) sample.getQcMetrics().getReadStats().getThirdCount());
    }

    @Test
    public void otherSampleIsRefusedUnlessAnySampleIsAccepted() throws Exception {
        File mask = mask();
        File other = bam(folder.newFile("other.bam"), mitochondrial(false));
        try {
            // Constructed with false, the job refuses a sample whose mitochondrial reads are only
            // the even 50-base grid, naming PG-Seq in its message.
            new BamSelfReferenceSettings(false).newProbeLoader(mask.toPath(), 100000)
                    .load(sample(BamSelfReferenceSettings.NAME, other), new NullTaskMonitor());
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("PG-Seq"));
        }
        // Constructed with true, the same sample is accepted and binned as usual.
        ValuePair result = new BamSelfReferenceSettings(true).newProbeLoader(mask.toPath(), 100000)
                .load(sample(BamSelfReferenceSettings.NAME, other), new NullTaskMonitor()).get(0);
        assertEquals(1, result.first.get(4).getValue(), 1e-9);
        // no mitochondrial reads at all: too few to tell
        try {
            new BamSelfReferenceSettings(false).newProbeLoader(mask.toPath(), 100000)
                    .load(sample(BamSelfReferenceSettings.NAME, bam(folder.newFile("none.bam"))), new NullTaskMonitor());
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("low read count"));
        }
    }

    @Test
    public void aSampleThatFailsLeavesTheThresholdsAsTheyWere() throws Exception {
        mask();
        // The job reads this masking configuration from the working directory, so it is deleted in
        // the finally block.
        File config = new File("SrBamGenomeMasking.tsv");
        ProcessingFixture.write(config, "Mask\tmask.bed\n");
        try {
            BamSelfReferenceSettings type = new BamSelfReferenceSettings(true);
            SettingsBase analysis = (SettingsBase) type.getOption("Analysis").getSettings();
            double highGain = analysis.getDouble("High Gain");
            // An empty file is not a BAM, so processing it throws.
            Sample bad = sample(type.getTypeName(), folder.newFile("bad.bam"));
            try {
                ProcessingFixture.process(type, bad);
                fail();
            } catch (RuntimeException e) {
                // not a BAM file
            }
            // The High Gain threshold read before the run must be unchanged after the run fails.
            assertEquals(highGain, analysis.getDouble("High Gain"), 0);
        } finally {
            config.delete();
        }
    }
}

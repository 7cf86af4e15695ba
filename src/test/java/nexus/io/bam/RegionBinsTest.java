/*
 * Tests RegionBins three ways: counting aligned bases per listed region, checking that merged
 * samples list the same regions, and merging fixed bins when the bin size grows. Every test writes
 * the bins with writeBins into memory and reads the fields back in the order they were written, so
 * each run of read calls spells out the output layout. The bin size is read through a static
 * getter, so state kept by the class outlives one test. That shared state is consolidated before
 * each test.
 */
package nexus.io.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class RegionBinsTest {

    @Before
    public void startAutomaticBinningOver() {
        // Runs before every test because the bin size belongs to the class rather than to one
        // instance, and a test that grows it would otherwise affect the next.
        RegionBins.consolidateAll();
    }

    /**
     * Builds an all-match record of the given length, so it covers start to start + length - 1;
     * read(150, 100), for example, covers 150-249.
     */
    private static SAMRecord read(int start, int length) {
        SAMRecord record = new SAMRecord(new SAMFileHeader());
        record.setReadName("r" + start);
        record.setAlignmentStart(start);
        record.setCigarString(length + "M");
        return record;
    }

    /**
     * Serialises the bins for one index with the given trim flag into a byte array, and hands back
     * a stream positioned at the first field.
     */
    private static DataInputStream written(RegionBins bins, int index, boolean trim) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bins.writeBins(new DataOutputStream(bytes), index, trim);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void regionBinsCountTheAlignedBasesInsideEachRegion() throws IOException {
        RegionBins bins = new RegionBins(Arrays.asList(new int[] {100, 199}, new int[] {300, 399}));

        // The read at 150-249 overlaps region 100-199 on 150-199 and misses 300-399, and one
        // record counts; the read at 1000-1049 touches no region, so it gives 0.
        assertEquals(1, bins.addRecord(read(150, 100), true));
        assertEquals(0, bins.addRecord(read(1000, 50), true));

        DataInputStream in = written(bins, 0, false);
        // Untrimmed layout: a region count, then for each region its start, its length (199 - 100
        // + 1 = 100) and its aligned-base total as a float, here 50 for bases 150-199.
        assertEquals(2, in.readInt());
        assertEquals(100, in.readInt());
        assertEquals(100, in.readInt());
        assertEquals(50f, in.readFloat(), 0);
        assertEquals(300, in.readInt());
        assertEquals(100, in.readInt());
        assertEquals(0f, in.readFloat(), 0);
    }

    @Test
    public void samplesMustListTheSameRegions() throws IOException {
        RegionBins first = new RegionBins(Arrays.asList(new int[] {100, 199}, new int[] {300, 399}));
        first.addRecord(read(120, 10), false);

        RegionBins merged = new RegionBins(false);
        // A null result means the sample's regions agree with those read so far; both sample 0 and
        // sample 1 of two list the same regions here.
        assertNull(merged.readSample(written(first, 0, false), 0, 2));
        assertNull(merged.readSample(written(first, 0, false), 1, 2));

        RegionBins other = new RegionBins(Arrays.asList(new int[] {100, 199}, new int[] {301, 399}));
        // Listing 301 instead of 300 for the second region gives a non-null result.
        assertNotNull(merged.readSample(written(other, 0, false), 1, 2));
    }

    @Test
    public void fixedBinsMergeWhenTheBinSizeGrows() throws IOException {
        // Built with the fixed-bin flag, so records go into bins of the class-wide size rather
        // than into listed regions.
        RegionBins bins = new RegionBins(true);
        Map<Integer, RegionBins> chromosomes = new HashMap<Integer, RegionBins>();
        chromosomes.put(0, bins);

        bins.addRecord(read(500, 1000), true);
        // After the first 1000-base record the bin size is 1000.
        assertEquals(1000, RegionBins.getBinSize());

        // Grows the bin size for every chromosome in the map, so bins already filled are merged
        // into the wider ones.
        RegionBins.resizeBins(2000, chromosomes);
        assertEquals(2000, RegionBins.getBinSize());

        DataInputStream in = written(bins, 0, true);
        // Trimmed layout: a single merged bin at index 0, two short fields, and the bin's 1000
        // aligned bases.
        assertEquals(1, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(500, in.readShort());
        assertEquals(500, in.readShort());
        assertEquals(1000f, in.readFloat(), 0);
    }
}

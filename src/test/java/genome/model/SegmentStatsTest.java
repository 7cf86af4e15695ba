/*
 * Checks SegmentStats on region lists of one chromosome. This covers cutting two lists at the
 * union of their boundaries and extreme values over a range where gaps count as zero. It also
 * covers finding the index of the nearest region and the percentage of a window that is covered.
 */
package genome.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import genome.valregs.IntegerRegion;
import genome.valregs.Region;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SegmentStatsTest {

    /**
     * Reads the numbers in threes as start, end and value, casting the value to int.
     */
    private static RegionList<Integer> list(int chromosome, double... startEndValue) {
        RegionSet<Integer> set = new RegionSet<Integer>();
        for (int i = 0; i < startEndValue.length; i += 3)
            set.add(new IntegerRegion(chromosome, startEndValue[i], startEndValue[i + 1], (int) startEndValue[i + 2]));
        return set.build();
    }

    /**
     * Renders each region as "start-end=value", so whole lists compare as strings.
     */
    private static List<String> pieces(RegionList<Integer> regions) {
        List<String> s = new ArrayList<String>();
        for (Region<Integer> r : regions)
            s.add((int) r.getStart() + "-" + (int) r.getEnd() + "=" + r.getValue());
        return s;
    }

    @Test
    public void mergeCutsBothListsAtTheUnionOfTheirBoundaries() {
        // Boundaries 0, 5, 10 and 20 from both lists give three pieces on each side. Where a list
        // has no region, its piece gets 0.
        Pair.SamePair<RegionList<Integer>> cut = SegmentStats.partition(list(0, 0, 10, 1), list(0, 5, 20, 2));
        assertEquals(Arrays.asList("0-5=1", "5-10=1", "10-20=0"), pieces(cut.first));
        assertEquals(Arrays.asList("0-5=0", "5-10=2", "10-20=2"), pieces(cut.second));

        // a gap inside the longer list is empty on both sides
        cut = SegmentStats.mergeRegions(list(0, 0, 10, 1, 30, 40, 3), list(0, 0, 10, 2), -1);
        // The fill value -1 appears for the 10..30 gap on both sides, and for 30..40, which the
        // shorter list never reaches.
        assertEquals(Arrays.asList("0-10=1", "10-30=-1", "30-40=3"), pieces(cut.first));
        assertEquals(Arrays.asList("0-10=2", "10-30=-1", "30-40=-1"), pieces(cut.second));
    }

    @Test(expected = IllegalArgumentException.class)
    public void mergeNeedsOneChromosome() {
        // Lists on chromosomes 0 and 1 cannot be cut together.
        SegmentStats.partition(list(0, 0, 10, 1), list(1, 0, 10, 2));
    }

    @Test
    public void extremesInARangeCountGapsAsZero() {
        RegionList<Integer> gapped = list(0, 0, 10, -3, 15, 20, -1);
        // The gap 10..15 counts as 0, so the maximum is 0 even though both values are negative;
        // the minimum is still -3.
        assertEquals(0, SegmentStats.maxInRange(gapped, 0, 20), 0);
        assertEquals(-3, SegmentStats.minInRange(gapped, 0, 20), 0);
        RegionList<Integer> contiguous = list(0, 0, 10, -3, 10, 20, -1);
        // With no gap, the maximum is the larger region value, -1.
        assertEquals(-1, SegmentStats.maxInRange(contiguous, 0, 20), 0);
        assertEquals(-1, SegmentStats.maxInRange(contiguous, 12, 18), 0);
        // A range past every region holds only gap, so the maximum is 0.
        assertEquals(0, SegmentStats.maxInRange(contiguous, 30, 40), 0);
        // The range 5..12 reaches into the second region, which holds -1, while 0..9 sees only the
        // first region's -3.
        assertTrue(SegmentStats.containsValueInRange(contiguous, 5, 12, -1));
        assertFalse(SegmentStats.containsValueInRange(contiguous, 0, 9, -1));
    }

    @Test
    public void nearestRegionAndCoverageOfAWindow() {
        // Regions 10..30=1, 20..40=2, 90..100=3 and 110..120=4; the first two overlap.
        RegionList<Integer> regions = list(0, 10, 30, 1, 20, 40, 2, 90, 100, 3, 110, 120, 4);
        // 104 is 4 past the end at 100 and 6 before the start at 110
        assertEquals(2, SegmentStats.indexAtOrAfter(regions, 0, 104));
        // 106 is 6 past the end at 100 and 4 before the start at 110, so the later region, at
        // index 3, is nearer.
        assertEquals(3, SegmentStats.indexAtOrAfter(regions, 0, 106));
        // Past the last region, the last index is returned.
        assertEquals(3, SegmentStats.indexAtOrAfter(regions, 0, 500));
        // [10,40) after merging the overlap, plus [90,100)
        assertEquals(40, SegmentStats.coveragePercent(regions, 0, 100), 1e-12);
        // The window 12..28 lies inside 10..30, so it is fully covered.
        assertEquals(100, SegmentStats.coveragePercent(regions, 12, 28), 0);
    }
}

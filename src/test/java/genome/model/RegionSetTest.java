/*
 * Checks RegionSet, which collects regions and builds a sorted RegionList, and the queries on the
 * built list. These cover range selection with open and closed ends, merging of adjacent equal
 * values, binary search and splitting. It also checks region creation and ordering through
 * RegionFactory.
 */
package genome.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import app.util.Pair;

import org.junit.Test;

public class RegionSetTest {

    /**
     * Adds the regions in the given order and then builds, so the tests see build's sorting.
     */
    private static RegionList<String> list(Region<String>... regions) {
        RegionSet<String> set = new RegionSet<String>();
        for (Region<String> r : regions)
            set.add(r);
        return set.build();
    }

    private static Region<String> r(double start, double end, String value) {
        // Every region from this helper lies on chromosome 0.
        return new GenericRegion<String>(0, start, end, value);
    }

    @Test
    public void buildSortsByPositionAndCompactedDropsRepeats() {
        // Build sorts by start, so "a" at 10 comes first, and it keeps both equal copies, giving
        // 3.
        RegionList<String> built = list(r(50, 60, "b"), r(10, 20, "a"), r(10, 20, "a"));
        assertEquals(3, built.size());
        assertEquals("a", built.get(0).getValue());
        assertEquals("b", built.get(2).getValue());

        RegionSet<String> set = new RegionSet<String>();
        set.add(r(50, 60, "b"));
        set.add(r(10, 20, "a"));
        set.add(r(10, 20, "a"));
        // buildCompacted drops the repeated region, leaving "a" then "b".
        RegionList<String> compact = set.buildCompacted();
        assertEquals(2, compact.size());
        assertEquals("b", compact.get(1).getValue());
    }

    @Test
    public void removeAllDropsOnlyRegionsOfEqualRange() {
        RegionSet<String> set = new RegionSet<String>();
        set.add(r(10, 20, "a"));
        set.add(r(10, 20, "b"));
        set.add(r(10, 21, "c"));
        set.add(r(30, 40, "d"));
        // A region is removed when its chromosome, start and end all match, whatever its value.
        // Both 10..20 regions go, 10..21 stays, and the chromosome 1 range matches nothing on
        // chromosome 0. The call returns true because something was removed.
        assertTrue(set.removeAll(java.util.Arrays.asList(new GenomicRange(0, 10, 20), new GenomicRange(1, 30, 40))));
        RegionList<String> kept = set.build();
        assertEquals(2, kept.size());
        assertEquals("c", kept.get(0).getValue());
        assertEquals("d", kept.get(1).getValue());
        // No region spans exactly 11..20, so nothing changes and false comes back.
        assertFalse(set.removeAll(java.util.Arrays.asList(new GenomicRange(0, 11, 20))));
    }

    @Test
    public void inRangeIsOpenWhileWithinIncludesEnds() {
        RegionList<String> regions = list(r(10, 20, "a"), r(20, 30, "b"), r(40, 50, "c"));
        // Region a ends at 20 and c starts at 40, both only touching the range, so only b counts
        // as overlapping.
        RegionList<String> overlapping = regions.inRange(20, 40);
        assertEquals(1, overlapping.size());
        assertEquals("b", overlapping.get(0).getValue());
        // With ends included, a (10..20) and b (20..30) both lie within 10..30.
        assertEquals(2, regions.within(10, 30).size());
        // The form with chromosome 1 finds nothing, as every region is on chromosome 0.
        assertEquals(0, regions.inRange(1, 20, 40).size());
        assertEquals(3, regions.countDistinct(0, 100));
    }

    @Test
    public void mergeAdjacentJoinsTouchingEqualValuesOnly() {
        // The expected result treats a start one past the previous end as adjacent. So x 10..20
        // and 21..30 merge into 10..30, and y 31..40 stays apart from x because the values differ.
        // y 60..70 is too far from 31..40, giving 3 regions.
        RegionList<String> merged = list(r(10, 20, "x"), r(21, 30, "x"), r(31, 40, "y"), r(60, 70, "y")).mergeAdjacent();
        assertEquals(3, merged.size());
        assertEquals(10, merged.get(0).getStart(), 0);
        assertEquals(30, merged.get(0).getEnd(), 0);
        // An empty list merges to an empty list.
        assertEquals(0, list().mergeAdjacent().size());
    }

    @Test
    public void searchAndSplitFollowTheBuiltOrder() {
        RegionList<String> regions = list(r(10, 20, "a"), r(30, 40, "b"), r(50, 60, "c"));
        // The exact region is found at index 1, and a region not in the list gives a negative
        // result.
        assertEquals(1, regions.binarySearch(r(30, 40, "b")));
        assertTrue(regions.binarySearch(r(25, 26, "z")) < 0);
        // Splitting at 35, b (30..40) straddles the point and goes with c into the second half,
        // leaving only a in the first.
        Pair.SamePair<RegionList<String>> halves = regions.splitAt(35);
        assertEquals(1, halves.first.size());
        assertEquals(2, halves.second.size());
        assertEquals(3, regions.keySet().size());
    }

    @Test
    public void factoryPicksFixedValueRegions() {
        // Chromosome 1, ends given as 5 and 2, value 1.5; a double value gives a Region<Double>.
        Region<Double> d = RegionFactory.createRegion(1, 5, 2, 1.5);
        // Reversed ends are swapped.
        assertEquals(2, d.getStart(), 0);
        assertEquals(5, d.getEnd(), 0);
        assertEquals(1.5, d.getValue(), 0);
        // With equal chromosome and ends, the comparison follows the value, so 1.5 sorts before
        // 2.5.
        assertTrue(d.compareTo(RegionFactory.createRegion(1, 2, 5, 2.5)) < 0);
        assertTrue(d.compareTo(RegionFactory.createRegion(0, 2, 5, 0.5)) > 0);
    }
}

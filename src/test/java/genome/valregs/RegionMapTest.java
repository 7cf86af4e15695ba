/*
 * Checks RegionMap.merge, which pairs the values of two region lists into ValuePair regions, and
 * the grouping of regions by chromosome id.
 */
package genome.valregs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bd.cgh.segment.ValuePair;
import genome.model.RegionList;
import genome.model.RegionSet;

import org.junit.Test;

public class RegionMapTest {

    /**
     * Reads the numbers in threes as start, end and value on chromosome 0.
     */
    private static RegionList<Double> doubles(double... startEndValue) {
        RegionSet<Double> set = new RegionSet<Double>();
        for (int i = 0; i < startEndValue.length; i += 3)
            set.add(new DoubleRegion(0, startEndValue[i], startEndValue[i + 1], startEndValue[i + 2]));
        return set.build();
    }

    @Test
    public void mergePairsEqualPlacesAndFillsTheMissingSideWithNaN() {
        // The lists share 0..10, which becomes one region holding 1 and 5. 20..30 is only in the
        // first list and 40..50 only in the second, so 3 regions result, with NaN on the missing
        // side.
        RegionMap<ValuePair> merged = RegionMap.merge(doubles(0, 10, 1, 20, 30, 2), doubles(0, 10, 5, 40, 50, 6));
        RegionList<ValuePair> regions = merged.regionsOf(0);
        assertEquals(3, regions.size());
        assertEquals(1, regions.get(0).getValue().first, 0);
        assertEquals(5, regions.get(0).getValue().second, 0);
        assertEquals(2, regions.get(1).getValue().first, 0);
        assertTrue(Double.isNaN(regions.get(1).getValue().second));
        assertTrue(Double.isNaN(regions.get(2).getValue().first));
        assertEquals(6, regions.get(2).getValue().second, 0);
    }

    @Test
    public void regionsAreGroupedByChromosome() {
        RegionSet<Integer> set = new RegionSet<Integer>();
        set.add(new IntegerRegion(1, 0, 5, 7));
        set.add(new IntegerRegion(0, 0, 5, 3));
        set.add(new IntegerRegion(1, 10, 15, 8));
        RegionMap<Integer> map = new RegionMap<Integer>(set.build());
        // Ids 0 and 1 appear, whatever the order in which the regions were added.
        assertEquals(2, map.chromosomeIds().size());
        assertEquals(2, map.regionsOf(1).size());
        // An id with no regions gives an empty list rather than null.
        assertEquals(0, map.regionsOf(5).size());
        // countAll adds up the regions of every chromosome, 1 + 2.
        assertEquals(3, map.countAll());
    }
}

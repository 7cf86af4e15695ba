/*
 * Checks RegionMergeIterator, which walks two RegionMaps chromosome by chromosome. It yields a
 * piece for each stretch between successive boundaries of either map. Each piece pairs the values
 * of both maps, with null where a map has no region.
 */
package genome.valregs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.util.ValuePair;
import genome.model.RegionSet;

import org.junit.Test;

public class RegionMergeIteratorTest {

    /**
     * Builds a map from the regions in the given order.
     */
    private static RegionMap<Integer> map(Region<Integer>... regions) {
        RegionSet<Integer> set = new RegionSet<Integer>();
        for (Region<Integer> r : regions)
            set.add(r);
        return new RegionMap<Integer>(set.build());
    }

    @Test
    public void cutsBothMapsAtEveryBoundary() {
        // The left map has 0..10=1 on chromosome 0; the right has 5..15=2 there and 0..4=3 on
        // chromosome 1. So the pieces are 0..5, 5..10 and 10..15, then chromosome 1's 0..4.
        RegionMergeIterator<Integer, Integer> it = new RegionMergeIterator<Integer, Integer>(
                map(new IntegerRegion(0, 0, 10, 1)),
                map(new IntegerRegion(0, 5, 15, 2), new IntegerRegion(1, 0, 4, 3)));

        Region<ValuePair<Integer, Integer>> piece = it.next();
        assertEquals(0, piece.getStart(), 0);
        assertEquals(5, piece.getEnd(), 0);
        assertEquals(Integer.valueOf(1), piece.getValue().first);
        // The right map has nothing before 5, so its side of the first piece is null.
        assertNull(piece.getValue().second);

        piece = it.next();
        assertEquals(Integer.valueOf(1), piece.getValue().first);
        assertEquals(Integer.valueOf(2), piece.getValue().second);

        piece = it.next();
        assertEquals(10, piece.getStart(), 0);
        // The left region ends at 10, so the third piece carries only the right value.
        assertNull(piece.getValue().first);

        piece = it.next();
        assertEquals(1, piece.getChromosome());
        assertEquals(Integer.valueOf(3), piece.getValue().second);
        assertFalse(it.hasNext());
    }

    @Test
    public void gapsBetweenRegionsGiveNoPiece() {
        // With an empty right map, the stretch 10..20 is covered by neither map, so it yields no
        // piece and the next piece starts at 20.
        RegionMergeIterator<Integer, Integer> it = new RegionMergeIterator<Integer, Integer>(
                map(new IntegerRegion(0, 0, 10, 1), new IntegerRegion(0, 20, 30, 1)),
                map());
        assertEquals(10, it.next().getEnd(), 0);
        assertEquals(20, it.next().getStart(), 0);
        assertFalse(it.hasNext());
    }
}

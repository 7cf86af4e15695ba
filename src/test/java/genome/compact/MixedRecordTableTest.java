/*
 * Checks the row iterators of MixedRecordTable and CompactObjectTable, which store rows as
 * parallel arrays. next moves forward one row and peek returns the next row without moving.
 */
package genome.compact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MixedRecordTableTest {

    @Test
    public void iteratesRowsAndPeeksWithoutMoving() {
        // One row for each index across the arrays: starts, ends, weights and scores, so row 0 is
        // 10..20 with weight 3 and score 0.5.
        MixedRecordTable table = new MixedRecordTable(new int[] {10, 30}, new int[] {20, 40},
                new int[] {3, 5}, new float[] {0.5f, -1f});
        SequenceIterator<WeightedRegion> it = table.iterator();
        assertEquals(10, it.peek().start());
        WeightedRegion first = it.next();
        assertEquals(20, first.end());
        assertEquals(3, first.weight());
        assertEquals(30, it.peek().start());
        WeightedRegion second = it.next();
        assertEquals(-1f, second.score(), 0);
        // Past the last row, peek returns null instead of throwing.
        assertNull(it.peek());
        assertFalse(it.hasNext());
    }

    @Test
    public void objectTableRowsCarryTheirValues() {
        CompactObjectTable<String> table = new CompactObjectTable<String>(new int[] {10, 30},
                new int[] {20, 40}, new String[] {"a", "b"});
        SequenceIterator<ValueSequence<String>> it = table.iterator();
        assertEquals("a", it.next().value());
        assertEquals("b", it.peek().value());
    }
}

/*
 * Checks ColumnSpec, which holds groups of optional columns whose layout per item follows the bits
 * of a byte kind. activate turns an item's column on, and getVisibleColumns lists the indices now
 * visible. fireChanged notifies listeners and writes the flags to a Properties store under the
 * prefix, the group name and the item. A new spec over that store starts from the stored flags.
 */
package app.ui.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class ColumnSpecTest {

    @Test
    public void activatedColumnsBecomeVisibleAndFireChangedStoresThem() {
        Properties store = new Properties();
        ColumnSpec spec = new ColumnSpec("cols.", store);
        // Group A gives one column per item, x at 0 and y at 1; group B's z then takes columns 2
        // and 3.
        spec.addGroup(Arrays.asList("x", "y"), "A", (byte) 1);
        // a kind 5 group has two columns per item: count (bit 4) and id (bit 1)
        spec.addGroup(Arrays.asList("z"), "B", (byte) 5);
        final int[] events = new int[1];
        spec.addListener(e -> events[0]++);

        assertTrue(spec.activate("y"));
        assertTrue(spec.activate("z"));
        // y shows as index 1. Activating z shows only index 3, one of its two columns.
        assertArrayEquals(new int[] { 1, 3 }, spec.getVisibleColumns());

        // Cleared so the assertions see only what fireChanged writes.
        store.clear();
        spec.fireChanged();
        assertEquals(1, events[0]);
        // The key joins the prefix, the group and the item, here "cols.Ay", and the stored value
        // is "1".
        assertEquals("1", store.get("cols.Ay"));
        assertTrue(spec.isFlagSet("B", "z"));

        // a new spec over the same store starts with the stored flags
        ColumnSpec again = new ColumnSpec("cols.", store);
        again.addGroup(Arrays.asList("x", "y"), "A", (byte) 1);
        // Only y comes back, because only group A is added to the new spec.
        assertArrayEquals(new int[] { 1 }, again.getVisibleColumns());
    }
}

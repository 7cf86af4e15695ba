/*
 * Wraps a four-row DefaultTableModel in SortedTableModel and checks four things: sort keys take
 * effect only at the next data-changed event, edits pass through to the wrapped row, view rows map
 * back to model rows, and a structure change of the wrapped model drops the keys. A second test
 * covers SortState's rules for changing, adding and capping keys and for cycling directions.
 */
package ui.table.groupable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class SortedTableModelTest {

	private static DefaultTableModel probes() {
		// The null probe and the two rows ranked 1 make null ordering and the secondary key
		// matter.
		return new DefaultTableModel(new Object[][] { { "p2", 2 }, { "p1", 1 }, { null, 3 }, { "p3", 1 } },
				new Object[] { "Probe", "Rank" }) {
			@Override
			public Class<?> getColumnClass(int c) {
				return c == 0 ? String.class : Integer.class;
			}
		};
	}

	private static Object[] column(SortedTableModel sorted, int c) {
		Object[] values = new Object[sorted.getRowCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = sorted.getValueAt(i, c);
		}
		return values;
	}

	@Test
	public void rowsFollowTheKeysFromTheNextDataChange() {
		DefaultTableModel base = probes();
		SortedTableModel sorted = new SortedTableModel(base);
		assertArrayEquals(new Object[] { "p2", "p1", null, "p3" }, column(sorted, 0));

		// Adding a key does not reorder by itself: row 0 still shows p2 until
		// fireTableDataChanged, after which ascending Probe puts the null probe first.
		sorted.addSortKey(0, 1, -1);
		assertEquals("p2", sorted.getValueAt(0, 0));
		sorted.fireTableDataChanged();
		assertArrayEquals(new Object[] { null, "p1", "p2", "p3" }, column(sorted, 0));

		// Rank descending, ties by probe descending.
		sorted.replaceSortKey(1, -1, -1);
		sorted.addSortKey(0, -1, -1);
		sorted.fireTableDataChanged();
		// Ranks are 2, 1, 3 and 1, so the null probe with rank 3 leads and the tie between p3 and
		// p1 falls to probe descending; view row 3 holds p1, which is model row 1.
		assertArrayEquals(new Object[] { null, "p2", "p3", "p1" }, column(sorted, 0));
		assertEquals(1, sorted.toModelRow(3));

		// Edits reach the wrapped row, and a change of the wrapped model sorts again.
		sorted.setValueAt(0, 0, 1);
		assertEquals(0, base.getValueAt(2, 1));
		assertArrayEquals(new Object[] { "p2", "p3", "p1", null }, column(sorted, 0));

		// Setting the column identifiers fires a structure change, after which the keys are gone
		// and the view is back in model order.
		base.setColumnIdentifiers(new Object[] { "Probe", "Rank" });
		assertFalse(sorted.getSortState().hasSortKeys());
		assertArrayEquals(new Object[] { "p2", "p1", null, "p3" }, column(sorted, 0));
	}

	@Test
	public void onlyTheLastKeyChangesAndAtMostSixAreKept() {
		SortState state = new SortState();
		assertTrue(state.updateSortKey(2, -1, -1));
		assertTrue(state.updateSortKey(5, 1, -1));
		// Column 2 is no longer the last key, so changing it is refused and its direction stays
		// -1, while the last key, column 5, may still change.
		assertFalse(state.updateSortKey(2, 1, -1));
		assertEquals(-1, state.getDirection(2, -1));
		assertTrue(state.updateSortKey(5, 0, -1));
		assertEquals(0, state.getDirection(5, -1));
		// A new key with direction 0 is refused.
		assertFalse(state.updateSortKey(7, 0, -1));

		for (int c = 10; c < 15; c++) {
			assertTrue(state.updateSortKey(c, 1, -1));
		}
		// After five more keys the next is refused, and canUpdateSortKey gives the same answer
		// without changing the state.
		assertFalse(state.updateSortKey(20, 1, -1));
		assertFalse(state.canUpdateSortKey(20, 1, -1));

		// Without the flag, directions cycle 0, 1, -1 and back to 0; with it, 0 goes to -1 first.
		assertEquals(1, state.cycleDirection(0, false));
		assertEquals(-1, state.cycleDirection(1, false));
		assertEquals(0, state.cycleDirection(-1, false));
		assertEquals(-1, state.cycleDirection(0, true));
	}
}

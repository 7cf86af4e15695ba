/*
 * Checks SearchPanel on a table sorted through the groupable SortedTableModel. Select marks the
 * Selected cell of every row whose Gene contains the typed text in any case, inside one
 * setSelecting/commitSelection batch on the Selectable model. Find, with the mode set to "starts
 * with", steps through the matches in the sorted view's order and selects one view row at a time.
 */
package app.ui.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

import ui.table.groupable.SortedTableModel;

public class SearchPanelTest {

	/** A results table: a selection column and the searched names; records its selection batches. */
	private static class Results extends DefaultTableModel implements Selectable {
		final List<String> calls = new ArrayList<String>();

		Results() {
			super(new Object[][] { { false, "BRCA1", 4 }, { false, "brca2", 1 }, { false, "TP53", 3 }, { false, "ABRCA", 2 } },
					new Object[] { "Selected", "Gene", "Rank" });
		}

		@Override
		public Class<?> getColumnClass(int c) {
			// Column 0 is the Boolean that Select sets, and column 1 is the only String column.
			return c == 0 ? Boolean.class : c == 1 ? String.class : Integer.class;
		}

		@Override
		public void setSelecting(boolean replace) {
			calls.add("start " + replace);
		}

		@Override
		public void commitSelection() {
			calls.add("commit");
		}
	}

	/**
	 * Depth-first search. When text is given, the match is cast to AbstractButton to compare its
	 * label, so text is passed only when looking up buttons.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void selectMarksEveryMatchingRowOfTheSortedTable() {
		Results results = new Results();
		SortedTableModel sorted = new SortedTableModel(results);
		// This sorts on column 2, Rank. The expected view order, brca2 (rank 1) at row 0 through
		// BRCA1 (rank 4) at row 3, is ranks 1 to 4 ascending.
		sorted.addSortKey(2, 1, -1);
		sorted.fireTableDataChanged();
		JTable table = new JTable(sorted);
		SearchPanel panel = new SearchPanel(sorted, table);

		// The search runs in the one text column.
		assertEquals(4, find(panel, JComboBox.class, null).getItemCount());
		find(panel, JTextField.class, null).setText("BrCa");
		// In model terms rows 0, 1 and 3 match, since BRCA1, brca2 and ABRCA contain "brca" in
		// some case and TP53 doesn't.
		find(panel, AbstractButton.class, "Select").doClick();
		assertEquals(Boolean.TRUE, results.getValueAt(0, 0));
		assertEquals(Boolean.TRUE, results.getValueAt(1, 0));
		assertEquals(Boolean.FALSE, results.getValueAt(2, 0));
		assertEquals(Boolean.TRUE, results.getValueAt(3, 0));
		// One batch covers the whole search: it starts with replace true and is committed once.
		assertEquals("[start true, commit]", results.calls.toString());

		// "starts with" finds the matches one after the other in the table's order.
		find(panel, JComboBox.class, null).setSelectedItem("starts with");
		AbstractButton findButton = find(panel, AbstractButton.class, "Find");
		// Only brca2 and BRCA1 start with "brca". In view order they sit at rows 0 and 3, so ABRCA
		// and TP53, at rows 1 and 2, are skipped.
		findButton.doClick();
		assertArrayEquals(new int[] { 0 }, table.getSelectedRows());
		assertEquals("brca2", table.getValueAt(0, 1));
		findButton.doClick();
		assertArrayEquals(new int[] { 3 }, table.getSelectedRows());
		assertEquals("BRCA1", table.getValueAt(3, 1));
	}
}

/*
 * Checks two filtering wrappers over a three-column sample table. FilteredTableModel hides the
 * columns that a subclass's selectVisibleColumns marks false and numbers the rest consecutively.
 * It re-runs that choice when the source's structure changes and re-fires source events under its
 * own source and indices. RowFilteredTableModel keeps the rows whose value in one column equals a
 * given value, and drops that column.
 */
package app.ui.table;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.junit.Test;

public class FilteredTableModelTest {

	private static DefaultTableModel samples() {
		return new DefaultTableModel(new Object[][] {
				{ Boolean.TRUE, "s1", 1.5 },
				{ Boolean.FALSE, "s2", 2.5 },
				{ Boolean.TRUE, "s3", 3.5 } },
				new Object[] { "Include", "Name", "Value" });
	}

	/** The region tables' model: every column but "Include". */
	private static FilteredTableModel withoutInclude(TableModel source) {
		return new FilteredTableModel(source) {
			@Override
			protected boolean[] selectVisibleColumns(TableModel model) {
				boolean[] visible = new boolean[model.getColumnCount()];
				for (int i = 0; i < visible.length; i++) {
					visible[i] = !"Include".equals(model.getColumnName(i));
				}
				return visible;
			}
		};
	}

	@Test
	public void hidesColumnsAndForwardsChangesUnderTheVisibleIndex() {
		DefaultTableModel source = samples();
		FilteredTableModel filtered = withoutInclude(source);
		final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		filtered.addTableModelListener(events::add);

		assertEquals(2, filtered.getColumnCount());
		assertEquals("Value", filtered.getColumnName(1));
		// Visible column 1 is source column 2, Value.
		assertEquals(3.5, filtered.getValueAt(2, 1));

		// The edit lands in source column 2 and comes back as one event whose source is the
		// filtered model and whose column is the visible index 1.
		filtered.setValueAt(9.0, 0, 1);
		assertEquals(9.0, source.getValueAt(0, 2));
		assertEquals(1, events.size());
		assertEquals(filtered, events.get(0).getSource());
		assertEquals(1, events.get(0).getColumn());

		// A change to the hidden column shows nowhere.
		source.setValueAt(Boolean.FALSE, 0, 0);
		assertEquals(1, events.size());

		// A new structure is filtered again.
		source.setColumnIdentifiers(new Object[] { "Name", "Include", "Value" });
		assertEquals("Value", filtered.getColumnName(1));
		assertEquals(TableModelEvent.HEADER_ROW, events.get(1).getFirstRow());
	}

	@Test
	public void rowFilterKeepsRowsOfTheValueAndDropsItsColumn() {
		// Rows with TRUE in column 0, s1 and s3, are kept. With column 0 dropped, Name becomes
		// column 0 and s3's Value of 3.5 sits at (1, 1).
		RowFilteredTableModel included = new RowFilteredTableModel(samples(), 0, Boolean.TRUE);
		assertEquals(2, included.getRowCount());
		assertEquals(2, included.getColumnCount());
		assertEquals("Name", included.getColumnName(0));
		assertEquals("s3", included.getValueAt(1, 0));
		assertEquals(3.5, included.getValueAt(1, 1));

		// Filtering on Name keeps only s2; with Name dropped, Include stays at index 0.
		RowFilteredTableModel byName = new RowFilteredTableModel(samples(), 1, "s2");
		assertEquals(1, byName.getRowCount());
		assertEquals(Boolean.FALSE, byName.getValueAt(0, 0));
		assertEquals(2.5, byName.getValueAt(0, 1));
	}
}

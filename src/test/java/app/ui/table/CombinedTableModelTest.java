/*
 * Checks CombinedTableModel, which places a second model's columns to the right of a first
 * model's. By default it has as many rows as the longer model and reads null in the shorter
 * model's missing cells. Reads, edits and editability go to whichever model owns the column.
 * MODE_SECOND takes the row count from the second model, and a column map reorders the joined
 * columns.
 */
package app.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class CombinedTableModelTest {

	/**
	 * Three genes, none editable, so the test can show that editability is asked of the owning
	 * model.
	 */
	private static DefaultTableModel genes() {
		return new DefaultTableModel(new Object[][] { { "TP53" }, { "EGFR" }, { "MYC" } }, new Object[] { "Gene" }) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
	}

	private static DefaultTableModel annotations() {
		return new DefaultTableModel(new Object[][] { { "17p13", 1 }, { "7p11", 2 } }, new Object[] { "Band", "Count" });
	}

	@Test
	public void joinsTheColumnsOfBothAndPadsTheShorterWithEmptyCells() {
		DefaultTableModel annotations = annotations();
		CombinedTableModel joined = new CombinedTableModel(genes(), annotations);
		assertEquals(3, joined.getColumnCount());
		// The joined model has 1 + 2 = 3 columns and max(3, 2) = 3 rows.
		assertEquals(3, joined.getRowCount());
		assertEquals("Band", joined.getColumnName(1));
		assertEquals("EGFR", joined.getValueAt(1, 0));
		// Joined column 2 is annotations' column 1, Count, and row 1 there holds 2.
		assertEquals(2, joined.getValueAt(1, 2));
		// Row 2 exists only in genes, so the Band cell there is padding and reads null.
		assertNull(joined.getValueAt(2, 1));

		// Edits reach the model that owns the column.
		assertFalse(joined.isCellEditable(0, 0));
		// Joined column 1 maps back to column 0 of annotations.
		joined.setValueAt("7q31", 1, 1);
		assertEquals("7q31", annotations.getValueAt(1, 0));

		assertEquals(2, new CombinedTableModel(genes(), annotations, CombinedTableModel.MODE_SECOND).getRowCount());

		// A column map reorders the joined columns.
		joined.setColumnMap(new int[] { 2, 0, 1 });
		assertEquals("Count", joined.getColumnName(0));
		assertEquals("TP53", joined.getValueAt(0, 1));
	}

	@Test
	public void theCellsPaddingTheShorterModelTakeNoEdits() {
		DefaultTableModel annotations = annotations();
		CombinedTableModel joined = new CombinedTableModel(genes(), annotations);
		// Row 1 has a real annotation cell; row 2's cell is padding.
		assertTrue(joined.isCellEditable(1, 1));
		assertFalse(joined.isCellEditable(2, 1));
		// A padding cell reports itself not editable, so JTable refuses to start an edit there.
		assertFalse(new JTable(joined).editCellAt(2, 1));
		try {
			joined.setValueAt("8q24", 2, 1);
			fail("a padding cell took a value");
		} catch (IllegalArgumentException e) {
			// A direct setValueAt on padding throws IllegalArgumentException and adds no row to
			// the shorter model.
			assertEquals(2, annotations.getRowCount());
		}
	}
}

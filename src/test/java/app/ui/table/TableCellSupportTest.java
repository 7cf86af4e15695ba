/*
 * Checks the table cell renderers and the editor from TableCellSupport by calling them directly on
 * small tables, without opening any window. The renderer tests read back the component a renderer
 * returns and compare its text, alignment or type. The editor tests run an edit to its end and
 * read the value handed back, either from the editor or from the model behind a StyledTable. Each
 * test builds its own table, so no state is shared between them.
 */
package app.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.junit.Test;

public class TableCellSupportTest {

	/**
	 * Always renders row 0, column 0, unselected and without focus, and casts the result to
	 * JLabel, so it only suits values whose renderer returns a label.
	 */
	private static JLabel render(TableCellRenderer renderer, JTable table, Object value) {
		return (JLabel) renderer.getTableCellRendererComponent(table, value, false, false, 0, 0);
	}

	@Test
	public void formattedRendererShowsEachValueKind() {
		JTable table = new JTable(new DefaultTableModel(1, 1));
		TableCellRenderer renderer = TableCellSupport.newFormattedRenderer("%3.2f");

		// "%3.2f" rounds 3.14159 to two decimals, giving "3.14"; numbers are right-aligned while a
		// String such as "x" stays left-aligned.
		JLabel label = render(renderer, table, 3.14159);
		assertEquals("3.14", label.getText());
		assertEquals(SwingConstants.RIGHT, label.getHorizontalAlignment());
		assertEquals("N/A", render(renderer, table, null).getText());
		assertEquals(SwingConstants.LEFT, render(renderer, table, "x").getHorizontalAlignment());
		// A File is shown by its name alone, without its "data" parent folder.
		assertEquals("run1.csv", render(renderer, table, new File("data", "run1.csv")).getText());
		// Called without the helper because a Boolean comes back as a JCheckBox, which the JLabel
		// cast would reject.
		assertTrue(renderer.getTableCellRendererComponent(table, Boolean.TRUE, false, false, 0, 0) instanceof JCheckBox);
		// Without a format a double is shown as it is.
		assertEquals("0.125", render(TableCellSupport.newRenderer(), table, 0.125).getText());
	}

	@Test
	public void aSmallDoubleShownAsZeroIsWrittenInScientificNotation() {
		JTable table = new JTable(new DefaultTableModel(1, 1));
		TableCellSupport.installDoubleRenderer(table);
		TableCellRenderer renderer = table.getDefaultRenderer(Double.class);

		// 1.0e-7 is expected as "1.00E-07" rather than as a zero, while an exact 0.0 stays "0" and
		// 2.5 keeps its plain form.
		assertEquals("1.00E-07", render(renderer, table, 1.0e-7).getText());
		assertEquals("0", render(renderer, table, 0.0).getText());
		assertEquals("2.5", render(renderer, table, 2.5).getText());
	}

	@Test
	public void aCheckBoxEditAfterACancelledTextEditGivesTheCheckBoxValue() {
		JTable table = new JTable(new DefaultTableModel(new Object[][] { { "run1" }, { Boolean.FALSE } }, new Object[] { "Value" }));
		TableCellEditor editor = TableCellSupport.newEditor();
		// The same editor instance is reused: a cancelled text edit on row 0 must leave no trace,
		// so the later edit of the Boolean cell on row 1 returns a check box and reports that
		// box's state.
		editor.getTableCellEditorComponent(table, "run1", false, 0, 0);
		editor.cancelCellEditing();
		JCheckBox box = (JCheckBox) editor.getTableCellEditorComponent(table, Boolean.FALSE, false, 1, 0);
		box.setSelected(true);
		assertEquals(Boolean.TRUE, editor.getCellEditorValue());
	}

	@Test
	public void aCellWithoutAValueOpensAnEmptyTextFieldThatSetsIt() {
		PropertyModel model = new PropertyModel();
		model.addTypedProperty("Min Significance Threshold", Double.class);
		StyledTable table = new StyledTable(model);

		// Row 0 holds the single property, which is typed Double but never set, and column 1 is
		// its value; editCellAt returns true only when an editor opens. Stopping the edit turns
		// the text "0.5" into the Double 0.5 held by the model.
		assertTrue(table.editCellAt(0, 1));
		JTextField field = (JTextField) table.getEditorComponent();
		assertEquals("", field.getText());
		field.setText("0.5");
		table.getCellEditor().stopCellEditing();
		assertEquals(0.5, model.getValue("Min Significance Threshold"));
	}
}

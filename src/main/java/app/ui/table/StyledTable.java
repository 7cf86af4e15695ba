/*
 * A JTable over an EditableTableModel that uses TableCellSupport's renderer and editor for every
 * Object column and ends editing when the table loses focus.
 */
package app.ui.table;

import javax.swing.JTable;

public class StyledTable extends JTable {
	public StyledTable(EditableTableModel model) {
		super(model);
		setDefaultRenderer(Object.class, TableCellSupport.newRenderer());
		setDefaultEditor(Object.class, TableCellSupport.newEditor());
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}
}

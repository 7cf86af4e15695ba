package app.ui.table;

import javax.swing.table.TableModel;

/**
 * EditableTableModel is a TableModel that also supplies the allowed
 * values of its cells and the rules for editing them.
 */

public interface EditableTableModel extends TableModel {

	/**
	 * Allows the model to specify an allowed set of values that can be stored
	 * in the specified cell.
	 * @return an array of choices for the cell or null if there is no restricted set of values
	 */
	Object[] getOptions(int row, int col);

	/**
	 * Returns true if the specified cell is to be treated as editable.
	 * @param row the row index for the table cell
	 * @param col the column index for the table cell
	 */
	boolean isValueEditable(int row, int col);

	/**
	 * Sets read-only mode.
	 * @param readOnly if true, the table model is read-only
	 */
	void setReadOnly(boolean readOnly);
}

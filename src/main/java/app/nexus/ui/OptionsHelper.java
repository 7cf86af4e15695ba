/*
 * Makes the control that has keyboard focus finish its pending edit, so an options dialog reads
 * what the user typed. A formatted text field commits its text. Otherwise the nearest JTable,
 * either the focused component itself or an ancestor such as a table holding a cell editor, stops
 * its editing.
 */
package app.nexus.ui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Helpers of the options dialogs.
 */
public class OptionsHelper {

	/**
	 * Commits the edit in progress of the focused control, so that the dialog sees the value the
	 * user typed before it checks for changes: a formatted text field commits its text, a table
	 * that is editing stops its cell editor. A text that does not parse leaves the field's value
	 * as it was.
	 */
	public static void commitChanges() {
		Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// With no focus owner there is no edit to commit.
		if (focused == null)
			return;
		if (focused instanceof JFormattedTextField) {
			try {
				((JFormattedTextField) focused).commitEdit();
			} catch (ParseException e) {
				// the field keeps its last valid value
			}
			return;
		}
		// When a cell editor component has focus, it sits inside the table, so the table is found
		// as its ancestor.
		JTable table = focused instanceof JTable ? (JTable) focused
				: (JTable) SwingUtilities.getAncestorOfClass(JTable.class, focused);
		// A table that is not editing has no cell editor to stop.
		if (table != null && table.isEditing())
			table.getCellEditor().stopCellEditing();
	}
}

/*
 * Makes one model column of a JXTable clickable: that column's text is painted blue. On a click
 * inside the column, the handler calls onRowClicked and then onCellClicked, which subclasses
 * override. Columns are matched by model index, so moving columns in the view does not change
 * which one responds.
 */
package app.ui.table;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public class ColumnClickHandler {
	protected JXTable table;
	private int columnIndex;

	public ColumnClickHandler(JXTable table, int columnIndex) {
		this.table = table;
		this.columnIndex = columnIndex;

		table.addHighlighter(new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(columnIndex), null,
				Color.BLUE));

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				handleClick(e);
			}
		});
	}

	private void handleClick(MouseEvent e) {
		int vColIndex = table.columnAtPoint(e.getPoint());
		int colIndex = table.getColumnModel().getColumn(vColIndex).getModelIndex();
		if (colIndex != columnIndex)
			return;
		int vRowIndex = table.rowAtPoint(e.getPoint());
		// A click below the last row gives -1 and is ignored.
		if (vRowIndex == -1)
			return;
		// The row passed on is a view index, and the cell value is read through the view row and
		// column.
		onRowClicked(vRowIndex, e);
		onCellClicked(table.getValueAt(vRowIndex, vColIndex));
	}

	protected void onCellClicked(Object value) {
	}

	protected void onRowClicked(int rowIndex, MouseEvent e) {
	}
}

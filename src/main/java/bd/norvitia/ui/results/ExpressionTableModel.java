/*
 * Table model over the project's expression table, with one row per given key and one column per
 * column name of that table. The names are kept in a sorted copy that is rebuilt on every change
 * notice and after each removal. Names ending in "(Clust)" mark cluster columns and are shown
 * without that suffix.
 */
package bd.norvitia.ui.results;

import app.norvitia.ExpressionTable;
import app.norvitia.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

public class ExpressionTableModel extends AbstractTableModel implements
		ChangeListener {

	private List<String> columns;
	private List<String> rows;
	private ExpressionTable model;

	public ExpressionTableModel(List<String> rows) {
		this.rows = rows;
		// The columns are loaded before registering, so they are already set when the first notice
		// arrives.
		model = Project.getInstance().getExpressionTable();
		reloadColumns();
		model.addListener(this);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		reloadColumns();
		// Columns may have been added or removed, so a structure change is fired, not a data
		// change.
		fireTableStructureChanged();
	}

	void setRows(List<String> rows) {
		// Fires no table event.
		this.rows = rows;
	}

	private void reloadColumns() {
		// Column names are sorted case-insensitively, so col indexes are into this sorted copy.
		columns = new ArrayList<String>(model.getColumnNames());
		Collections.sort(columns, String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		// Cells are looked up by key and column name, so sorting the names never mixes up values.
		return model.getValue(rows.get(row), columns.get(col));
	}

	@Override
	public String getColumnName(int col) {
		String column = columns.get(col);
		if (column.endsWith("(Clust)")) {
			// Cuts at the first "(Clust)": "Age(Clust)" gives "Age".
			return column.substring(0, column.indexOf("(Clust)"));
		}
		return column;
	}

	public boolean isClusterColumn(int col) {
		return columns.get(col).endsWith("(Clust)");
	}

	public void removeColumn(int col) {
		// Removes from the project by name, then rebuilds the sorted list from it.
		model.removeColumn(columns.remove(col));
		reloadColumns();
	}

	/**
	 * Returns the live list; reloadColumns replaces it, so a reference held by a caller can go
	 * stale.
	 */
	public List<String> getColumns() {
		return columns;
	}
}

/*
 * A TableModel view of another model that keeps every row but only the columns a subclass marks in
 * selectVisibleColumns. visibleIndexes maps each visible column to its source column and is
 * rebuilt whenever the source sends a HEADER_ROW event. Other source events are forwarded to this
 * model's own listeners, with the column index translated.
 */
package app.ui.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public abstract class FilteredTableModel implements TableModel {
	private TableModel source;
	/**
	 * Source indexes of the visible columns in ascending order, as the Arrays.binarySearch in the
	 * listener requires; example: flags true, false, true give 0, 2.
	 */
	private int[] visibleIndexes;

	/**
	 * A LinkedHashSet ignores a listener added twice and notifies in the order of adding.
	 */
	LinkedHashSet<TableModelListener> listeners = new LinkedHashSet<TableModelListener>();

	public FilteredTableModel(TableModel source) {
		this.source = source;
		source.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					// The mapping is rebuilt before the event is forwarded, so listeners already
					// see the new column set.
					updateVisibleColumns(FilteredTableModel.this.source);
				}

				// The event names a source column; it is forwarded under its visible index, and a
				// change to a hidden column changes nothing shown.
				int column = e.getColumn();
				if (column != TableModelEvent.ALL_COLUMNS) {
					column = Arrays.binarySearch(visibleIndexes, column);
					// Example with visible indexes 0, 2: a change to source column 2 goes out as
					// column 1, and one to source column 1 finds no match and is dropped.
					if (column < 0) {
						return;
					}
				}
				TableModelEvent ev = new TableModelEvent(FilteredTableModel.this, e.getFirstRow(), e.getLastRow(),
						column, e.getType());
				fireTableChanged(ev);
			}
		});
		// selectVisibleColumns runs here, inside this constructor, before a subclass's own field
		// initialisers have run.
		updateVisibleColumns(source);
	}

	private void fireTableChanged(TableModelEvent ev) {
		// Iterating a copy lets a listener add or remove listeners while the event is delivered.
		for (TableModelListener l : new ArrayList<TableModelListener>(listeners)) {
			l.tableChanged(ev);
		}
	}

	private void updateVisibleColumns(TableModel source) {
		boolean[] visible = selectVisibleColumns(source);
		int visibleCount = 0;
		for (boolean b : visible) {
			if (b)
				visibleCount++;
		}
		int[] v = new int[visibleCount];
		int currentIndex = 0;
		for (int i = 0; i < visible.length; i++) {
			if (visible[i])
				v[currentIndex++] = i;
		}
		visibleIndexes = v;
	}

	/**
	 * Returns one flag per source column; columns past the array's length are never shown.
	 */
	protected abstract boolean[] selectVisibleColumns(TableModel model);

	@Override
	public int getRowCount() {
		return source.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return visibleIndexes.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		// Column indexes here are visible indexes and are translated to source indexes; row
		// indexes pass through unchanged.
		return source.getColumnName(visibleIndexes[columnIndex]);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return source.getColumnClass(visibleIndexes[columnIndex]);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return source.isCellEditable(rowIndex, visibleIndexes[columnIndex]);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return source.getValueAt(rowIndex, visibleIndexes[columnIndex]);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		source.setValueAt(aValue, rowIndex, visibleIndexes[columnIndex]);
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		listeners.add(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		listeners.remove(l);
	}

	public TableModel getSource() {
		return source;
	}
}

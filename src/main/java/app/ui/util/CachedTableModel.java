/*
 * Wraps a TableModel and copies its cell values, editability, column classes and names into
 * arrays, so reads never reach the wrapped model. Events from the wrapped model refresh the copy
 * and are then passed on to this model's listeners. Writes go to the wrapped model and show up
 * here only after it fires an event.
 */
package app.ui.util;

import app.ui.table.ColumnStateTable;
import app.ui.table.SearchCodes;

import java.awt.EventQueue;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Provides support for cheap cell fetches
 */
public class CachedTableModel extends AbstractTableModel
{
	private TableModel model;
	private Object[][] cache;
	private boolean[][] editable;
	private Class<?>[] columnClasses;
	private String[] columnNames;

	public CachedTableModel(TableModel model)
	{
		this.model = model;
		this.model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e)
			{
				// This only warns; the cache is still updated on whatever thread fired the event.
				if (!EventQueue.isDispatchThread()) {
					new Throwable("TableMoldelEvent fired on worker thread").printStackTrace();
				}
				// Event types that SearchCodes rejects skip the cache refresh but are still
				// forwarded below.
				if (SearchCodes.isAllowed(e.getType())) {
					if (e.getType() == ColumnStateTable.EVENT_COLUMN_ADDED
							|| e.getType() == ColumnStateTable.EVENT_SORT_RESTORE) {
						reloadCache();
					} else {
						updateCells(e.getFirstRow(), e.getLastRow(), e.getColumn());
					}
				}
				fireTableChanged(e);
			}
		});
		// Fills the cache before any read. With ALL_COLUMNS this always takes the full reload,
		// even for an empty model where lastRow is -1.
		updateCells(0, this.model.getRowCount() - 1, TableModelEvent.ALL_COLUMNS);
	}

	public TableModel getModel()
	{
		return model;
	}

	private void updateCells(int firstRow, int lastRow, int column)
	{
		// A whole-row or whole-table change rebuilds everything. A single-column change copies
		// only rows firstRow to lastRow of that column; for example, rows 3 to 5 of column 2
		// copies three cells.
		if (column == TableModelEvent.ALL_COLUMNS) {
			reloadCache();
		} else {
			for (int row = firstRow; row <= lastRow; row++) {
				cache[row][column] = model.getValueAt(row, column);
			}
		}
	}

	private void reloadCache()
	{
		int rowCount = model.getRowCount();
		int columnCount = model.getColumnCount();

		// Cell editability, column classes and column names are cached
		// together with the values.
		cache = new Object[rowCount][columnCount];
		editable = new boolean[rowCount][columnCount];
		columnClasses = new Class[columnCount];
		columnNames = new String[columnCount];

		for (int row = 0; row < rowCount; row++) {
			for (int column = 0; column < columnCount; column++) {
				cache[row][column] = model.getValueAt(row, column);
				editable[row][column] = model.isCellEditable(row, column);
			}
		}
		for (int column = 0; column < columnCount; column++) {
			columnClasses[column] = model.getColumnClass(column);
			columnNames[column] = model.getColumnName(column);
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return cache[rowIndex][columnIndex];
	}

	public int getColumnCount()
	{
		// Row and column counts come from the cached arrays, so they keep the sizes from the last
		// full reload.
		return columnClasses.length;
	}

	public int getRowCount()
	{
		return cache.length;
	}

	@Override
	public Class getColumnClass(int column)
	{
		return columnClasses[column];
	}

	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return editable[row][column];
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		model.setValueAt(aValue, rowIndex, columnIndex);
	}

}

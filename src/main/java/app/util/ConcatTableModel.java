package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This treats one or more TableModels as a single, contiguous table.
 *
 * They must have the exact same column structure and types. It is up to the caller
 * to guarantee this. Column information is taken from the first model.
 *
 * Cell values, updates, etc. are delegated to the underlying model holding the row.
 * Any change in an underlying model is forwarded to the listeners as a change
 * of the whole table.
 */
public class ConcatTableModel implements TableModel
{
	private List<TableModel> models;
	private int [] rowOffsets;
	private HashSet<TableModelListener> listeners;

	/**
	 * Convenience version of the constructor that wraps {@link Arrays#asList}.
	 */
	public ConcatTableModel(TableModel ... tables)
	{
		this(Arrays.asList(tables));
	}

	/**
	 * The list of models is copied, but each model is shared and keeps the listener added here.
	 */
	public ConcatTableModel(List<TableModel> tables)
	{
		models = new ArrayList<TableModel>(tables);
		// rowOffsets[i] is the first global row of model i, and the last entry is the total row
		// count. Sizes 3, 0, 2 give {0, 3, 3, 5}.
		rowOffsets = new int[models.size() + 1];
		updateOffsets();
		listeners = new HashSet<TableModelListener>();
		for (int i = 0; i < models.size(); i ++) {
			models.get(i).addTableModelListener(listenerFor(i));
		}
	}

	private TableModelListener listenerFor(final int index)
	{
		return new TableModelListener() {
			public void tableChanged(TableModelEvent e)
			{
				// Offsets are recomputed before notifying, so listeners that query rows see the
				// new sizes.
				updateOffsets();
				TableModelEvent update;
				// Header-row events stay structure changes. Everything else becomes a data change
				// for the whole table.
				if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					update = new TableModelEvent(ConcatTableModel.this, TableModelEvent.HEADER_ROW);
				} else {
					update = new TableModelEvent(ConcatTableModel.this);
				}
				fireChanged(update);
			}
		};
	}

	private void fireChanged(TableModelEvent update)
	{
		// A HashSet holds each listener once, and the call order is unspecified.
		for (TableModelListener listener : listeners) {
			listener.tableChanged(update);
		}
	}

	private void updateOffsets()
	{
		int offset = 0;
		rowOffsets[0] = 0;
		for (int i = 0; i < models.size(); i++) {
			offset += models.get(i).getRowCount();
			rowOffsets[i+1] = offset;
		}
	}

	public int getRowCount()
	{
		return rowOffsets[rowOffsets.length - 1];
	}

	public int getColumnCount()
	{
		// Column information comes from the first model. With no models this throws.
		return models.get(0).getColumnCount();
	}

	public String getColumnName(int columnIndex)
	{
		return models.get(0).getColumnName(columnIndex);
	}

	public Class<?> getColumnClass(int columnIndex)
	{
		return models.get(0).getColumnClass(columnIndex);
	}

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		ModelLocator locator = new ModelLocator(rowIndex);
		return locator.model.isCellEditable(locator.localRow, columnIndex);
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		ModelLocator locator = new ModelLocator(rowIndex);
		return locator.model.getValueAt(locator.localRow, columnIndex);
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		ModelLocator locator = new ModelLocator(rowIndex);
		locator.model.setValueAt(aValue, locator.localRow, columnIndex);
	}

	public void addTableModelListener(TableModelListener l)
	{
		listeners.add(l);
	}

	public void removeTableModelListener(TableModelListener l)
	{
		listeners.remove(l);
	}

	public void clearListeners()
	{
		listeners.clear();
	}

	private class ModelLocator
	{
		TableModel model;
		int localRow;

		ModelLocator(int rowIndex)
		{
			// On a miss, binarySearch returns -(insertion point) - 1, so -index - 2 is the model
			// before the insertion point. With {0, 3, 3, 5}, row 4 gives insertion point 3 and so
			// model 2.
			int index = Arrays.binarySearch(rowOffsets, rowIndex);
			if (index < 0) {
				index = -index - 2;
			}
			// skip empty models that share the same offset
			while (index + 1 < models.size() && rowOffsets[index + 1] <= rowIndex) {
				index++;
			}
			model = models.get(index);
			// For {0, 3, 3, 5}, global row 3 lands in model 2 as local row 0, after the loop skips
			// the empty model 1.
			localRow = rowIndex - rowOffsets[index];
		}
	}
}

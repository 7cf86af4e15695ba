package app.ui.table;

import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A table model-driver class that can be configured to display data from one of
 * any number of compatible tables.
 */
public class CompositeTableModel<T extends TableModel>
	implements TableModel
{
	private List<T> models;
	private List<TableModelListener> listeners;
	protected int selectedIndex;
	private boolean fullEvents;

	/**
	 * CompositeTableModel constructor.
	 * @param models
	 * @param selectedIndex
	 * @param fullEvents
	 */
	public CompositeTableModel(T[] models, int selectedIndex, boolean fullEvents)
	{
		this(Arrays.asList(models), selectedIndex, fullEvents);
	}

	/**
	 * CompositeTableModel constructor.
	 * @param models
	 * @param selectedIndex
	 * @param fullEvents
	 */
	public CompositeTableModel(List<T> models, int selectedIndex,
			boolean fullEvents)
	{
		this.listeners = new java.util.ArrayList<TableModelListener>();
		// The list is copied, so later changes to the caller's list or array do not change which
		// models are available.
		this.models = new java.util.ArrayList<T>(models);
		this.selectedIndex = selectedIndex;
		this.fullEvents = fullEvents;

		// attach so the listeners get proper notifications
		TableModelListener modelListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e)
			{
				// Compared with equals, so a model equal to the selected one also has its events
				// forwarded.
				if (e.getSource().equals(getSelectedModel()))
				{
					TableModelEvent event = new TableModelEvent(
						CompositeTableModel.this, e.getFirstRow(), e.getLastRow(),
						e.getColumn(), e.getType());
					fireEvent(event);
				}
			}
		};
		for (TableModel model : models)
			model.addTableModelListener(modelListener);
	}

	/**
	 * Sets the currently-selected model index.
	 * @param index
	 */
	public void setSelectedIndex(int index)
	{
		// Setting the same index fires nothing. The index is not range-checked; a bad index fails
		// at the next getSelectedModel call.
		if (this.selectedIndex != index)
		{
			this.selectedIndex = index;
			// fullEvents fires an all-rows data change. Otherwise a HEADER_ROW event reports that
			// the table structure changed.
			if (this.fullEvents)
				this.fireEvent(new TableModelEvent(this));
			else
				this.fireEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
		}
	}

	/**
	 * Propagates the given table model event to all listeners of this
	 * CompositeTableModel.
	 * @param event
	 */
	private void fireEvent(TableModelEvent event)
	{
		for (TableModelListener listener : this.listeners)
			listener.tableChanged(event);
	}

	/**
	 * Returns the table model corresponding to the currently selected index.
	 * @return the selected model
	 */
	public T getSelectedModel()
	{
		return this.models.get(this.selectedIndex);
	}

	/**
	 * Overrides method from TableModel interface. Returns the row count for the
	 * currently selected table model.
	 */
	public int getRowCount()
	{
		return this.getSelectedModel().getRowCount();
	}

	/**
	 * Overrides method from TableModel interface. Returns the column count for
	 * the currently selected table model.
	 */
	public int getColumnCount()
	{
		return this.getSelectedModel().getColumnCount();
	}

	/**
	 * Overrides method from TableModel interface. Returns the column name for
	 * the indicated column index of the currently selected table model.
	 */
	public String getColumnName(int column)
	{
		return this.getSelectedModel().getColumnName(column);
	}

	/**
	 * Overrides method from TableModel interface. Returns the column class for
	 * the indicated column index of the currently selected table model.
	 */
	public Class<?> getColumnClass(int column)
	{
		return this.getSelectedModel().getColumnClass(column);
	}

	/**
	 * Overrides method from TableModel interface.
	 */
	public boolean isCellEditable(int row, int column)
	{
		return this.getSelectedModel().isCellEditable(row, column);
	}

	/**
	 * Overrides method from TableModel interface. Returns the value for the given
	 * row and column indices of this composite table model.
	 */
	public Object getValueAt(int row, int column)
	{
		return this.getSelectedModel().getValueAt(row, column);
	}

	/**
	 * Overrides method from TableModel interface. Sets the value for the given
	 * row and column indices of this composite table model.
	 */
	public void setValueAt(Object value, int row, int column)
	{
		this.getSelectedModel().setValueAt(value, row, column);
	}

	/**
	 * Overrides method from TableModel interface. Adds a listener to this composite
	 * table model. Table model events fired by this model will be passed along to
	 * all its registered listeners.
	 */
	public void addTableModelListener(TableModelListener l)
	{
		// The same listener can be added twice and will then be notified twice. remove takes out
		// only one entry.
		listeners.add(l);
	}

	/**
	 * Overrides method from TableModel interface.
	 */
	public void removeTableModelListener(TableModelListener l)
	{
		listeners.remove(l);
	}
}

/*
 * Wraps another TableModel and forwards every data call (counts, names, classes, values, edits)
 * straight to it, while keeping its own listener set. At construction it registers one listener on
 * the inner model and re-fires each change with the wrapper as the source. This way, code
 * listening to the wrapper never sees the inner model. A ColumnStateTable.SortEvent is rebuilt as
 * a SortEvent with the same column names. Any other event is copied by row range, column and type.
 */
package app.tablemodel;

import app.ui.table.ColumnStateTable;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TableModelWrapper implements TableModel {
    /**
     * A HashSet, so adding the same listener twice registers it once, and the order in which
     * listeners are notified is not fixed.
     */
    Set<TableModelListener> listeners = new HashSet<TableModelListener>();
    private TableModel model;
    
    public TableModelWrapper(TableModel model) {
        this.model = model;
        // The anonymous listener refers to the wrapper, so the inner model keeps the wrapper
        // reachable while this listener is registered.
        this.model.addTableModelListener(new TableModelListener() {
            
            @Override
            public void tableChanged(TableModelEvent e) {
                // The event is rebuilt with this wrapper as its source, so listeners see the
                // wrapper and not the inner model; a sort event keeps its column names.
                fireTableChanged(e instanceof ColumnStateTable.SortEvent
                        ? new ColumnStateTable.SortEvent(TableModelWrapper.this, ((ColumnStateTable.SortEvent) e).columnNames)
                        : new TableModelEvent(TableModelWrapper.this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
            }
        });
    }
    
    private void fireTableChanged(TableModelEvent e) {
        // Listeners must not add or remove listeners from inside tableChanged. The set is iterated
        // directly, and HashSet's iterator fails fast with a ConcurrentModificationException.
        for (TableModelListener listener : listeners) {
            listener.tableChanged(e);
        }
        
    }

    @Override
    public int getRowCount() {
        return model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return model.getColumnName(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return model.getColumnClass(columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return model.isCellEditable(rowIndex, columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return model.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // The edit goes to the inner model; any change event that model fires comes back through
        // the listener registered in the constructor.
        model.setValueAt(value, rowIndex, columnIndex);
    }

    @Override
    public void addTableModelListener(TableModelListener listener) {
        // Only the wrapper's own set changes; the inner model still holds just the one listener
        // added in the constructor.
        listeners.add(listener);
    }

    @Override
    public void removeTableModelListener(TableModelListener listener) {
        listeners.remove(listener);
    }

}

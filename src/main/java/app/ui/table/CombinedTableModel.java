/*
 * Shows the columns of two table models side by side, the first model's columns then the second's,
 * optionally reordered or narrowed by a column map. The row count is the larger of the counts of
 * the models chosen by mode. Cells past a model's own rows read as null and reject edits. Every
 * change in either model reaches this model's listeners as a structure change.
 */
package app.ui.table;

import app.util.Pair;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Presents the two models concatenated horizontally, optionally performing row union.
 */
public class CombinedTableModel implements TableModel
{
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public static final int MODE_BOTH = MODE_FIRST | MODE_SECOND;

    private TableModel firstModel, secondModel;
    private int mode;

    private Set<TableModelListener> listeners = new HashSet<TableModelListener>();
    /**
     * Held in a field so the listener registered through the wrapper stays reachable for as long
     * as this model is.
     */
    private TableModelListener modelListener;

    private int[] columnMap;

    public CombinedTableModel(TableModel _first, TableModel _second)
    {
        this(_first, _second, MODE_BOTH);
    }

    public CombinedTableModel(TableModel _first, TableModel _second, int _mode)
    {
        firstModel = _first;
        secondModel = _second;
        mode = _mode;

        modelListener = new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                fireChanged(e);
            }
        };
        WeakTableModelListener wl = new WeakTableModelListener(modelListener);
        firstModel.addTableModelListener(wl);
        secondModel.addTableModelListener(wl);
    }

    private void fireChanged(TableModelEvent e)
    {
        // Whatever the source event, listeners get a HEADER_ROW event, which JTable treats as a
        // change of structure, so column count and names are read again.
        TableModelEvent ev = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
        for(TableModelListener l : listeners)
            l.tableChanged(ev);
    }

    public int getRowCount()
    {
        // A model left out of mode counts as zero rows: first 10 and second 7 give 10 in MODE_BOTH
        // and 7 in MODE_SECOND, while both models' columns still appear.
        return Math.max((mode & MODE_FIRST) != 0 ? firstModel.getRowCount() : 0,
                        (mode & MODE_SECOND) != 0 ? secondModel.getRowCount() : 0);
    }

    public int getColumnCount()
    {
        if(columnMap != null)
            return columnMap.length;
        return firstModel.getColumnCount() + secondModel.getColumnCount();
    }

    public String getColumnName(int columnIndex)
    {
        Pair<TableModel, Integer> tm = resolve(columnIndex);
        return tm.first.getColumnName(tm.second);
    }

    public Class<?> getColumnClass(int columnIndex)
    {
        Pair<TableModel, Integer> tm = resolve(columnIndex);
        return tm.first.getColumnClass(tm.second);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        Pair<TableModel, Integer> tm = resolve(columnIndex);
        // The padding rows past the end of the owning model take no edits (setValueAt refuses them).
        return rowIndex < tm.first.getRowCount() && tm.first.isCellEditable(rowIndex, tm.second);
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Pair<TableModel, Integer> tm = resolve(columnIndex);
        return rowIndex >= tm.first.getRowCount() ? null :
            tm.first.getValueAt(rowIndex, tm.second);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        Pair<TableModel, Integer> tm = resolve(columnIndex);
        if(rowIndex >= tm.first.getRowCount())
            throw new IllegalArgumentException();
        tm.first.setValueAt(aValue, rowIndex, tm.second);
    }

    /**
     * Each entry is a combined column index and null restores the plain order; no event is fired
     * here, so listeners are not told of the change.
     */
    public void setColumnMap(int[] cmap)
    {
        columnMap = cmap;
    }

    public void addTableModelListener(TableModelListener l)
    {
        listeners.add(l);
    }

    public void removeTableModelListener(TableModelListener l)
    {
        listeners.remove(l);
    }

    protected Pair<TableModel, Integer> resolve(int columnIndex)
    {
        // With a first model of 3 columns, combined index 4 resolves to column 1 of the second
        // model; with the map {4, 0}, view column 0 resolves the same way.
        if(columnMap != null)
            columnIndex = columnMap[columnIndex];
        if(columnIndex < firstModel.getColumnCount())
            return Pair.of(firstModel, columnIndex);
        else
            return Pair.of(secondModel, columnIndex - firstModel.getColumnCount());
    }
}

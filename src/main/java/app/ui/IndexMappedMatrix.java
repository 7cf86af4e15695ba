/*
 * Presents another TableData with rows and columns reordered or filtered: each view index goes
 * through an optional int map to a source index before every lookup. A null map means identity, so
 * that dimension matches the source. Changes in the source and calls to setRowMap or setColumnMap
 * both notify this view's own listeners.
 */
package app.ui;

import app.util.IndexedView;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IndexMappedMatrix<R, C> implements TableData<R, C> {

    private TableData<R, C> source;
    private int[] rowMap;
    private int[] columnMap;
    HashSet<ChangeListener> listeners = new HashSet<ChangeListener>();

    public IndexMappedMatrix(TableData<R, C> source) {

        this.source = source;
        // This listener is never removed from the source, so the view forwards each source change
        // for as long as the source holds it.
        this.source.addListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                notifyListeners();
            }
        });
    }

    /**
     * The array is kept as given, not copied. Entry i names the source row shown at view row i, so
     * {2, 0} shows source row 2, then row 0, and hides row 1; null restores identity.
     */
    public void setRowMap(int[] source) {

        this.rowMap = source;
        notifyListeners();
    }

    public void setColumnMap(int[] source) {

        this.columnMap = source;
        notifyListeners();
    }

    private void notifyListeners() {

        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners) {

            l.stateChanged(e);
        }
    }

    @Override
    public C getColumnValue(int columnIndex) {

        return source.getColumnValue(toSourceColumn(columnIndex));
    }

    @Override
    public R getRowValue(int rowIndex) {

        return source.getRowValue(toSourceRow(rowIndex));
    }

    /**
     * With a map set, a view index outside the map throws ArrayIndexOutOfBoundsException; with no
     * map it passes to the source unchanged.
     */
    public int toSourceRow(int rowIndex) {

        return rowMap == null ? rowIndex : rowMap[rowIndex];
    }

    public int toSourceColumn(int columnIndex) {

        return columnMap == null ? columnIndex : columnMap[columnIndex];
    }

    public Set<Integer> mapColumnSet(Set<Integer> sourceColumns) {

        return remapIndices(columnMap, sourceColumns);
    }

    public Set<Integer> mapRowSet(Set<Integer> sourceRows) {

        return remapIndices(rowMap, sourceRows);
    }

    /**
     * Turns source indices into view indices, and serves columns as well despite the parameter
     * name. With map {2, 0, 2} and input {2} the result is {0, 2}, since both view positions show
     * source 2; indices missing from the map are dropped. Null input gives null, and no map gives
     * a copy.
     */
    private static Set<Integer> remapIndices(int[] map, Set<Integer> sourceRows) {

        if (sourceRows == null) {
            return null;
        }
        if (map == null) {
            return new HashSet<Integer>(sourceRows);
        }
        Set<Integer> rows = new HashSet<Integer>();
        for (int r = 0; r < map.length; r++) {
            if (sourceRows.contains(map[r])) {
                rows.add(r);
            }
        }
        return rows;
    }

    @Override
    public int getRowCount() {

        // With a map set, the view size is the map length and does not depend on the source size.
        if (rowMap == null) {
            return source.getRowCount();
        } else {
            return rowMap.length;
        }
    }

    @Override
    public int getColumnCount() {

        if (columnMap == null) {
            return source.getColumnCount();
        } else {
            return columnMap.length;
        }
    }

    @Override
    public Color getColor(int row, int column) {

        return source.getColor(toSourceRow(row), toSourceColumn(column));
    }

    @Override
    public void addListener(ChangeListener listener) {

        listeners.add(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {

        listeners.remove(listener);
    }

    @Override
    public List<C> getColumns() {

        List<C> sourceCols = source.getColumns();
        if (columnMap == null) {
            return sourceCols;
        } else {
            // The source list is wrapped in an IndexedView with the column map rather than copied
            // into a new list.
            return new IndexedView<C>(sourceCols, columnMap);
        }
    }

    @Override
    public List<R> getRows() {

        List<R> sourceRows = source.getRows();
        if (rowMap == null) {
            return sourceRows;
        } else {
            return new IndexedView<R>(sourceRows, rowMap);
        }
    }

    @Override
    public double getValue(int row, int column) {

        return source.getValue(toSourceRow(row), toSourceColumn(column));
    }

    @Override
    public String getTooltip(int row, int column) {

        return source.getTooltip(toSourceRow(row), toSourceColumn(column));
    }
}

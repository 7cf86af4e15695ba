package ui.table.groupable;

import app.ui.table.Selectable;
import app.ui.table.Sortable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Sorted Table model built around an existing table model.
 * It does not sort the model and does not change the order of rows,
 * instead it translates the specified row numbers to the row numbers
 * stored in the array inside the table model; situable for big tables.
 * Disadvantage - extra time needed for double translation of the row number.
 */
public class SortedTableModel extends GroupableTableModel implements Selectable {

    // The wrapped model
    TableModel model;

    // Listener to notify Table when model is swapped
    GroupListener groupListener;

    // Given class, find the comparator for it if column is not specified
    private HashMap<Class, Comparator> comparators;

    // Sorted row information: row[i] tells where is the row displayed at position i is taken from model.
    private RowRef[] sortedRows;

    // Temporary storage of new sort order
    private RowRef[] pendingRows;

    // Whether the wrapped model compares the cells itself
    private boolean groupedCompare;

    //-----------------------------------------------------------------------------------------------------

    protected static final Comparator STRING_COMPARATOR = new Comparator() {
        // Case-insensitive on toString. compareByKeys has already handled null values before this
        // is called.
        public int compare(Object s1, Object s2) {
            return s1.toString().compareToIgnoreCase(s2.toString());
        }
    };

    protected static final Comparator COMPARABLE_COMPARATOR = new Comparator() {
        public int compare(Object s1, Object s2) {
            // Null and the empty string count as equal and sort before any other value.
            if (isEmptyValue(s1))
                return isEmptyValue(s2) ? 0 : -1;
            else
                return isEmptyValue(s2) ? 1 : ((Comparable)s1).compareTo(s2);
        }
        private boolean isEmptyValue(Object s) {
            return s == null || (s instanceof String) && ((String)s).length() == 0;
        }
    };

    //-----------------------------------------------------------------------------------------------------

    public SortedTableModel(TableModel model) {
        this.model = model;
        sortState = new SortState();
        comparators = new HashMap<>();
        setGroupColumns(new ArrayList(0));

        // Handle table structure change
        this.model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Any change in the wrapped model drops the mapping, so getRowCount does not
                // compare against a stale length. The mapping is rebuilt on the next toModelRow.
                sortedRows = null;
                // A HEADER_ROW first row marks a structure change, which also discards all sort
                // keys.
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    // Table structure change will reset sort order
                    sortState.clearSortKeys();
                    sortedRows = null;
                }
                fireTableChanged(e);
            }
        });
    }

    @Override
    public boolean addGroupWithComparator(int i, int dir, Comparator comparator) {
        throw new IllegalStateException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public boolean addSortKey(int column, int direction, int phase) {
        // The result of updateSortKey is not checked, and this always returns true. The new order
        // waits in pendingRows until fireTableDataChanged.
        sortState.updateSortKey(column, direction, phase);
        pendingRows = buildSortedRows();
        return true;
    }

    @Override
    public boolean replaceSortKey(int column, int direction, int phase) {
        // Clearing first makes the given key the only one.
        sortState.clearSortKeys();
        return addSortKey(column, direction, phase);
    }

    @Override
    public void addSwapListener(GroupListener groupListener) {
        this.groupListener = groupListener;
    }



    //-----------------------------------------------------------------------------------------------------

    @Override
    public int sortByColumn(int i, int j) {
        throw new IllegalStateException(UNSUPPORTED_MESSAGE);
    }

    //-------------------------------------------------------------------------------------------- table model

    @Override
    public void addSwapListener(Sortable.SwapListener listener) {}

    public int getRowCount() {
        // The mapping must cover exactly the model's rows. It throws if the row count changed
        // without a change event reaching this model.
        if (sortedRows != null  &&  model.getRowCount() != sortedRows.length)
            throw new IllegalStateException("mod = " + model.getRowCount() + " mapping = " + sortedRows.length);
        return model.getRowCount();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int columnIndex) {
        return model.getColumnName(columnIndex);
    }

    public Class<?> getColumnClass(int columnIndex) {
        return model.getColumnClass(columnIndex);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return model.isCellEditable(toModelRow(rowIndex), columnIndex);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return model.getValueAt(toModelRow(rowIndex), columnIndex);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        model.setValueAt(aValue, toModelRow(rowIndex), columnIndex);
    }

    public void addTableModelListener(TableModelListener l) {
        super.addTableModelListener(l);
    }

    public void removeTableModelListener(TableModelListener l) {
        super.removeTableModelListener(l);
    }


    /**
     * Specify a comparator for a given column class.
     * @param comparator null to remove
     */
    public void setColumnComparator(Class c, Comparator comparator) {
        if (comparator == null)
            comparators.remove(c);
        else
            comparators.put(c, comparator);
    }

    protected Comparator getColumnComparator(int col) {
        // Lookup order is: comparator registered for the exact class, then Comparable handling,
        // then string comparison. Subclasses of a registered class are not matched.
        Class c = model.getColumnClass(col);
        Comparator comparator = comparators.get(c);
        if (comparator != null)
            return comparator;
        if (Comparable.class.isAssignableFrom(c))
            return COMPARABLE_COMPARATOR;
        return STRING_COMPARATOR;
    }

    private RowRef[] buildSortedRows() {
        // Special case - let the model compare the cells
        groupedCompare = GroupCellComparator.class.isAssignableFrom(model.getClass());
        // Temp array of sorted rows referenced by model row #, inside table model
        int n = model.getRowCount();
        RowRef[] rows = new RowRef[n];
        for (int i = 0; i < n; i++)
            rows[i] = new RowRef(i);
        // With no sort keys the mapping is the identity.
        if (sortState.hasSortKeys())
            Arrays.sort(rows); // sort all rows, may take a while
        return rows;
    }

    public void resortRows() {
        pendingRows = buildSortedRows();
    }

    public void fireTableDataChanged() {
        if (pendingRows != null) {
            // The pending order is installed only here, so the new row order and the data event
            // reach listeners together.
            sortedRows = pendingRows;
            pendingRows = null;
        }
        super.fireTableDataChanged();
    }

    public int toModelRow(int r) {
        if (sortedRows == null)
            sortedRows = buildSortedRows(); // built lazily on first use
        // r must lie in 0..getRowCount()-1.
        return sortedRows[r].row;
    }

    //-----------------------------------------------------------------------------------------------------------

    public void setSelecting(boolean selecting) {
        // A wrapped model that is not Selectable makes this a no-op.
        if (Selectable.class.isAssignableFrom(model.getClass()))
            ((Selectable)model).setSelecting(selecting);
    }

    public void commitSelection() {
        if (Selectable.class.isAssignableFrom(model.getClass()))
            ((Selectable)model).commitSelection();
    }

    /**
     * A class referencing a row in the model table.
     */
    private class RowRef implements Comparable {
        private int row;

        public RowRef(int row) {
            this.row = row;
        }

        public int compareTo(Object o) {
            // Checked on every comparison so the whole sort uses the mode chosen by
            // buildSortedRows.
            if (groupedCompare)
                return compareByCells(o);
            else
                return compareByKeys(o);
        }

        public int compareByKeys(Object o) {
            List keys = sortState.getSortKeys();
            int i1 = row;
            int i2 = ((RowRef) o).row;

            // Keys apply in order and the first nonzero result decides. A null cell sorts first
            // before direction is applied, so it comes last in a descending sort.
            for (int i = 0; i < keys.size(); i++) {
                SortState.SortKey key = (SortState.SortKey) keys.get(i);
                int col = key.column;
                int group = key.mode;

                Object s1 = model.getValueAt(i1, col);
                Object s2 = model.getValueAt(i2, col);

                int result;
                if (s1 == null && s2 == null) {
                    result = 0;
                } else if (s1 == null) {
                    result = -1;
                } else if (s2 == null) {
                    result = 1;
                } else {

                // Mode -1 compares plain values. Any other mode requires both cells to be
                // GroupableColumn, compared with c1's comparator for that level.
                if (group == -1)
                    result = getColumnComparator(col).compare(s1, s2);
                else {
                    GroupableColumn c1 = (GroupableColumn) s1;
                    GroupableColumn c2 = (GroupableColumn) s2;
                    result = c1.getGroupComparator(group).compare(c1, c2);
                }
                }
                if (result != 0) {
                    // -1 means descending
                    return key.direction == -1 ? -result : result;
                }
            }
            return 0;
        }

        public int compareByCells(Object o) {
            List keys = sortState.getSortKeys();
            int i1 = row;
            int i2 = ((RowRef) o).row;

            for (int i = 0; i < keys.size(); i++) {
                SortState.SortKey key = (SortState.SortKey) keys.get(i);
                int col = key.column;
                int group = key.mode;

                // The model compares the cells itself, including any null handling.
                int result = ((GroupCellComparator)model).compareCells(col, group, i1, i2);
                if (result != 0) {
                    // -1 means descending
                    return key.direction == -1 ? -result : result;
                }
            }
            return 0;
        }

    }


}

/*
 * Presents a wrapped table model in sorted row order through a lazy view-to-model index array that
 * every row access goes through. Sort keys are model column numbers with directions. A change to
 * the keys or to the data clears the arrays, and getViewToModel rebuilds them on the next access
 * by sorting row numbers with compareRows, which uses the comparators set for each class. A
 * listener on the wrapped model clears the mapping and fires the model's events again in view
 * terms. The class also holds a shared value with change listeners, and swap listeners that hear
 * of header sorts.
 */
package app.ui.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A view of a table model with its rows in sorted order. The wrapped model is left as it is: this
 * model keeps a mapping from view rows to model rows, built on first use after the sort keys or
 * the data change.
 * <p>
 * Rows are ordered by a list of sort keys, the first deciding and each later one breaking ties.
 * With no keys the rows stay in model order. A column compares with the comparator set for its
 * class (or a superclass of it); failing that, Comparable values compare naturally and any other
 * values by their text, ignoring case. Without a set comparator, nulls sort first.
 * <p>
 * Sort keys set through {@link #sortColumn}, {@link #setSortKey} and {@link #addSort} take effect
 * with the next {@link #fireTableDataChanged}, so several keys can be set with one refresh. A
 * click on an attached table header sorts at once.
 */
public class TableSorter extends AbstractTableModel implements Sortable, HeaderAwareModel {

    private static final long serialVersionUID = 1L;

    /**
     * Compares String arrays element by element, ignoring case; a shorter array that is a prefix
     * of a longer one comes first, and null comes before any array.
     */
    public static final Comparator<String[]> STRING_ARRAY_COMPARATOR = new Comparator<String[]>() {
        @Override
        public int compare(String[] a1, String[] a2) {
            if (a1 == null || a2 == null) {
                return a1 == a2 ? 0 : (a1 == null ? -1 : 1);
            }
            int n = Math.min(a1.length, a2.length);
            for (int i = 0; i < n; i++) {
                String s1 = a1[i];
                String s2 = a2[i];
                // A null element sorts before a string at the same index, and two nulls count as
                // equal and the loop moves on.
                if (s1 == null || s2 == null) {
                    if (s1 != s2) {
                        return s1 == null ? -1 : 1;
                    }
                    continue;
                }
                int result = s1.compareToIgnoreCase(s2);
                if (result != 0) {
                    return result;
                }
            }
            // Reached only when all shared elements are equal. For example, {"a"} against {"A",
            // "b"} gives 1 - 2, which is negative, so the shorter array comes first.
            return a1.length - a2.length;
        }
    };

    private static final Comparator<Object> NATURAL_COMPARATOR = new Comparator<Object>() {
        @SuppressWarnings("unchecked")
        @Override
        public int compare(Object o1, Object o2) {
            // Called only from compareRows, after it has checked that o1 is Comparable and o2 is
            // an instance of o1's class.
            return ((Comparable<Object>) o1).compareTo(o2);
        }
    };

    private static final Comparator<Object> TEXT_COMPARATOR = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            // The fallback when the values have no common natural order. Mixed types compare by
            // toString, so "Apple" and "apple" tie.
            return o1.toString().compareToIgnoreCase(o2.toString());
        }
    };

    /** One sort key: a model column and its direction, {@link #ASCENDING} or {@link #DESCENDING}. */
    private class SortKey {
        private final int column;
        private final int direction;
        // the column's name when the key was made, by which the key finds its column again
        private final String name;

        public SortKey(int column, int direction) {
            this.column = column;
            this.direction = direction;
            // The name is read from the wrapped model now, so keys can only be made once a model
            // is set; a negative column gets no name.
            this.name = column < 0 ? null : tableModel.getColumnName(column);
        }

        public int getColumn() {
            return column;
        }

        public int getDirection() {
            return direction;
        }
    }

    /**
     * The wrapped model; it is null after the no-argument constructor until setTableModel is
     * called.
     */
    protected TableModel tableModel;

    private final List<SortKey> sortKeys = new ArrayList<SortKey>();
    /**
     * Checked only by sortByColumn, the path the header uses; the other sort methods ignore it.
     */
    private boolean sortingEnabled = true;
    /**
     * A LinkedHashMap, so the superclass search in getComparator tries classes in the order they
     * were first set.
     */
    private final Map<Class<?>, Comparator<?>> comparators = new LinkedHashMap<Class<?>, Comparator<?>>();
    private final List<SwapListener> swapListeners = new ArrayList<SwapListener>();
    private final List<ChangeListener> valueListeners = new ArrayList<ChangeListener>();

    // a value shared with linked views, e.g. the item picked in one of them
    private Object value;

    // viewToModel[v] is the model row shown at view row v; null until next needed
    private int[] viewToModel;
    // the inverse of viewToModel
    private int[] modelToView;

    /**
     * Registered on the wrapped model by setTableModel; it translates the model's events into this
     * model's view.
     */
    private final TableModelListener modelListener = new TableModelListener() {
        @Override
        public void tableChanged(TableModelEvent e) {
            if (e.getType() == ColumnStateTable.EVENT_SORT_RESTORE) {
                // the model dropped the event's column, and a key on it with it
                removeColumn(e.getColumn());
            }
            // The mapping is cleared on every event, so the next access sorts again against the
            // model's new rows.
            clearMapping();
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                // a new structure may have other columns, so the keys no longer apply
                sortKeys.clear();
                fireTableChanged(new TableModelEvent(TableSorter.this, TableModelEvent.HEADER_ROW));
            } else if (e instanceof ColumnStateTable.SortEvent) {
                // the model may have rebuilt its columns in the new order, so each key follows its
                // column by name
                for (int i = 0; i < sortKeys.size(); i++) {
                    sortKeys.set(i, new SortKey(findColumn(sortKeys.get(i).name), sortKeys.get(i).getDirection()));
                }
                fireTableChanged(new ColumnStateTable.SortEvent(TableSorter.this, ((ColumnStateTable.SortEvent) e).columnNames));
            } else if (!isSorting() || e.getLastRow() < e.getFirstRow()) {
                // unsorted rows are the model's own, and an event on no rows (a column's) names
                // none, so the event holds as it is
                fireTableChanged(new TableModelEvent(TableSorter.this, e.getFirstRow(), e.getLastRow(),
                        e.getColumn(), e.getType()));
            } else {
                // Sorted rows may have moved anywhere, so an event on a range of rows is widened
                // to a change of all data.
                fireTableChanged(new TableModelEvent(TableSorter.this));
            }
        }
    };

    public TableSorter() {
    }

    public TableSorter(TableModel tableModel) {
        setTableModel(tableModel);
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public void setTableModel(TableModel tableModel) {
        if (this.tableModel != null) {
            // The listener moves from the old model to the new one, so events from a dropped model
            // no longer reach this one.
            this.tableModel.removeTableModelListener(modelListener);
        }
        this.tableModel = tableModel;
        if (tableModel != null) {
            tableModel.addTableModelListener(modelListener);
        }
        // The keys are column numbers of the old model, so they are dropped with it.
        sortKeys.clear();
        clearMapping();
        fireTableStructureChanged();
    }

    public TableModel getBaseModel() {
        return tableModel;
    }

    public TableModel getWrappedModel() {
        return tableModel;
    }

    public TableModel getSourceModel() {
        return tableModel;
    }

    // ---- header ------------------------------------------------------------------------------

    /**
     * Lets clicks on the header sort the rows, and shows the sort direction in it.
     */
    public void setTableHeader(JTableHeader header) {
        // The renderer is not kept here; this model only hands itself and the header to it.
        new SortHeaderRenderer(header, this);
    }

    @Override
    public void configureHeader(JTableHeader header) {
        setTableHeader(header);
    }

    public void attachHeader(JTableHeader header) {
        setTableHeader(header);
    }

    public void installHeader(JTableHeader header) {
        setTableHeader(header);
    }

    public void notifySaved(JTableHeader header) {
        setTableHeader(header);
    }

    // ---- comparators -------------------------------------------------------------------------

    /**
     * Sets the comparator for columns of the given class and its subclasses; null removes it.
     */
    public void setComparator(Class<?> type, Comparator<?> comparator) {
        if (comparator == null) {
            // Only the entry for this exact class is removed, so a comparator set for a superclass
            // still applies.
            comparators.remove(type);
        } else {
            comparators.put(type, comparator);
        }
    }

    public void setColumnComparator(Class<?> type, Comparator<?> comparator) {
        setComparator(type, comparator);
    }

    /**
     * The comparator set for columns of exactly the given class, or null.
     */
    public Comparator<?> getComparator(Class<?> type) {
        return comparators.get(type);
    }

    @SuppressWarnings("unchecked")
    protected Comparator<Object> getComparator(int column) {
        Class<?> type = tableModel.getColumnClass(column);
        // An exact match wins; otherwise the first entry set whose class is a superclass or
        // interface of the column class is used. For example, with comparators set for Number and
        // then Integer, an Integer column uses its own comparator and a Long column falls to
        // Number.
        Comparator<?> comparator = comparators.get(type);
        if (comparator == null) {
            for (Map.Entry<Class<?>, Comparator<?>> e : comparators.entrySet()) {
                if (e.getKey().isAssignableFrom(type)) {
                    comparator = e.getValue();
                    break;
                }
            }
        }
        // Null when nothing matches, which sends compareRows to the natural order or the text
        // order.
        return (Comparator<Object>) comparator;
    }

    // ---- sort keys ---------------------------------------------------------------------------

    public boolean isSorting() {
        // Sorting means at least one key is set. With none, rows keep model order and row events
        // pass through unchanged.
        return !sortKeys.isEmpty();
    }

    public int getSortCount() {
        return sortKeys.size();
    }

    public int getSortColumn(int i) {
        return sortKeys.get(i).getColumn();
    }

    public String getSortColumnName(int i) {
        return tableModel.getColumnName(getSortColumn(i));
    }

    public int getSortDirection(int i) {
        return sortKeys.get(i).getDirection();
    }

    /**
     * Makes the column a sort key with the given direction, after the keys already set; a column
     * that is a key already gets the new direction in its place. {@link #NONE} removes it.
     */
    public void addSort(int column, int direction) {
        int index = -1;
        // An existing key on the column is replaced instead of being added a second time.
        for (int i = 0; i < sortKeys.size(); i++) {
            if (sortKeys.get(i).getColumn() == column) {
                index = i;
                break;
            }
        }
        if (direction == NONE) {
            if (index >= 0) {
                sortKeys.remove(index);
            }
        } else if (index >= 0) {
            // The key keeps its place in the order, so changing the direction of a secondary key
            // leaves it secondary.
            sortKeys.set(index, new SortKey(column, direction));
        } else {
            sortKeys.add(new SortKey(column, direction));
        }
        // Clearing the mapping alone means a view that reads rows before the event already sees
        // the new order.
        clearMapping();
    }

    /**
     * Makes the column the only sort key; the rows follow at the next data change.
     */
    public void setSortingStatus(int column, int direction) {
        setSortKey(column, direction);
    }

    public void sortColumn(int column, int direction) {
        addSort(column, direction);
    }

    /**
     * Makes the column the only sort key.
     */
    public void setSortKey(int column, int direction) {
        sortKeys.clear();
        addSort(column, direction);
    }

    /**
     * Sorts by the columns in order, all in the one direction.
     */
    public void sortBy(int[] columns, int direction) {
        sortKeys.clear();
        // addSort drops repeats, so columns {2, 0, 2} give keys on 2 and then 0. A direction of
        // NONE leaves no keys at all.
        for (int column : columns) {
            addSort(column, direction);
        }
    }

    /**
     * Lets clicks on the header sort the rows, or, with false, makes them leave the order alone.
     */
    public void setSortingEnabled(boolean enabled) {
        sortingEnabled = enabled;
    }

    public void clearSort() {
        sortKeys.clear();
        clearMapping();
    }

    /**
     * Sorts by the column alone, at once, and tells the swap listeners. Returns the direction
     * now in force.
     */
    @Override
    public int sortByColumn(int column, int direction) {
        if (!sortingEnabled) {
            // With sorting turned off, the keys are left untouched, NONE is returned and nothing
            // is fired.
            return NONE;
        }
        setSortKey(column, direction);
        // Fired before the swap listeners are told, so they see the rows already in the new order.
        fireTableDataChanged();
        // Iterates over a copy, so a listener may add listeners while it is being told.
        for (SwapListener l : new ArrayList<SwapListener>(swapListeners)) {
            l.onSwap(column, direction);
        }
        return direction;
    }

    @Override
    public void addSwapListener(SwapListener listener) {
        swapListeners.add(listener);
    }

    // ---- linked value ------------------------------------------------------------------------

    public Object getValue() {
        return value;
    }

    /**
     * Sets the value shared with linked views; the change listeners hear of a new value only.
     */
    public void setValue(Object value) {
        // Compares with equals, so an equal but distinct object is not stored and fires nothing.
        // Null to null is no change.
        if (value == null ? this.value == null : value.equals(this.value)) {
            return;
        }
        this.value = value;
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : new ArrayList<ChangeListener>(valueListeners)) {
            l.stateChanged(event);
        }
    }

    public void addListener(ChangeListener listener) {
        valueListeners.add(listener);
    }

    public void addChangeListener(ChangeListener listener) {
        addListener(listener);
    }

    public void removeListener(ChangeListener listener) {
        valueListeners.remove(listener);
    }

    // ---- row mapping -------------------------------------------------------------------------

    private void clearMapping() {
        // Drops both arrays together, so modelToView never outlives the viewToModel it inverts.
        viewToModel = null;
        modelToView = null;
    }

    private int[] getViewToModel() {
        // the wrapped model may hold rows that its events have not told of yet
        if (viewToModel != null && viewToModel.length != tableModel.getRowCount()) {
            // The length is the only check. A change in place that keeps the row count needs an
            // event or a call to refresh.
            clearMapping();
        }
        if (viewToModel == null) {
            int n = tableModel.getRowCount();
            // Boxed Integers, because Arrays.sort takes a Comparator only for arrays of objects.
            Integer[] rows = new Integer[n];
            for (int i = 0; i < n; i++) {
                rows[i] = i;
            }
            if (!sortKeys.isEmpty()) {
                final List<SortKey> keys = new ArrayList<SortKey>(sortKeys);
                Arrays.sort(rows, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer r1, Integer r2) {
                        return compareRows(keys, r1, r2);
                    }
                });
            }
            // Unboxed into a plain int array for cheap lookups in modelIndex.
            int[] mapping = new int[n];
            for (int i = 0; i < n; i++) {
                mapping[i] = rows[i];
            }
            viewToModel = mapping;
        }
        return viewToModel;
    }

    private int compareRows(List<SortKey> keys, int row1, int row2) {
        for (SortKey key : keys) {
            int column = key.getColumn();
            Object o1 = tableModel.getValueAt(row1, column);
            Object o2 = tableModel.getValueAt(row2, column);
            Comparator<Object> comparator = getComparator(column);
            int result;
            if (o1 == null || o2 == null) {
                // Nulls are settled before any comparator is asked, so no comparator ever gets
                // one. A null counts as less, and the negation below puts nulls last on a
                // DESCENDING key.
                result = o1 == o2 ? 0 : (o1 == null ? -1 : 1);
            } else if (comparator != null) {
                result = comparator.compare(o1, o2);
            } else if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
                result = NATURAL_COMPARATOR.compare(o1, o2);
            } else {
                result = TEXT_COMPARATOR.compare(o1, o2);
            }
            if (result != 0) {
                return key.getDirection() == DESCENDING ? -result : result;
            }
        }
        // equal rows keep their model order
        return row1 - row2;
    }

    /**
     * The model row shown at the view row.
     */
    public int modelIndex(int viewIndex) {
        // May rebuild the mapping, sorting all rows, on the first call after a change.
        return getViewToModel()[viewIndex];
    }

    public int toModelRow(int viewRow) {
        return modelIndex(viewRow);
    }

    public int toModelIndex(int viewRow) {
        return modelIndex(viewRow);
    }

    public int modelRow(int viewRow) {
        return modelIndex(viewRow);
    }

    public int convertRowIndex(int viewRow) {
        return modelIndex(viewRow);
    }

    public int convertRowToModel(int viewRow) {
        return modelIndex(viewRow);
    }

    public int convertRowIndexToModel(int viewRow) {
        return modelIndex(viewRow);
    }

    /**
     * The view row showing the model row.
     */
    public int viewIndex(int modelIndex) {
        // Reading viewToModel first makes both arrays come from the same sort, because a rebuild
        // also clears modelToView.
        int[] v2m = getViewToModel();
        if (modelToView == null) {
            int[] m2v = new int[v2m.length];
            for (int i = 0; i < v2m.length; i++) {
                // Inverts the permutation. For example, viewToModel {2, 0, 1} gives modelToView
                // {1, 2, 0}.
                m2v[v2m[i]] = i;
            }
            modelToView = m2v;
        }
        return modelToView[modelIndex];
    }

    /**
     * Re-sorts the rows with the keys now set, then tells the listeners.
     */
    @Override
    public void fireTableDataChanged() {
        // Clearing first means listeners that ask for rows during the event already get the new
        // sort.
        clearMapping();
        super.fireTableDataChanged();
    }

    /**
     * Re-sorts the rows after the wrapped model's data changed in place.
     */
    public void refresh() {
        fireTableDataChanged();
    }

    /**
     * Forgets the sort key on the column, which the wrapped model is about to drop; keys on the
     * columns after it move down by one.
     */
    public void removeColumn(int column) {
        List<SortKey> kept = new ArrayList<SortKey>();
        for (SortKey key : sortKeys) {
            // For example, removing column 2 with keys on 1, 2 and 4 leaves keys on 1 and 3. A
            // shifted key is built again, so its name is read again from the model at the new
            // column number.
            if (key.getColumn() < column) {
                kept.add(key);
            } else if (key.getColumn() > column) {
                kept.add(new SortKey(key.getColumn() - 1, key.getDirection()));
            }
        }
        sortKeys.clear();
        sortKeys.addAll(kept);
        clearMapping();
    }

    // ---- TableModel --------------------------------------------------------------------------

    @Override
    public int getRowCount() {
        // A sorter without a model reports no rows and no columns, so a table can show it empty.
        return tableModel == null ? 0 : tableModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return tableModel == null ? 0 : tableModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Rows go through the mapping, while columns pass straight through, because only the row
        // order changes.
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // The write goes to the model row shown here. If the model fires an event for it, the
        // listener clears the mapping and the row may move.
        tableModel.setValueAt(value, modelIndex(row), column);
    }
}

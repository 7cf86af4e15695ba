/*
 * Saves and restores the column order, visibility and sort keys of a JXTable as DOM elements.
 * fromXml reads a stored layout into column states and sort keys, register binds a table and
 * applies them, and toXml snapshots the bound table and writes it back out. Table lookups use each
 * column's title as the key, so titles must match identifiers. Every method that touches the
 * table, toXml included, needs register to have run first.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import app.ui.table.SortedTableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handles records of how columns in a JXTable are ordered and sorted.
 */
public class ColumnLayout {

    public static final String NAME_ATTR = "name";
    public static final String TABLE_TAG = "table";
    public static final String COLUMNS_TAG = "columns";
    public static final String COLUMN_TAG = "column";
    public static final String SORTS_TAG = "sorts";
    public static final String SORT_TAG = "sort";
    public static final String DIRECTION_ATTR = "direction";
    public static final String VISIBLE_ATTR = "visible";

    /**
     * Stored layout in view order; null until fromXml or snapshotColumns fills it, and addColumn
     * and findColumn do nothing while it is null.
     */
    private ArrayList<ColumnState> columns;
    private String tableName;
    protected JXTable table;
    /**
     * Sort keys read by fromXml and applied by register; stays null when no single sorts element
     * was read.
     */
    private List<SortKey> sortKeys;

    public ColumnLayout(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<ColumnState> getColumns() {
        return columns;
    }

    public Element toXml(Document doc) {
        // Refreshes columns from the live table first, so the written order and visibility match
        // the current view rather than what was last loaded.
        snapshotColumns();
        Element tableElem = doc.createElement(TABLE_TAG);
        tableElem.setAttribute(NAME_ATTR, tableName);
        Element columnsElem = doc.createElement(COLUMNS_TAG);
        for (ColumnState col : columns) {
            Element colElem = doc.createElement(COLUMN_TAG);
            colElem.setAttribute(NAME_ATTR, col.name);
            colElem.setAttribute(VISIBLE_ATTR, col.visible + "");
            columnsElem.appendChild(colElem);
        }
        tableElem.appendChild(columnsElem);
        Element sortsElem = doc.createElement(SORTS_TAG);
        TableModel model = table.getModel();
        // With any other model an empty sorts element is still written, so fromXml later finds
        // exactly one and records an empty key list.
        if (model instanceof SortedTableModel) {
            SortedTableModel sortedModel = (SortedTableModel) model;
            int sortCount = sortedModel.getSortCount();
            for (int i=0; i<sortCount; i++) {
                Element sortElem = doc.createElement(SORT_TAG);
                sortElem.setAttribute(NAME_ATTR, sortedModel.getSortColumnName(i));
                sortElem.setAttribute(DIRECTION_ATTR,
                                      Integer.toString(sortedModel.getSortDirection(i)));
                sortsElem.appendChild(sortElem);
            }
        }
        tableElem.appendChild(sortsElem);
        return tableElem;
    }

    public boolean fromXml(Element tableElem) {
        tableName = tableElem.getAttribute(NAME_ATTR);
        // getElementsByTagName searches all descendants; zero or several columns elements reject
        // the layout, with only tableName already changed.
        NodeList columnsLs = tableElem.getElementsByTagName(COLUMNS_TAG);
        if (columnsLs.getLength() != 1) return false;
        Element columnsElem = (Element) columnsLs.item(0);
        NodeList columnLs = columnsElem.getElementsByTagName(COLUMN_TAG);
        int len = columnLs.getLength();
        // Each read column keeps position 0, so register's stable sort by position leaves them in
        // document order.
        columns = new ArrayList<ColumnState>(len);
        for (int i=0; i<len; i++) {
            ColumnState col = new ColumnState();
            columns.add(col);
            Element columnElem = (Element) columnLs.item(i);
            col.name = columnElem.getAttribute(NAME_ATTR);
            // Only the text true, in any case, gives a visible column; a missing attribute reads
            // as the empty string and hides it.
            col.visible = new Boolean(columnElem.getAttribute(VISIBLE_ATTR));
        }

        NodeList sortsLs = tableElem.getElementsByTagName(SORTS_TAG);
        // Without exactly one sorts element the columns still count as loaded and earlier sort
        // keys are kept.
        if (sortsLs.getLength() != 1) return true;
        sortKeys = new ArrayList<SortKey>();
        Element sortsElem = (Element) sortsLs.item(0);
        NodeList sortLs = sortsElem.getElementsByTagName(SORT_TAG);
        len = sortLs.getLength();
        for (int i=0; i<len; i++) {
            Element sortElem = (Element) sortLs.item(i);
            SortKey key = new SortKey();
            key.columnName = sortElem.getAttribute(NAME_ATTR);
            // A direction that isn't a decimal integer makes parseInt throw NumberFormatException
            // out of fromXml.
            key.direction = Integer.parseInt(sortElem.getAttribute(DIRECTION_ATTR));
            sortKeys.add(key);
        }
        return true;
    }

    protected final String[] getColumnIdentifiers() {
        // Passing true includes hidden columns; each identifier must be a String or the cast
        // throws.
        List<TableColumn> list = table.getColumns(true);
        String[] ids = new String[list.size()];
        int i = 0;
        for (TableColumn column : list)
           ids[i++] = (String) column.getIdentifier();
        return ids;
    }

    protected static Comparator<ColumnState> POSITION_ORDER = new Comparator<ColumnState>() {
        public int compare(ColumnState a, ColumnState b) {
            return a.position - b.position;
        }
    };

    /**
     * Puts columns whose model index is below modelPartition first, in their current view order,
     * then the rest alphabetically ignoring case, and finally restores visibility. With view order
     * zeta(model 3), id(0), name(1), alpha(2) and modelPartition 2, the result is id, name, alpha,
     * zeta. modelPartition must lie between 0 and the total column count or the arrays cannot be
     * sized or filled.
     */
    public void reorderColumns(int modelPartition) {
        ColumnState[] positions = getColumnStates();
        TableColumnModel columnModel = table.getColumnModel();
        ColumnState[] left = new ColumnState[modelPartition];
        ColumnState[] right = new ColumnState[positions.length - modelPartition];
        int l = 0, r = 0;
        for (int i=0; i<positions.length; i++)
            if (table.getColumnExt(positions[i].name).getModelIndex() < modelPartition)
                left[l++] = positions[i];
            else
                right[r++] = positions[i];
        Arrays.sort(right, NAME_ORDER);
        int pos = 0;
        // Each move takes a column from wherever it sits to the next slot from the left, so
        // earlier moves never disturb slots already filled.
        for (ColumnState cs : left)
             columnModel.moveColumn(columnModel.getColumnIndex(cs.name), pos++);
        for (ColumnState cs : right)
             columnModel.moveColumn(columnModel.getColumnIndex(cs.name), pos++);
        for (ColumnState cs : positions)
             table.getColumnExt(cs.name).setVisible(cs.visible);
    }

    /**
     * Returns a state for every column, hidden ones included, sorted by view index. Hidden columns
     * have no index in the column model, so each is shown before lookup; callers must restore
     * visibility from the recorded flags, as reorderColumns and snapshotColumns do.
     */
    protected ColumnState[] getColumnStates() {
        String[] ids = getColumnIdentifiers();
        ColumnState[] positions = new ColumnState[table.getColumnCount(true)];
        int j = 0;
        for (String id : ids) {
            TableColumnExt tc = table.getColumnExt(id);
            ColumnState cs = new ColumnState();
            cs.name = tc.getTitle();
            cs.visible = tc.isVisible();
            tc.setVisible(true);
            positions[j++] = cs;
        }
        TableColumnModel columnModel = table.getColumnModel();
        for (ColumnState cs : positions)
             cs.position = columnModel.getColumnIndex(cs.name);
        Arrays.sort(positions, POSITION_ORDER);
        return positions;
    }

    /**
     * Replaces columns with a fresh list in view order, then re-hides the columns getColumnStates
     * had to show.
     */
    public void snapshotColumns() {
        ColumnState[] positions = getColumnStates();
        columns = new ArrayList<ColumnState>(positions.length);
        for (ColumnState cs : positions) {
            columns.add(cs);
            table.getColumnExt(cs.name).setVisible(cs.visible);
        }
    }

    protected static Comparator<ColumnState> NAME_ORDER = new Comparator<ColumnState>() {
        public int compare(ColumnState a, ColumnState b) {
            return String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
        }
    };
    
    /**
     * Binds the table and brings it to the stored layout: the stored columns go first, in their
     * stored order and visibility, and the stored sorts are applied when the model is a
     * SortedTableModel. With a list of names only those columns are arranged; null means all.
     * Stored columns the table lacks are skipped.
     */
    public void register(JXTable table, List<String> names) {
        this.table = table;
        if (columns != null) {
            TableColumnModel columnModel = table.getColumnModel();
            // Sorting a copy leaves columns in its stored order.
            ArrayList<ColumnState> ordered = new ArrayList<ColumnState>(columns);
            java.util.Collections.sort(ordered, POSITION_ORDER);
            int pos = 0;
            for (ColumnState cs : ordered) {
                TableColumnExt tc = table.getColumnExt(cs.name);
                if (tc == null || (names != null && !names.contains(cs.name))) {
                    continue;
                }
                // Moving needs the column present in the visible model, so it is shown first;
                // hiding waits for the second pass so the slots used here aren't shifted. With
                // stored a, b, c and names [c, a], a goes to slot 0 and c to slot 1 while b stays
                // put.
                tc.setVisible(true);
                columnModel.moveColumn(columnModel.getColumnIndex(cs.name), pos++);
            }
            for (ColumnState cs : ordered) {
                TableColumnExt tc = table.getColumnExt(cs.name);
                if (tc != null && (names == null || names.contains(cs.name))) {
                    tc.setVisible(cs.visible);
                }
            }
        }
        // clearSort drops existing sorts so only stored keys apply; keys whose name the model does
        // not resolve to an index of 0 or more are dropped, and the change event refreshes the
        // view.
        if (sortKeys != null && table.getModel() instanceof SortedTableModel) {
            SortedTableModel model = (SortedTableModel) table.getModel();
            model.clearSort();
            for (SortKey key : sortKeys) {
                int column = model.findColumn(key.columnName);
                if (column >= 0) {
                    model.addSort(column, key.direction);
                }
            }
            model.fireTableDataChanged();
        }
    }

    public void applySorts(JXTable table, List<String> columns) {

    }

    /**
     * Appends a visible column after all stored ones, since its position equals the current list
     * size; ignored while no layout is loaded.
     */
    public void addColumn(String name) {
        if(columns != null) {
            ColumnState state = new ColumnState();
            state.name = name;
            state.position = columns.size();
            state.visible = true;
            columns.add(state);
        }
    }

    /**
     * First exact, case-sensitive name match, or null.
     */
    private ColumnState findColumn(String name) {
        if(columns == null) return null;
        for(ColumnState state : columns) {
            if(state.name.equals(name)) return state;
        }
        return null;
    }

    public boolean isColumnVisible(String name) {
        TableColumnExt tc = table.getColumnExt(name);
        return tc != null ? tc.isVisible() : false;
    }

    /**
     * Changes nothing unless both the table and the stored layout know the name, keeping the two
     * in step.
     */
    public void setColumnVisible(String name, boolean visible) {
        TableColumnExt tc = table.getColumnExt(name);
        ColumnState state = findColumn(name);
        if(tc != null && state != null) {
            tc.setVisible(visible);
            state.visible = visible;
        }
    }

    public boolean isBound(){ return table != null; }

    public static class ColumnState {

        public String name;

        public boolean visible;

        /**
         * View index at snapshot time, 0 after fromXml, list size after addColumn; used only to
         * order states.
         */
        public int position;

        @Override
        public String toString() {
            // A visible column price at position 2 prints as price Y 2.
            return name + (visible ? " Y " : " N ") + position;
        }
    }

    /**
     * Direction is kept as the integer the sorted model reports and written as its decimal text.
     */
    private static class SortKey {
        public String columnName;
        public int direction;
    }


}

/*
 * Holds a list of columns and a name-to-position index built once in the constructor, and forwards
 * each cell get or set, by column position or by name, to the matching Column. Derived tables are
 * always new Table objects: selectRows builds its columns through IndexedColumn, slice wraps each
 * column in an IntSlice, and withColumns reuses the very same Column objects. A string metadata
 * map travels with the table; only selectRows passes it on, and then the map is shared.
 */
package app.util.dtable;

import app.util.IntArrayList2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Columns are held by position and by name; every column is expected to hold the same number of
 * rows.
 */
public class Table {

    private List<Column> columns;
    /**
     * Never rebuilt: the column list is not changed after construction, so positions stored here
     * stay valid.
     */
    private Map<String, Integer> columnIndex;
    private Map<String, String> metadata;

    /**
     * Arrays.asList only wraps the array; the list constructor copies it into the table's own
     * list.
     */
    public Table(Column... columns) {
        this(Arrays.asList(columns));
    }

    public Table(List<Column> newColumns) {
        // A copy, so later changes to the caller's list do not change this table's columns.
        columns = new ArrayList<>(newColumns);
        columnIndex = new HashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            // With duplicate names the later column wins the name lookup; the earlier one stays
            // reachable only by position.
            columnIndex.put(columns.get(i).getName(), i);
        }
        metadata = new HashMap<>();
    }

    /**
     * Row count comes from the first column, so a table with no columns throws here.
     */
    public int rowCount() {
        return columns.get(0).size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int index) {
        return columns.get(index).getName();
    }

    /**
     * The index is passed to TableRow as given; nothing is checked here.
     */
    public TableRow rowAt(int idx) {
        return new TableRow(this, idx);
    }

    /**
     * A bad position throws IndexOutOfBoundsException from the list.
     */
    public Column getColumn(int i) {
        return columns.get(i);
    }

    /**
     * An unknown name gives null, so the by-name getters and setters below throw
     * NullPointerException for it.
     */
    public Column getColumn(String name) {
        Integer index = indexOfColumn(name);
        if (index == null) return null;
        return columns.get(index);
    }

    /**
     * A boxed Integer, null for an unknown name.
     */
    public Integer indexOfColumn(String name) {
        return columnIndex.get(name);
    }

    /**
     * Calls freeze on every column; the column list and the rows in each column stay as they are.
     */
    public void clear() {
        for (Column c : columns) {
            c.freeze();
        }
    }

    /**
     * By-position accessors index the column list directly, while by-name ones resolve through
     * getColumn(String) first; the row index always comes first.
     */
    public int getInt(int rowIdx, int columnIndex) {
        return columns.get(columnIndex).getInt(rowIdx);
    }

    public int getInt(int rowIdx, String columnName) {
        return getColumn(columnName).getInt(rowIdx);
    }

    public void setInt(int rowIdx, int columnIndex, int value) {
        columns.get(columnIndex).setInt(rowIdx, value);
    }

    public void setInt(int rowIdx, String columnName, int value) {
        getColumn(columnName).setInt(rowIdx, value);
    }

    public float getFloat(int rowIdx, int columnIndex) {
        return columns.get(columnIndex).getFloat(rowIdx);
    }

    public float getFloat(int rowIdx, String columnName) {
        return getColumn(columnName).getFloat(rowIdx);
    }

    public void setFloat(int rowIdx, int columnIndex, float value) {
        columns.get(columnIndex).setFloat(rowIdx, value);
    }

    public void setFloat(int rowIdx, String columnName, float value) {
        getColumn(columnName).setFloat(rowIdx, value);
    }

    public double getDouble(int rowIdx, int columnIndex) {
        return columns.get(columnIndex).getDouble(rowIdx);
    }

    public double getDouble(int rowIdx, String columnName) {
        return getColumn(columnName).getDouble(rowIdx);
    }

    public void setDouble(int rowIdx, int columnIndex, double value) {
        columns.get(columnIndex).setDouble(rowIdx, value);
    }

    public void setDouble(int rowIdx, String columnName, double value) {
        getColumn(columnName).setDouble(rowIdx, value);
    }

    public String getString(int rowIdx, int columnIndex) {
        return columns.get(columnIndex).getString(rowIdx);
    }

    public String getString(int rowIdx, String columnName) {
        return getColumn(columnName).getString(rowIdx);
    }

    public void setString(int rowIdx, int columnIndex, String value) {
        columns.get(columnIndex).setString(rowIdx, value);
    }

    public void setString(int rowIdx, String columnName, String value) {
        getColumn(columnName).setString(rowIdx, value);
    }

    public Object getObject(int rowIdx, int columnIndex) {
        return columns.get(columnIndex).getObject(rowIdx);
    }

    public Object getObject(int rowIdx, String columnName) {
        return getColumn(columnName).getObject(rowIdx);
    }

    public void setObject(int rowIdx, int columnIndex, Object value) {
        columns.get(columnIndex).setObject(rowIdx, value);
    }

    public void setObject(int rowIdx, String columnName, Object value) {
        getColumn(columnName).setObject(rowIdx, value);
    }

    /**
     * The result shares this table's metadata map, so a put on either table is seen by both;
     * withColumns and slice start with empty metadata.
     */
    public Table selectRows(int[] rows) {
        List<Column> newColumns = IndexedColumn.indexed(this.columns, rows);
        Table result = new Table(newColumns);
        result.metadata = this.metadata;
        return result;
    }

    /**
     * Added columns go after the existing ones, and the Column objects are shared, so a write
     * through either table reaches the same column. An added column whose name matches an existing
     * one takes over that name's lookup.
     */
    public Table withColumns(Column... other) {
        ArrayList<Column> cols = new ArrayList<>();
        cols.addAll(columns);
        cols.addAll(Arrays.asList(other));
        return new Table(cols);
    }

    /**
     * Appends one missing value to every column and returns the row at the old count, e.g. 4 rows
     * gives row 4.
     */
    public TableRow appendNull() {
        // Read before any append, since afterwards the first column is one row longer.
        int rowIdx = rowCount();
        for (Column c : columns) {
            c.appendNull();
        }
        return new TableRow(this, rowIdx);
    }

    public TableRow lastRow() {
        // For example, 5 rows gives row 4.
        return rowAt(rowCount() - 1);
    }

    /**
     * start and end go to each IntSlice unchecked; the new table starts with empty metadata.
     */
    public Table slice(int start, int end) {
        List<Column> cols = new ArrayList<>();
        for (Column c : columns) {
            cols.add(new IntSlice(start, end, c));
        }
        return new Table(cols);
    }

    /**
     * Consecutive breakpoints bound each piece: {0, 3, 7} yields slice(0, 3) and slice(3, 7).
     */
    public List<Table> splitAt(int[] breakpoints) {
        return splitAt(new IntArrayList2(breakpoints));
    }

    public List<Table> splitAt(IntArrayList2 breakpoints) {
        // No breakpoints gives an empty list; a single one bounds nothing and is rejected.
        if (breakpoints.size() == 0) {
            return new ArrayList<>(0);
        }
        if (breakpoints.size() == 1) {
            throw new IllegalArgumentException();
        }
        // One piece per adjacent pair, e.g. 3 breakpoints give 2 tables.
        List<Table> result = new ArrayList<>(breakpoints.size() - 1);
        for (int i = 1; i < breakpoints.size(); i++) {
            result.add(slice(breakpoints.get(i - 1), breakpoints.get(i)));
        }
        return result;
    }

    /**
     * Calls trimToSize on every column; no values are appended or changed here.
     */
    public void fillMissing() {
        for (Column c : columns) {
            c.trimToSize();
        }
    }

    /**
     * A repeated key replaces the earlier value; after selectRows the selected table sees the put
     * as well.
     */
    public void putMetadata(String key, String value) {
        metadata.put(key, value);
    }

    /**
     * Null for a key that was never put.
     */
    public String getMetadata(String key) {
        return metadata.get(key);
    }

}

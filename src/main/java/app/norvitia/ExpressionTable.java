/*
 * Holds a table of string cells keyed by probe name and column name, kept in memory and mirrored
 * to a file. Each column is a list whose positions are the row indexes stored in columnIndex, so
 * every list must stay as long as columnIndex has entries; addColumn and columnIndexOf keep that
 * true. The constructor loads an existing file. putColumn and removeColumn change columns, rewrite
 * the whole file and then notify registered listeners. getValue and asRowViewMap read cells back
 * and give "" for an unknown probe or column.
 */
package app.norvitia;

import app.io.TableWriter;
import app.io.TextTableReader;
import app.bratetix.Attributes;
import app.ui.WeakChangeSupport;
import app.util.ChangeListenerRegistry;
import app.util.AppException;
import app.util.Transformer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeListener;

public class ExpressionTable implements ChangeListenerRegistry {

    /**
     * Header of the file column holding each row's probe name; loadFile keeps it out of the data
     * columns and RowIterator writes it back into each row.
     */
    private static final String PROBES_COLUMN = "__PROBES__"; //serves as key into the "rows" in this table
    public static final String CLUSTER_SUFFIX = "(Clust)";

    private File file;     
    /**
     * New names are given the map's current size() as their index by columnIndexOf.
     */
    private Map<String, Integer> columnIndex; //maps the name of a given row to an integer
    private Map<String, List<String>> columns;   //maps the name of a given "column" in this table to a list of values
    /**
     * Maps each distinct string to one shared instance, so repeated cell values such as group
     * names reuse a single String object.
     */
    private Map<String, String> interned;

    private WeakChangeSupport listeners = new WeakChangeSupport();
    
    public ExpressionTable(Map<String, Integer> columnIndex, File file) {
        this.file = file;
        this.columnIndex = new HashMap<String, Integer>(2 * columnIndex.size());
        this.columnIndex = columnIndex;
        this.columns = new HashMap<String, List<String>>();
        this.interned = new HashMap<String, String>();
        // A missing file leaves the table with no columns until putColumn adds one and save writes
        // the file.
        if (file.exists()) {
            loadFile(file);
        }
    }

    /**
     * Returns "" when either the column or the probe is unknown, so a missing cell cannot be told
     * apart from an empty one.
     */
    public String getValue(String probeName, String columnName) {

        List<String> column = this.columns.get(columnName);
        Integer rowIndex = this.columnIndex.get(probeName);
        if (column == null || rowIndex == null) {
            return "";
        } else {
            return column.get(rowIndex);
        }
    }

    public Set<String> getColumnNames() {
        // This is the live key set of columns, so it reflects later putColumn and removeColumn
        // calls.
        return this.columns.keySet();
    }

    @Override
    public void addListener(ChangeListener l) {
        this.listeners.addListener(l);
    }

    @Override
    public void removeListener(ChangeListener l) {
        this.listeners.removeListener(l);
    }

    private void loadFile(File file) {
        //load headers
        // for each line
        //    get ID
        //    lookup ID
        //    put value in correct array
        TextTableReader source = new TextTableReader(file);
        // Every header except the probe column becomes a data column.
        Set<String> excluded = new HashSet<String>( source.getHeaders() );
        excluded.remove(PROBES_COLUMN);
        
        // Columns are created before any row is read so the set calls below have a slot to fill;
        // columnIndexOf then lengthens each column for probes not yet known.
        for (String columnName : excluded) {
            addColumn(columnName);
        }

        for (Map<String, String> row : source) {
            int i = columnIndexOf(row.get(PROBES_COLUMN));
            for (String columnName : excluded) {
                this.columns.get(columnName).set(i, intern(row.get(columnName)));
            }
        }

    }

    private void save() {
        try {
            List<String> sortHeaders = new ArrayList<String>();
            // The probe column is written first, followed by the data columns in the map's
            // iteration order.
            sortHeaders.add("__PROBES__");
            sortHeaders.addAll(columns.keySet());
            TableWriter.write(file, rows(),
                    sortHeaders.toArray(new String[0]));
        } catch (IOException ioe) {
            // I/O failure surfaces as AppException, and because it is thrown before fireChange,
            // listeners are not told of the change.
            throw new AppException(ioe);
        }

    }

    /**
     * Each iterator() call makes a fresh RowIterator, so the rows can be walked more than once.
     */
    private Iterable<Map<String, String>> rows() {
        return new Iterable<Map<String, String>>() {

            @Override
            public Iterator<Map<String, String>> iterator() {
                return new RowIterator();
            }
        };
    }

    private List<String> addColumn(String columnName) {
        // Fills the column with "" for every known probe so its length matches columnIndex; a
        // column already stored under the same name is replaced.
        List<String> column = new ArrayList<String>(this.columnIndex.size());
        for (int i = 0; i < this.columnIndex.size(); i++) {
            column.add("");
        }
        this.columns.put(columnName, column);

        return column;
    }

    /**
     * Each probe listed under a group gets that group's name as its cell, probes in no group keep
     * "", and a probe listed under several groups ends with whichever group is visited last.
     * Probes not yet in the table are added as new rows.
     */
    public <T extends Collection<String>> void putColumn(String columnName, Map<String, T> map) {
        List<String> column = addColumn(columnName);
        for (String groupName : map.keySet()) {
            String internedGroupName = intern(groupName);
            for (String probeName : map.get(groupName)) {
                column.set(this.columnIndexOf(probeName), internedGroupName);
            }
        }

        // The whole table is rewritten on every change, and only then are listeners notified.
        this.save();
        this.listeners.fireChange();
    }

    /**
     * Utility function for adding a special module column
     */
    public <T extends Collection<String>> void putClusterColumn(String moduleName, Map<String, T> map) {
        // For example, module "M1" is stored as column "M1(Clust)".
        String clusteredModuleName = moduleName + CLUSTER_SUFFIX;
        this.putColumn(clusteredModuleName, map);
    }

    public void removeColumn(String name) {
        // Removing a name that is not present changes nothing, but the file is still rewritten and
        // a change is still fired.
        this.columns.remove(name);
        this.save();
        this.listeners.fireChange();
    }

    private int columnIndexOf(String rowName) {
        Integer index = this.columnIndex.get(rowName);
        if (index == null) {
            // An unknown name gets the next free index; with 5 probes known it gets 5, and every
            // column grows to 6 entries.
            index = this.columnIndex.size();
            this.columnIndex.put(rowName, index);

            //add an entry in each of the columns
            for (List<String> column : this.columns.values()) {
                column.add("");
            }

        }
        return index;
    }

    /**
     * The first string seen for a value becomes the canonical instance, and later equal strings
     * return it.
     */
    private String intern(String s) {
        String internedValue = interned.get(s);
        if (internedValue == null) {
            interned.put(s, s);
            internedValue = s;
        }

        return internedValue;
    }

    /**
     * Maps a probe name to a view of that probe's row; the view reads columnIndex and columns on
     * each call, so it shows later changes rather than a snapshot.
     */
    public Transformer<String, Attributes> asRowViewMap() {
        return new Transformer<String, Attributes>() {

            @Override
            public Attributes apply(final String probeName) {
                return new Attributes() {
                    @Override
                    public String getAttribute(String columnName) {
                        Integer rowIndex = columnIndex.get(probeName);
                        List<String> column = columns.get(columnName);
                        if (column == null || rowIndex == null) {
                            return "";
                        } else {
                            return column.get(rowIndex);
                        }
                    }

                    @Override
                    public Map<String, String> getValues() {
                        Integer rowIndex = columnIndex.get(probeName);
                        if (rowIndex == null) {
                            // A probe with no row yields an empty map rather than a map of ""
                            // values.
                            return Collections.EMPTY_MAP;
                        } else {
                            // Builds a new map holding every column's value for this row, keyed by
                            // column name.
                            Map<String, String> values = new HashMap<String, String>();
                            for (String probe : columns.keySet()) {
                                values.put(probe, columns.get(probe).get(rowIndex));
                            }
                            return values;
                        }
                    }

                    @Override
                    public String getLabel() {
                        return probeName;
                    }

                    @Override
                    public String toString() {
                        return probeName;
                    }
                };
            }
        };
    }

    private class RowIterator implements Iterator<Map<String, String>> {

        /**
         * Rows come out in the key order of columnIndex.
         */
        Iterator<String> keys = ExpressionTable.this.columnIndex.keySet().iterator();

        @Override
        public boolean hasNext() {
            return keys.hasNext();
        }

        @Override
        public Map<String, String> next() {
            String name = keys.next();
            int index = ExpressionTable.this.columnIndex.get(name);
            Map<String, String> row = new HashMap<String, String>();
            // Each row carries the probe name under the probe column key plus one entry per data
            // column, matching the headers written by save.
            row.put(PROBES_COLUMN, name);
            for (String colName : ExpressionTable.this.columns.keySet()) {
                row.put(colName, ExpressionTable.this.columns.get(colName).get(index));
            }
            return row;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}

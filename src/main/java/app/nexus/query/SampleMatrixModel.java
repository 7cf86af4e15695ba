/*
 * Shows the query matrix as a checkbox table. It has one row per sample name and one column per
 * term, and each cell joins that term's labels for the sample. Classification and value columns
 * follow the term columns. Row and term columns are fixed when the model is built, while
 * classification columns can be replaced later through setClassificationSource. Checked rows feed
 * getSelectedSamples.
 */
package app.nexus.query;

import app.nexus.ui.sampledrilldown.CallInfo;
import app.util.TextUtil;
import app.util.TwoKeyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for sample selection.
 */
public class SampleMatrixModel<T> extends AbstractTableModel {
    /**
     * The first key is the term and the second the sample name, and each cell shows the set joined
     * with commas.
     */
    private TwoKeyMap<T, String, TreeSet<String>> dataSource;
    private ArrayList<String> rowLabels;
    /**
     * Its length is fixed at construction, matching rowLabels.
     */
    private boolean[] selected;
    private ArrayList<T> columns;
    private ArrayList<String> valueColumns;
    private HashMap<String, Map<String, String>> valuesByRow;
    public static final String SAMPLE_HEADER = "Sample";
    public static final String BLANK_HEADER = " ";
    public static final int SELECT_COLUMN = 0, SAMPLE_COLUMN = 1;
    /**
     * The first key is the classification name and the second the sample name.
     */
    private TwoKeyMap<String, String, TreeSet<CallInfo>> classificationSource;
    private ArrayList<String> classifications;

    SampleMatrixModel(TwoKeyMap<T, String, TreeSet<String>> ds, HashMap<String, Map<String, String>> valuesByRow) {
        dataSource = ds;
        // Rows are the second keys and columns the first keys. selected is indexed by the same row
        // positions as rowLabels.
        rowLabels = new ArrayList<String>(this.dataSource.getSecondKeys());
        selected = new boolean [this.dataSource.getSecondKeys().size()];
        columns = new ArrayList<T>(this.dataSource.getFirstKeys());
        this.valuesByRow = valuesByRow;
        // Value columns are the union of keys across all rows. Their order comes from the HashSet.
        HashSet<String> vcs = new HashSet<String>();
        for (Map.Entry<String, Map<String, String>> e : valuesByRow.entrySet())
            vcs.addAll(e.getValue().keySet());
        valueColumns = new ArrayList<String>(vcs);
        // This starts empty, so there are no classification columns until setClassificationSource
        // is called.
        classificationSource = new TwoKeyMap<String, String, TreeSet<CallInfo>>();
        classifications = new ArrayList<String>(classificationSource.getFirstKeys());
    }

    @Override
    public int getRowCount() {
        return rowLabels.size();
    }

    @Override
    public int getColumnCount() {
        // Layout is the select box, the sample label, one column per first key, then
        // classifications, then value columns. For example, 3 first keys, 2 classifications and 4
        // value names give 11 columns.
        return 2+columns.size()+valueColumns.size() + classifications.size();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the checkbox column accepts edits, so the table's editor writes only there.
        if (column == SELECT_COLUMN)
            return true;
        else
            return false;
    }

    @Override
    public Class getColumnClass(int column) {
        // Boolean makes JTable's default renderer and editor draw a checkbox.
        if (column == SELECT_COLUMN)
            return Boolean.class;
        else
            return String.class;
    }

    @Override
    public String getColumnName(int column) {
        // With two terms and one classification X, the names run " ", "Sample", term 0, term 1, "X
        // classification", then value names from column 5.
        if (column == SELECT_COLUMN)
            return BLANK_HEADER;
        else if (column == SAMPLE_COLUMN)
            return SAMPLE_HEADER;
        else if (column > 0 && column < 2+columns.size())
            return columns.get(column-2).toString();
        else if (column > 0 && column < 2+columns.size()+classifications.size())
            return classifications.get(column-(2+columns.size())) + " classification";
        else
            return valueColumns.get(column-2-columns.size()-classifications.size());
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        // Ranges follow getColumnCount's layout. With 3 first keys and 2 classifications, column 5
        // is classification 0 (5-(2+3)), and column 7 is value column 0 (7-2-3-2).
        if (column == SELECT_COLUMN)
            return selected[row];
        else if (column == SAMPLE_COLUMN)
            return rowLabels.get(row);
        else if (column > 0 && column < 2+columns.size())
            return join(dataSource.get(columns.get(column-2), rowLabels.get(row)));
        else if (column > 0 && column < 2+columns.size()+classifications.size()) {
            TreeSet<CallInfo> cs = classificationSource.get(classifications.get(column-(2+columns.size())), rowLabels.get(row)); 
            // An empty set gives null, so the cell is left blank.
            return cs.isEmpty() ? null : CallInfo.joinClassifications(cs, ", ");
        }
        else
            return valuesByRow.get(rowLabels.get(row)).get(valueColumns.get(column-2-columns.size()-classifications.size()));
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // Only the checkbox column is stored. Values for other columns are ignored.
        if (column == SELECT_COLUMN) {
            // The checkbox editor hands in a Boolean, which is unboxed here.
            selected[row] = (Boolean)aValue;
            // Notifies listeners so the cell repaints.
            fireTableCellUpdated(row, column);
        }
    }

    private String join(TreeSet<String> s) {
        return TextUtil.joinObjects(s, ", ");
    }

    // puts everything back to de-selected
    public void clearSelection() {
        // Every row may change, so the whole table is reported as changed.
        Arrays.fill(selected, false);
        fireTableDataChanged();
    }

    /**
     * Samples are returned in row order, with only checked rows included.
     */
    public List<String> getSelectedSamples() {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < selected.length; i++)
            if (selected[i])
                result.add((String)getValueAt(i, SAMPLE_COLUMN));
        // Empty when no row is checked.
        return result;
    }

    public void setClassificationSource(TwoKeyMap<String, String, TreeSet<CallInfo>> classificationSource) {
        // Rows and checkbox states are kept, and only the classification columns change.
        this.classificationSource = classificationSource;
        classifications = new ArrayList<String>(classificationSource.getFirstKeys());
        // A structure change is needed because the column count and names change with the
        // classification keys.
        fireTableStructureChanged();
    }

    public String[] getClassificationColumnNames() {
        // The names match getColumnName for the classification columns, in the same order.
        String[] result = new String[classifications.size()];
        for (int i = 0; i < classifications.size(); i++) {
            String c = classifications.get(i);
            result[i] = c + " classification";
        }
        return result;
    }

    public String[] getSampleNames() {
        // Returns the first keys, which are the term columns, in column order.
        return columns.toArray(new String[] {});
    }
}

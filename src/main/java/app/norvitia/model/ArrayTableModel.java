/*
 * Presents a list of ArrayStore objects as a Swing table with five fixed columns followed by one
 * column per attribute name found in any array's settings. Reads go straight to the ArrayStore
 * getters. Edits write into the array's raw values or settings and then save its descriptor,
 * either at once or, between suspendUpdates and resumeUpdates, collected in a pending set. The
 * attribute columns are a snapshot taken by rebuildAttributeNames, so new setting keys only appear
 * as columns after that call.
 */
package app.norvitia.model;

import app.norvitia.ArrayStore;
import app.util.AppException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

/**
 * The arrays of a project, one row each: name, data type, array type, the two channel samples,
 * then one column per descriptor attribute (the rightmost columns). The sample and attribute
 * columns are editable; an edit is saved to the array's descriptor at once, or when updates are
 * resumed if they were suspended.
 */
@SuppressWarnings("serial")
public class ArrayTableModel extends AbstractTableModel {

    public static final String ARRAY_COLUMN = "Array";
    public static final String DATA_TYPE_COLUMN = "Data Type";
    public static final String ARRAY_TYPE_COLUMN = "Array Type";

    /**
     * The header text of the two sample columns is also the key that setValueAt writes into the
     * array's raw values, so these entries double as storage keys.
     */
    private static final String[] FIXED_COLUMNS = { ARRAY_COLUMN, DATA_TYPE_COLUMN, ARRAY_TYPE_COLUMN,
            ArrayStore.CHANNEL_1_SAMPLE_KEY, ArrayStore.CHANNEL_2_SAMPLE_KEY };
    /**
     * These must match the positions of the channel sample keys in FIXED_COLUMNS; every index from
     * 5 on is an attribute column.
     */
    private static final int CHANNEL_1_COLUMN = 3;
    private static final int CHANNEL_2_COLUMN = 4;

    private List<ArrayStore> arrays;
    private String[] attributeNames;
    private boolean suspended;
    /**
     * Holds the arrays edited while suspended. A LinkedHashSet keeps each array once however often
     * it is edited, in order of first edit.
     */
    private final Set<ArrayStore> pending = new LinkedHashSet<ArrayStore>();

    public ArrayTableModel(List<ArrayStore> arrays) {
        this.arrays = arrays;
        rebuildAttributeNames();
    }

    /**
     * Attribute columns are not rebuilt here; call rebuildAttributeNames to add columns for new
     * setting keys.
     */
    public void setArrays(List<ArrayStore> arrays) {
        this.arrays = arrays;
    }

    /**
     * Collects the descriptor attribute names of all arrays, sorted.
     */
    public void rebuildAttributeNames() {
        // A TreeSet merges keys shared by several arrays and sorts them in natural String order,
        // so column order does not depend on the order of the arrays.
        Set<String> names = new TreeSet<String>();
        for (ArrayStore array : arrays)
            names.addAll(array.getSettings().keySet());
        attributeNames = names.toArray(new String[names.size()]);
    }

    public String[] getAttributeNames() {
        return attributeNames;
    }

    /**
     * Indices are model rows, so a caller holding view rows of a sorted table must convert them
     * first.
     */
    public ArrayStore[] getArrays(int[] modelRows) {
        ArrayStore[] result = new ArrayStore[modelRows.length];
        for (int i = 0; i < modelRows.length; i++)
            result[i] = arrays.get(modelRows[i]);
        return result;
    }

    public ArrayStore[] getAllArrays() {
        return arrays.toArray(new ArrayStore[arrays.size()]);
    }

    @Override
    public int getRowCount() {
        return arrays.size();
    }

    @Override
    public int getColumnCount() {
        // For example, attributes {batch, site} give 7 columns, and column 6 maps to
        // attributeNames[1], site.
        return FIXED_COLUMNS.length + attributeNames.length;
    }

    @Override
    public String getColumnName(int column) {
        if (column < FIXED_COLUMNS.length)
            return FIXED_COLUMNS[column];
        return attributeNames[column - FIXED_COLUMNS.length];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == CHANNEL_1_COLUMN || column == CHANNEL_2_COLUMN || column >= FIXED_COLUMNS.length;
    }

    @Override
    public Object getValueAt(int row, int column) {
        ArrayStore array = arrays.get(row);
        switch (column) {
        case 0:
            return array.getArrayName();
        case 1:
            return array.getProcessingType();
        case 2:
            // The array type is computed from a descriptor built from the array, not read from a
            // stored field.
            return ArrayStore.arrayTypeOf(array.toArrayDescriptor());
        case CHANNEL_1_COLUMN:
            return array.getChannel1SampleName();
        case CHANNEL_2_COLUMN:
            // Single-channel arrays show an empty cell here.
            return array.hasChannel2() ? array.getChannel2SampleName() : null;
        default:
            // Attribute cells are looked up by header name rather than by index, so each array is
            // read with the same key even when it holds only some of the attributes.
            return array.getSettings().get(getColumnName(column));
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (!isCellEditable(row, column))
            return;
        ArrayStore array = arrays.get(row);
        // Null becomes an empty string, and surrounding blanks are dropped before storing.
        String text = value == null ? "" : value.toString().trim();
        if (column == CHANNEL_1_COLUMN || column == CHANNEL_2_COLUMN) {
            // A sample name can not be cleared.
            if (text.length() == 0)
                return;
            // The method returns before this write for blank text, so a blanked sample cell causes
            // no save and no event.
            array.getRawValues().put(FIXED_COLUMNS[column], text);
        } else {
            // Unlike the sample columns, an attribute can be set to the empty string.
            array.getSettings().put(getColumnName(column), text);
        }
        // While suspended, this method neither saves nor fires a cell update event.
        if (suspended) {
            pending.add(array);
        } else {
            save(Arrays.asList(array));
            fireTableCellUpdated(row, column);
        }
    }

    /**
     * Edits are kept in memory until resumeUpdates.
     */
    public void suspendUpdates() {
        suspended = true;
    }

    /**
     * Saves the arrays edited while updates were suspended.
     */
    public void resumeUpdates() {
        suspended = false;
        // The pending set is copied and emptied before saving, so if one save fails, the arrays
        // after it are not kept for a later resumeUpdates.
        List<ArrayStore> edited = new ArrayList<ArrayStore>(pending);
        pending.clear();
        save(edited);
    }

    /**
     * Stops at the first IOException and wraps it in an AppException that names the array; arrays
     * later in the list are not saved.
     */
    private static void save(List<ArrayStore> edited) {
        for (ArrayStore array : edited) {
            try {
                array.saveDescriptor();
            } catch (IOException e) {
                throw new AppException(e, "Error saving descriptor file of array " + array.getArrayName());
            }
        }
    }
}

/*
 * Adapts a ComparisonStore to a two-column Swing table holding a check box and a name. It reads
 * the store's comparison list on every call, so the rows always follow the store's current
 * contents. The check box and setSelectedRows set the selected flag on the Comparison objects
 * themselves, and getSelectedComparisons reads those flags back. Renames go through the store
 * rather than through the Comparison.
 */
package app.norvitia.model;

import app.bratetix.data.Comparison;
import app.norvitia.ComparisonStore;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The comparisons of a ComparisonStore: column 0 is a comparison's selected flag (checked for
 * viewing), column 1 its name (editing it renames the comparison in the store).
 */
@SuppressWarnings("serial")
public class ComparisonTableModel extends AbstractTableModel implements app.bratetix.ui.ComparisonTableModel {

    public static final String SELECTED_COLUMN = "Selected";

    private final ComparisonStore store;

    public ComparisonTableModel(ComparisonStore store) {
        this.store = store;
    }

    @Override
    public int getRowCount() {
        // No copy is kept; row indices are indices into the store's current list.
        return store.getComparisons().size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        // COMPARISON is not declared here; it comes from the implemented
        // app.bratetix.ui.ComparisonTableModel interface.
        return column == 0 ? SELECTED_COLUMN : COMPARISON;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return true;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Comparison comparison = getComparison(row);
        return column == 0 ? (Object) comparison.isSelected() : comparison.getName();
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        Comparison comparison = getComparison(row);
        if (column == 0) {
            // Any value other than Boolean.TRUE, including null, unchecks the comparison.
            comparison.setSelected(Boolean.TRUE.equals(value));
            fireTableCellUpdated(row, column);
        } else {
            String name = (String) value;
            // Blank names are ignored; names are stored trimmed.
            if (name != null && name.trim().length() > 0 && !name.trim().equals(comparison.getName()))
                store.renameComparison(comparison, name.trim());
            // This is fired even when nothing was renamed, so the cell shows the stored name
            // again; typing " A " on a comparison already named "A" changes nothing in the store.
            fireTableCellUpdated(row, column);
        }
    }

    @Override
    public Comparison getComparison(int row) {
        return store.getComparisons().get(row);
    }

    /**
     * Checks exactly the comparisons of the given model rows.
     */
    public void setSelectedRows(int[] rows) {
        // All flags are cleared first, so comparisons that are not listed end up unchecked; rows
        // are model rows.
        for (Comparison comparison : store.getComparisons())
            comparison.setSelected(false);
        for (int row : rows)
            getComparison(row).setSelected(true);
        // A full data change is fired, since any number of check boxes may have flipped.
        fireTableDataChanged();
    }

    /**
     * The checked comparisons, in store order.
     */
    public List<Comparison> getSelectedComparisons() {
        // The order follows the store, not the table's sort order.
        List<Comparison> selected = new ArrayList<Comparison>();
        for (Comparison comparison : store.getComparisons()) {
            if (comparison.isSelected())
                selected.add(comparison);
        }
        return selected;
    }
}

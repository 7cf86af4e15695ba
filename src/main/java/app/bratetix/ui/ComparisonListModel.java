/*
 * Adapts a caller-supplied list of Comparison objects to a one-column Swing table that shows and
 * edits each comparison's name. The list is held by reference, so the add and remove methods
 * change the caller's list directly and then fire a full data change so views redraw, while
 * setValueAt renames the underlying Comparison in place.
 */
package app.bratetix.ui;

import app.bratetix.data.Comparison;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model listing comparisons by name.
 */
public class ComparisonListModel extends AbstractTableModel implements ComparisonTableModel {
    protected String[] columnNames = {"Comparison"};

    /**
     * Row index equals list index, and no copy is made, so changes made to this list from outside
     * show up here but fire no table event.
     */
    protected final List<Comparison> comparisons;

    public ComparisonListModel(List<Comparison> comparisons) {
        this.comparisons = comparisons;
    }

    public int getRowCount() {
        return comparisons.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public Class<?> getColumnClass(int col) {
        switch (col) {
            default:
                return String.class;
        }
    }

    public boolean isCellEditable(int row, int col) {
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
            return comparisons.get(rowIndex).getName();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            String newName = (String) aValue;
            // Null or whitespace-only input keeps the old name; otherwise the stored name is
            // trimmed, so "  Dose A " becomes "Dose A".
            if (newName == null || "".equals(newName.trim())) {
                // do not update value
                return;
            }
            comparisons.get(rowIndex).setName(newName.trim());
        }

        fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void addComparisons(List<Comparison> newComps) {
        comparisons.addAll(newComps);
        fireTableDataChanged();
    }

    public void removeAt(int rowIndex) {
        comparisons.remove(rowIndex);
        fireTableDataChanged();
    }

    public void removeComparisons(List<Comparison> toDelete) {
        // removeAll matches by Comparison equality, so every list entry equal to one in toDelete
        // is dropped.
        comparisons.removeAll(toDelete);
        fireTableDataChanged();
    }

    @Override
    public Comparison getComparison(int row) {
        return comparisons.get(row);
    }
}

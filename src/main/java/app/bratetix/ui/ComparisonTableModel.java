/*
 * Table model that also maps each row to its Comparison and exposes a data-changed refresh.
 */
package app.bratetix.ui;

import app.bratetix.data.Comparison;

import javax.swing.table.TableModel;

public interface ComparisonTableModel extends TableModel {

    public static final String COMPARISON = "Comparison";

    Comparison getComparison(int rowIndex);
    void fireTableDataChanged();
}

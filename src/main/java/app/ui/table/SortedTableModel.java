package app.ui.table;

import javax.swing.table.TableModel;

/**
 * A sorted view of a table model whose rows follow the sort keys set on it or chosen by clicks on
 * an attached table header.
 */
public class SortedTableModel extends TableSorter {

    private static final long serialVersionUID = 1L;

    public SortedTableModel(TableModel model) {
        super(model);
    }
}

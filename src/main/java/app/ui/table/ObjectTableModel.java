package app.ui.table;

import javax.swing.table.TableModel;

/**
 * A TableModel which can provide a typed object for each row.
 */
public interface ObjectTableModel<T> extends TableModel
{
    /**
     * Returns the typed object at the specified row.
     * @param row the row number
     */
    T getTypedValue(int row);
}

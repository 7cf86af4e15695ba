/*
 * Combines the sorting of TableSorter with typed row access, mapping each view row through
 * modelIndex before asking the wrapped model for its object.
 */
package app.ui.table;

import javax.swing.table.TableModel;

/**
 * A sorted view of an object table model whose header the caller sets up. Rows are addressed in
 * view order; each gives the object of the model row shown there.
 */
public class ConfigurableTableModel<T> extends TableSorter implements ObjectTableModel<T> {

    private static final long serialVersionUID = 1L;

    private final ObjectTableModel<T> model;

    public ConfigurableTableModel(ObjectTableModel<T> model) {
        super(model);
        this.model = model;
    }

    public TableModel getModel() {
        return model;
    }

    @Override
    public T getTypedValue(int viewRow) {
        // For example, if view row 0 shows model row 4, getTypedValue(0) returns the model's
        // object for row 4.
        return model.getTypedValue(modelIndex(viewRow));
    }

    public T get(int viewRow) {
        return getTypedValue(viewRow);
    }

    public T getItem(int viewRow) {
        return getTypedValue(viewRow);
    }
}

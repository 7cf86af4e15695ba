/*
 * Base for tables that list ExternalDataSet entries, with one row per entry in list order. The
 * model keeps the list it is given rather than a copy, so adding and removing change the caller's
 * list too. Subclasses supply the columns and what selecting a row means.
 */
package nexus.externaldata;

import app.ui.table.ObjectTableModel;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class DataSetTableModel
        extends AbstractTableModel
        implements ObjectTableModel<ExternalDataSet> {
    protected List<ExternalDataSet> entries;

    public DataSetTableModel(List<ExternalDataSet> entries) {
        this.entries = entries;
    }

    @Override
    public int getRowCount() {
        return this.entries.size();
    }

    @Override
    public ExternalDataSet getTypedValue(int row) {
        return this.entries.get(row);
    }

    /**
     * Entries not in the list are skipped. A single change event is fired after all removals.
     */
    public void removeAll(ExternalDataSet[] selected) {
        for (ExternalDataSet entry : selected)
            this.entries.remove(entry);
        this.fireTableDataChanged();
    }

    /**
     * Matches on the directory path and returns the first such entry, or null.
     */
    public ExternalDataSet findByName(String name) {
        for (ExternalDataSet entry : this.entries) {
            if (!entry.getDirectoryPath().equals(name))
                continue;
            return entry;
        }
        return null;
    }

    /**
     * Clears both flags on every entry and saves its descriptor.
     */
    public void clearSelection() {
        for (ExternalDataSet entry : this.entries) {
            entry.setUpSelected(false);
            entry.setDownSelected(false);
            entry.saveDescriptor();
        }
        this.fireTableDataChanged();
    }

    public abstract void setSelected(int row);

    /**
     * Selects the row of entry.
     */
    public void setSelected(ExternalDataSet entry) {
        // An entry not in the list gives index -1. ExternalFileTableModel ignores out-of-range
        // rows, so there it has no effect.
        setSelected(this.entries.indexOf(entry));
    }

    public void addItem(ExternalDataSet item) {
        // Fires a whole-table change rather than a row-insert event.
        this.entries.add(item);
        this.fireTableDataChanged();
    }
}

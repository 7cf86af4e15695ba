/*
 * Base table model with identifiers as rows and a source's data sets as columns, headed by each
 * set's directory name. The data sets are copied once in the constructor, so later changes to the
 * source's list model do not reach an existing model.
 */
package nexus.externaldata;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.table.AbstractTableModel;

/**
 * One row per identifier and one column per selected data set of a source; subclasses give the
 * cell values.
 */
abstract class ExternalDataTableModel extends AbstractTableModel {

    protected final List<ExternalDataSet> datasets;
    protected final List<String> identifiers;

    /**
     * The columns are the data sets selected in source when the model is made.
     */
    protected ExternalDataTableModel(ExternalDataSource source, List<String> identifiers) {
        // identifiers is kept by reference, not copied, so changes to the caller's list change the
        // row count.
        this.identifiers = identifiers;
        this.datasets = new ArrayList<ExternalDataSet>();
        ListModel selected = source.getListModel();
        for (int i = 0; i < selected.getSize(); i++) {
            datasets.add((ExternalDataSet) selected.getElementAt(i));
        }
    }

    @Override
    public int getRowCount() {
        return identifiers.size();
    }

    @Override
    public int getColumnCount() {
        return datasets.size();
    }

    @Override
    public String getColumnName(int column) {
        return datasets.get(column).getDirectoryPath();
    }
}

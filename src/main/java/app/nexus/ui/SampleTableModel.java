package app.nexus.ui;

import nexus.data.Sample;
import app.nexus.ui.sampledrilldown.SampleDrillDownTableModel;
import app.ui.table.ColumnSpec;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Stacks the rows of all drill-down models, one block per sample. Column 0 holds the sample label.
 * The other columns follow drillDownModels[0], and each sample's model gives the values of the
 * columns it has by name; models match samples by index.
 */
public class SampleTableModel extends AbstractTableModel implements ColumnSpec.StateModel {
    public final List<Sample> samples;
    private Sample[] samplesByRow;
    private int[] rowOffsets;
    private int rowCount;
    private SampleDrillDownTableModel[] drillDownModels;
    private ColumnSpec listener;


    public SampleTableModel(List<Sample> samples, SampleDrillDownTableModel[] drillDownModels) {
        this.samples = samples;
        this.drillDownModels = drillDownModels;
        // Offsets are computed only here. reload() does not recompute them, so later changes to a
        // model's row count are not picked up.
        computeRowOffsets();
    }


    @Override
    public void bind(ColumnSpec listener) {
        this.listener = listener;
        for (SampleDrillDownTableModel model : drillDownModels) {
            model.bind(listener);
        }
    }


    @Override
    public ColumnSpec getState() {
        return listener;
    }


    @Override
    public void refresh() {
        for (SampleDrillDownTableModel drillDownModel : drillDownModels) {
            drillDownModel.refresh();
        }
    }


    @Override
    public void release() {
        for (SampleDrillDownTableModel drillDownModel : drillDownModels) {
            drillDownModel.release();
        }
        fireTableStructureChanged();
    }


    @Override public int getRowCount() {
        return rowCount;
    }


    @Override public int getColumnCount() {
        // An empty drillDownModels array makes this throw.
        return 1 + drillDownModels[0].getColumnCount();
    }


    @Override public String getColumnName(int col) {
        if (col == 0) {
            return "Sample";
        }
        else {
            return drillDownModels[0].getColumnName(col - 1);
        }
    }


    // Finds the sample whose block of rows contains the given overall row.
    private int findSampleIndex(int globalRow) {
        // Picks the last sample whose block starts at or before the row. For offsets {0,3,3}, row
        // 3 maps to index 2, which skips the empty block at index 1.
        int sample = 0;
        for (int i = 1; i < rowOffsets.length && rowOffsets[i] <= globalRow; ++i) {
            sample = i;
        }

        return sample;
    }


    @Override public Class<?> getColumnClass(int col) {
        if (col == 0) {
            return String.class;
        }
        else {
            return drillDownModels[0].getColumnClass(col - 1);
        }
    }


    @Override public boolean isCellEditable(int row, int col) {
        return false;
    }


    @Override
    public Object getValueAt(int row, int col) {
        int sampleIndex = findSampleIndex(row);
        if (col == 0) {
            return samplesByRow[sampleIndex].getLabel();
        }
        else {
            // Subtracting the block start turns the overall row into the row within that sample's
            // model, whose column of the same name gives the value; a sample without one (such as
            // Probes, which only samples with SNP values have) shows none.
            int column = drillDownModels[sampleIndex].findColumn(getColumnName(col));
            return column < 0 ? null : drillDownModels[sampleIndex].getValueAt(row - rowOffsets[sampleIndex], column);
        }
    }


    private void computeRowOffsets() {
        rowCount = 0;
        samplesByRow = new Sample[samples.size()];
        rowOffsets = new int[samples.size()];
        for (int i = 0; i < samples.size(); ++i) {
            samplesByRow[i] = samples.get(i);
            // For models with 3, 0 and 4 rows, this gives offsets 0, 3, 3 and rowCount 7.
            rowOffsets[i] = rowCount;
            rowCount += drillDownModels[i].getRowCount();
        }
    }


    @Override
    public void setValueAt(Object value, int row, int col) {
        throw new UnsupportedOperationException();
    }
}

/*
 * Presents per-sample values as a read-only table. A sample-name column is followed by columns
 * drawn either from a flat value row or from a segment array, chosen by the sign of each column
 * map entry.
 */
package app.nexus.query;

import javax.swing.table.AbstractTableModel;

/**
 * The region values of each sample: one row per sample, its name first, then one column per
 * header. The column map ties each header to its values: a positive entry k is column k-1 of the
 * per-sample values, a negative entry -k is entry k-1 of the per-sample segment value arrays.
 */
public class SampleTableModel extends AbstractTableModel {

    private final String[] sampleNames;
    private final String[] headers;
    private final int[] colmap;
    private final Double[][] sampleVals;
    private final Double[][][] segmentVals;

    public SampleTableModel(String[] sampleNames, String[] headers, int[] colmap,
                            Double[][] sampleVals, Double[][][] segmentVals) {
        this.sampleNames = sampleNames;
        this.headers = headers;
        this.colmap = colmap;
        this.sampleVals = sampleVals;
        this.segmentVals = segmentVals;
    }

    public int getRowCount() {
        return sampleNames.length;
    }

    public int getColumnCount() {
        // One more than the headers, for the name column.
        return headers.length + 1;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? SampleMatrixModel.SAMPLE_HEADER : headers[column - 1];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        if (column == 0)
            return String.class;
        // Positive sources hold single values, and the others hold arrays.
        return colmap[column - 1] > 0 ? Double.class : Double[].class;
    }

    public Object getValueAt(int row, int column) {
        if (column == 0)
            return sampleNames[row];
        int source = colmap[column - 1];
        // With colmap {2, -1}, column 1 reads sampleVals[row][1] and column 2 reads
        // segmentVals[row][0]. Entries must be non-zero.
        return source > 0 ? sampleVals[row][source - 1] : segmentVals[row][-source - 1];
    }
}

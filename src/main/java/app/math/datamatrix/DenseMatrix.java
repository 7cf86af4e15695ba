/*
 * Matrix over a two-dimensional double array supplied by the caller, indexed as
 * values[row][column], with its dimensions taken from the key lists rather than the array.
 */
package app.math.datamatrix;

import java.util.List;

public class DenseMatrix<R, C> extends AbstractMatrix<R, C> {
    List<R> rowKeys;
    List<C> columnKeys;
    double[][] values;

    public DenseMatrix(List<R> rowKeys, List<C> columnKeys, double[][] values) {
        this.rowKeys = rowKeys;
        this.columnKeys = columnKeys;
        this.values = values;
    }

    @Override
    public int rowCount() {
        // Uses the key count, not the array length, so values must have at least this many rows.
        return rowKeys.size();
    }

    @Override
    public int columnCount() {
        return columnKeys.size();
    }

    @Override
    public double getValue(int row, int column) {
        // Reads straight from the stored array, which is kept by reference, so outside writes to
        // it show here.
        return values[row][column];
    }

    @Override
    public List<R> rowKeys() {
        return rowKeys;
    }

    @Override
    public List<C> columnKeys() {
        return columnKeys;
    }

    @Override
    public String toString() {
        return super.toString() + dimensionString();
    }
}

/*
 * Same layout as DenseMatrix, but it stores float values, which take half the memory, and widens
 * each one to double when read.
 */
package app.math.datamatrix;

import java.util.List;

public class FloatMatrix<R, C> extends AbstractMatrix<R, C> {
    List<R> rowKeys;
    List<C> columnKeys;
    float[][] values;

    public FloatMatrix(List<R> rowKeys, List<C> columnKeys, float[][] values) {
        this.rowKeys = rowKeys;
        this.columnKeys = columnKeys;
        this.values = values;
    }

    @Override
    public int rowCount() {
        // The sizes come from the key lists, so each row of values must hold at least columnCount
        // entries.
        return rowKeys.size();
    }

    @Override
    public int columnCount() {
        return columnKeys.size();
    }

    @Override
    public double getValue(int row, int column) {
        // The float is widened to double, which adds no precision.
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

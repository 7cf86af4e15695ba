/*
 * Live vector over one column of a matrix: position i reads row i, and the keys are the matrix's
 * row keys.
 */
package app.math.datamatrix;

import java.util.List;

public class ColumnView<T> extends AbstractVector<T> {

    public ColumnView(Matrix<T, ?> matrix, int column) {
        this.matrix = matrix;
        this.column = column;
    }

    Matrix<T, ?> matrix;
    int column;

    @Override
    public double valueAt(int index) {
        return matrix.getValue(index, column);
    }

    @Override
    public int size() {
        // The length follows the matrix's current row count.
        return matrix.rowCount();
    }

    @Override
    public List<T> keys() {
        return matrix.rowKeys();
    }

}

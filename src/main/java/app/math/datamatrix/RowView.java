/*
 * Live vector over one matrix row: position i reads column i, the keys are the matrix's column
 * keys, and the length follows its column count.
 */
package app.math.datamatrix;

import java.util.List;

public class RowView<T> extends AbstractVector<T> {
    Matrix<?, T> matrix;
    int row;

    public RowView(Matrix<?, T> matrix, int row) {
        this.matrix = matrix;
        this.row = row;
    }

    @Override
    public double valueAt(int index) {
        return matrix.getValue(row, index);
    }

    @Override
    public int size() {
        return matrix.columnCount();
    }

    @Override
    public List<T> keys() {
        return matrix.columnKeys();
    }
}

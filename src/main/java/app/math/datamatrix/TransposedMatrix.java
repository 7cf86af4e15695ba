/*
 * Matrix view that swaps the rows and columns of another matrix without copying. Counts, keys,
 * values and row or column vectors are each taken from the opposite side of the wrapped matrix.
 */
package app.math.datamatrix;

import app.util.MapUtils;

import java.util.List;
import java.util.Map;

public class TransposedMatrix<R, C> implements Matrix<R, C> {
    private final Matrix<C, R> underlying;

    public static <R, C> TransposedMatrix<R, C>  transpose(Matrix<C, R> underlying) {
        return new TransposedMatrix<R, C>(underlying);
    }

    public TransposedMatrix(Matrix<C, R> underlying) {
        this.underlying = underlying;
    }

    @Override
    public int rowCount() {
        return underlying.columnCount();
    }

    @Override
    public int columnCount() {
        return underlying.rowCount();
    }

    @Override
    public double getValue(int row, int column) {
        // The arguments are swapped, because this matrix's row is the underlying column.
        return underlying.getValue(column, row);
    }

    @Override
    public List<R> rowKeys() {
        return underlying.columnKeys();
    }

    @Override
    public List<C> columnKeys() {
        return underlying.rowKeys();
    }

    @Override
    public Vector<C> getRow(int index) {
        // The underlying column vector already carries the underlying row keys, which are this
        // matrix's column keys.
        return underlying.getColumn(index);
    }

    @Override
    public Vector<R> getColumn(int index) {
        return underlying.getRow(index);
    }

    @Override
    public Matrix<R, C> selectColumns(int[] indices) {
        // Wraps this view rather than the underlying matrix, so SubMatrix's indices refer to
        // transposed positions.
        return new SubMatrix<>(this, null, indices);
    }

    @Override
    public Matrix<R, C> selectColumnsByKeys(List<C> keys) {
        return selectColumns(keysToIndices(columnKeys(), keys));
    }

    private static <T> int[] keysToIndices(List<T> keys, List<T> selectedKeys) {
        // The result follows the order of selectedKeys; for example, keys [a, b, c] with selected
        // [c, a] give [2, 0].
        int[] indices = new int[selectedKeys.size()];
        Map<T, Integer> keyToIndex = MapUtils.listToIndexMap(keys);
        for (int i = 0; i < indices.length; i++) {
            indices[i] = keyToIndex.get(selectedKeys.get(i));
        }
        return indices;
    }

    @Override
    public List<Vector<R>> columnVectors() {
        return underlying.rowVectors();
    }

    @Override
    public List<Vector<C>> rowVectors() {
        return underlying.columnVectors();
    }

}

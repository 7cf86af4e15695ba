/*
 * Matrix view that picks rows and columns of another matrix by position, where a null index array
 * means every position in order. When the wrapped matrix is exactly a SubMatrix, its index arrays
 * are composed with the new ones and its own source is wrapped instead, so each read passes
 * through only one level. The key lists for the selection are built once, in the constructor.
 */
package app.math.datamatrix;

import app.util.IndexedView;

import java.util.List;

public class SubMatrix<R, C> extends AbstractMatrix<R, C> {
    Matrix<R, C> underlying;
    int[] columnIndices;
    List<C> columnKeys;
    int[] rowIndices;
    List<R> rowKeys;

    public SubMatrix(Matrix<R, C> underlying, int[] columnIndices) {
        // Uses exact class equality, so subclasses of SubMatrix are wrapped rather than flattened.
        if (underlying.getClass().equals(SubMatrix.class)) {
            SubMatrix<R, C> sm = (SubMatrix<R, C>) underlying;
            this.columnIndices = composeIndices(sm.columnIndices, columnIndices);
            // Only columns are selected here, so the inner row selection is kept.
            this.rowIndices = sm.rowIndices;
            this.underlying = sm.underlying;
        } else {
            this.underlying = underlying;
            // rowIndices stays null, which keeps all rows.
            this.columnIndices = columnIndices;
        }
        columnKeys = selectKeys(this.underlying.columnKeys(), this.columnIndices);
        rowKeys = selectKeys(this.underlying.rowKeys(), this.rowIndices);
    }

    public SubMatrix(Matrix<R, C> underlying, int[] rowIndices, int[] columnIndices) {
        if (underlying.getClass().equals(SubMatrix.class)) {
            SubMatrix<R, C> sm = (SubMatrix<R, C>) underlying;
            this.columnIndices = composeIndices(sm.columnIndices, columnIndices);
            this.rowIndices = composeIndices(sm.rowIndices, rowIndices);
            this.underlying = sm.underlying;
        } else {
            this.underlying = underlying;
            this.columnIndices = columnIndices;
            this.rowIndices = rowIndices;
        }
        columnKeys = selectKeys(this.underlying.columnKeys(), this.columnIndices);
        rowKeys = selectKeys(this.underlying.rowKeys(), this.rowIndices);
    }

    private static int[] composeIndices(int[] first, int[] second) {
        if (first == null) return second;
        if (second == null) return first;
        int[] out = new int[second.length];
        for (int i = 0; i < out.length; i++) {
            // Outer positions index into the inner selection; for example, first [5, 7, 9] and
            // second [2, 0] give [9, 5].
            out[i] = first[second[i]];
        }
        return out;
    }

    private static <T> List<T> selectKeys(List<T> keys, int[] indices) {
        if (indices == null) return keys;
        return new IndexedView<T>(keys, indices);
    }

    @Override
    public double getValue(int rowIndex, int column) {
        // Example: with rowIndices [4, 1], row 0 reads underlying row 4 and row 1 reads underlying
        // row 1.
        int ri = rowIndices == null ? rowIndex : rowIndices[rowIndex];
        int ci = columnIndices == null ? column : columnIndices[column];
        return underlying.getValue(ri, ci);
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
        return super.toString() + dimensionString() + " underlying:" + underlying;
    }
}

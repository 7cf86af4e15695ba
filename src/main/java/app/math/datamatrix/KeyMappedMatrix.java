/*
 * Matrix that shows another matrix's values and column keys unchanged but replaces each row key
 * with keyMapper's result. The mapped keys are computed once, in the constructor. Rows, values and
 * counts pass through to the underlying matrix. Column selection wraps the selected underlying
 * matrix in a new KeyMappedMatrix with the same mapper.
 */
package app.math.datamatrix;

import app.util.Mapper;

import java.util.ArrayList;
import java.util.List;

public class KeyMappedMatrix<R, C, U> implements Matrix<R, C> {
    private Matrix<U, C> underlying;
    private Mapper<U, R> keyMapper;
    private ArrayList<R> mappedRowKeys;

    public KeyMappedMatrix(Matrix<U, C> underlying, Mapper<U, R> keyMapper) {
        this.underlying = underlying;
        this.keyMapper = keyMapper;
        List<U> keys = underlying.rowKeys();
        // The mapped keys keep the order of the underlying row keys, so position i still names row
        // i.
        mappedRowKeys = new ArrayList<>(keys.size());
        for (U key : keys) {
            mappedRowKeys.add(keyMapper.apply(key));
        }
    }

    @Override
    public int rowCount() {
        return underlying.rowCount();
    }

    @Override
    public int columnCount() {
        return underlying.columnCount();
    }

    @Override
    public double getValue(int row, int column) {
        return underlying.getValue(row, column);
    }

    /**
     * Builds a fresh list on every call, so it reflects the current underlying keys and mapper,
     * unlike rowKeys.
     */
    public List<R> mapRowKeys() {
        List<U> keys = underlying.rowKeys();
        List<R> out = new ArrayList<>(keys.size());
        for (U key : keys) {
            out.add(keyMapper.apply(key));
        }
        return out;
    }

    @Override
    public List<R> rowKeys() {
        return mappedRowKeys;
    }

    @Override
    public List<C> columnKeys() {
        return underlying.columnKeys();
    }

    @Override
    public Vector<C> getRow(int index) {
        // A row's keys are the shared column keys, so no mapping is needed.
        return underlying.getRow(index);
    }

    @Override
    public Vector<R> getColumn(int index) {
        // Callers that need columns use columnVectors, which builds views over this matrix
        // instead.
        throw new UnsupportedOperationException("inefficient");
    }

    @Override
    public Matrix<R, C> selectColumns(int[] indices) {
        return new KeyMappedMatrix<>(underlying.selectColumns(indices), keyMapper);
    }

    @Override
    public Matrix<R, C> selectColumnsByKeys(List<C> keys) {
        return new KeyMappedMatrix<>(underlying.selectColumnsByKeys(keys), keyMapper);
    }

    @Override
    public List<Vector<C>> rowVectors() {
        return underlying.rowVectors();
    }

    @Override
    public List<Vector<R>> columnVectors() {
        ArrayList<Vector<R>> list = new ArrayList<>(columnCount());
        for (int i = 0; i < columnCount(); i++) {
            // Each ColumnView reads through this matrix, so its keys are the mapped row keys.
            list.add(new ColumnView<>(this, i));
        }
        return list;
    }

}

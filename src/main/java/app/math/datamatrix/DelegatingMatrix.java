/*
 * Base for matrices that transform another matrix's values while keeping its keys, and so its
 * shape, unchanged; subclasses supply getValue.
 */
package app.math.datamatrix;

import java.util.List;

public abstract class DelegatingMatrix<R, C> extends AbstractMatrix<R, C> implements TransformedMatrix<R, C> {
    protected Matrix<R, C> underlying;

    public DelegatingMatrix(Matrix<R, C> underlying) {
        this.underlying = underlying;
    }

    @Override
    abstract public double getValue(int row, int col);

    @Override
    public List<R> rowKeys() {
        return underlying.rowKeys();
    }

    @Override
    public List<C> columnKeys() {
        return underlying.columnKeys();
    }

    /**
     * Returns the raw value from the wrapped matrix, before this matrix's transform is applied.
     */
    public double getUnderlyingValue(int row, int column) {
        return underlying.getValue(row, column);
    }

    @Override
    public String toString() {
        // Appends the wrapped matrix's own description.
        return super.toString() + dimensionString() + " underlying:" + underlying;
    }
}

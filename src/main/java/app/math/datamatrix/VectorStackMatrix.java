/*
 * Matrix whose rows are the given vectors in list order, with row keys built by IntRange from the
 * vector count and column keys taken from the first vector.
 */
package app.math.datamatrix;

import app.util.IntRange;

import java.util.List;

public class VectorStackMatrix<C> extends AbstractMatrix<Integer, C> {
    List<Vector<C>> vectors;
    List<Integer> rowIndices;

    public VectorStackMatrix(List<Vector<C>> vectors) {
        this.vectors = vectors;
        rowIndices = new IntRange(vectors.size());
    }

    @Override
    public double getValue(int row, int col) {
        // Each vector is read at position col, so every vector needs at least columnCount values.
        return vectors.get(row).valueAt(col);
    }

    @Override
    public List<Integer> rowKeys() {
        return rowIndices;
    }

    @Override
    public List<C> columnKeys() {
        // Needs at least one vector, and every row is assumed to share these keys.
        return vectors.get(0).keys();
    }

    @Override
    public String toString() {
        return super.toString() + dimensionString();
    }
}

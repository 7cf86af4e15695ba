/*
 * Base for keyed matrices where every shape, vector and selection is derived from the subclass's
 * rowKeys, columnKeys and getValue. Counts are the sizes of the key lists. Row and column vectors
 * are live RowView and ColumnView objects that read back through getValue. Column selection wraps
 * this matrix in a SubMatrix that keeps all rows.
 */
package app.math.datamatrix;

import app.util.MapUtils;
import app.util.UnmodifiableList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class AbstractMatrix<R, C> implements Matrix<R, C> {

    @Override
    public int rowCount() {
        return rowKeys().size();
    }

    @Override
    public List<Vector<C>> rowVectors() {
        // Returns a new lazy list on each call; it creates a RowView on each get, so no values are
        // copied.
        return new RowList();
    }

    @Override
    public int columnCount() {
        return columnKeys().size();
    }

    @Override
    public List<Vector<R>> columnVectors() {
        return new ColumnList();
    }

    @Override
    public Vector<C> getRow(int index) {
        return new RowView<>(this, index);
    }

    @Override
    public Vector<R> getColumn(int index) {
        return new ColumnView<>(this, index);
    }

    @Override
    public Matrix<R, C> selectColumns(int[] indices) {
        // A null row-index array keeps every row.
        return new SubMatrix<>(this, null, indices);
    }

    @Override
    public Matrix<R, C> selectColumnsByKeys(List<C> keys) {
        // Keys not found in columnKeys are dropped, so the result can have fewer columns than keys
        // were given.
        return selectColumns(keysToIndices(columnKeys(), keys));
    }

    /**
     * Returns positions in the order of selectedKeys, not the order of keys. A key with no entry
     * is left out.
     */
    private static <T> int[] keysToIndices(List<T> keys, List<T> selectedKeys) {
        // Example: keys [a, b, c] with selected [c, x, a] give [2, 0], because x has no index.
        int[] indices = new int[selectedKeys.size()];
        Map<T, Integer> keyToIndex = MapUtils.listToIndexMap(keys);
        int count = 0;
        for (int i = 0; i < indices.length; i++) {
            Integer index = keyToIndex.get(selectedKeys.get(i));
            if (index != null)
                indices[count++] = index;
        }
        return Arrays.copyOf(indices, count);
    }

    protected String dimensionString() {
        // Example: 3 rows and 4 columns give "[3 , 4]".
        return "[" + rowCount() + " , " + columnCount() + "]";
    }

    private class ColumnList extends UnmodifiableList<Vector<R>> {
        @Override
        public Vector<R> get(int index) {
            return getColumn(index);
        }

        @Override
        public int size() {
            return columnCount();
        }
    }

    private class RowList extends UnmodifiableList<Vector<C>> {
        @Override
        public Vector<C> get(int index) {
            return getRow(index);
        }

        @Override
        public int size() {
            return rowCount();
        }
    }
}

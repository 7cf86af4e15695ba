/*
 * Keyed two-dimensional table of doubles: positions address values, key lists name the rows and
 * columns, and rows or columns come back as Vectors.
 */
package app.math.datamatrix;

import java.util.List;

public interface Matrix<R, C> {
    int rowCount();
    int columnCount();
    double getValue(int row, int column);
    List<R> rowKeys();
    List<C> columnKeys();
    Vector<C> getRow(int index);
    Vector<R> getColumn(int index);
    Matrix<R, C> selectColumns(int[] indices);
    Matrix<R, C> selectColumnsByKeys(List<C> keys);
    List<Vector<C>> rowVectors();
    List<Vector<R>> columnVectors();
}

/*
 * Callback that receives a whole matrix with row type R and column type C.
 */
package bd.norvitia.ui.results;

import app.math.datamatrix.Matrix;

public interface MatrixVisitor<R, C> {
    void visit(Matrix<R, C> m);
}

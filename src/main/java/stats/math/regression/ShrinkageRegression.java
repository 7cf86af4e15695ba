/*
 * From a design D, a matrix M and a penalty gamma, precomputes two linear maps that split a data
 * vector into regression coefficients on D and a shrunken coefficient vector on M fitted to the
 * residual. All inversions happen once in the constructor; estimate only multiplies, so it can be
 * reused for many data vectors of length D.rows(), which must equal M.rows().
 */
package stats.math.regression;

import static app.math.MatrixUtils.add;
import static app.math.MatrixUtils.identity;
import static app.math.MatrixUtils.inverse;
import static app.math.MatrixUtils.multiply;
import static app.math.MatrixUtils.multiplyVector;
import static app.math.MatrixUtils.scaleMatrix;
import static app.math.MatrixUtils.subtractVector;
import static app.math.MatrixUtils.transpose;

import app.util.Pair;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;

public class ShrinkageRegression {
  private final DoubleMatrix2D leftMatrix;
  private final DoubleMatrix2D rightMatrix;
  private final DoubleMatrix2D design;

  public ShrinkageRegression(DoubleMatrix2D D, DoubleMatrix2D M, double gamma) {
    // lambda is the reciprocal, so gamma must be nonzero and a larger gamma puts less weight on M.
    double lambda = 1 / gamma;
    // A = (I_k + \lambda * M * M^T)^{-1}
    DoubleMatrix2D A =
        inverse(add(identity(M.rows()),
            scaleMatrix(lambda, multiply(M, transpose(M)))));
    // (D^T * A * D)^{-1}
    DoubleMatrix2D B =
        inverse(multiply(multiply(transpose(D), A), D));
    // (D^T * A * D)^{-1} * D^T
    DoubleMatrix2D C =
        multiply(B, transpose(D));

    // Kept so estimate can form the residual of the fit on D.
    design = D;
    // U_A = (D^T * A * D)^{-1} * D^T * A;
    leftMatrix =
        multiply(C, A);
    // U_B = \nu(\lambda)* (I_q + \nu(\lambda) * M^T * M)^{-1} * M^T
    DoubleMatrix2D E =
        inverse(add(identity(M.columns()),
            scaleMatrix(lambda, multiply(transpose(M), M))));
    rightMatrix =
        multiply(scaleMatrix(lambda, E), transpose(M));
  }

  /**
   * regCoef is a least-squares fit on D weighted by A; the residual left after it is mapped
   * through rightMatrix to give the coefficients on M.
   */
  public Pair<DoubleMatrix1D, DoubleMatrix1D> estimate(DoubleMatrix1D data) {
    DoubleMatrix1D regCoef = multiplyVector(leftMatrix, data);
    DoubleMatrix1D error =
        subtractVector(data, multiplyVector(design, regCoef));
    DoubleMatrix1D regCurvOnA = multiplyVector(rightMatrix, error);
    return Pair.of(regCoef, regCurvOnA);
  }
}

/*
 * Least-squares fit for a fixed design matrix X, with a matrix J mapping the coefficients to
 * reported values. The constructor precomputes the left inverse of X, rows minus columns as
 * degrees of freedom, and, for each row j of J, j times the inverse of XᵀX times j. evaluate
 * solves beta from y, forms X·beta and J·beta, sums the squared residuals and divides each squared
 * J·beta entry by its precomputed row value. The DiagnosticResult receives J·beta as its fitted
 * vector.
 */
package stats.regression;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;

public class Regression {

	private final DoubleMatrix2D design;
	private final DoubleMatrix2D jacobian;

	private final DoubleMatrix2D solver;
	private final double degreesOfFreedom;
	private final DoubleMatrix1D hatDiagonal;

	/**
	 * 
	 * @param jacobian
	 *            linear transform of beta
	 * @param design
	 *            matrix of regression
	 */
	public Regression(DoubleMatrix2D jacobian, DoubleMatrix2D design) {
		this.jacobian = jacobian;
		this.design = design;

		solver = app.math.MatrixUtils.leftInverse(design);

		// For example, 10 observations and 3 columns give 7.
		degreesOfFreedom = design.rows() - design.columns();

		// Depends only on X and J, so it is computed once and reused for every y.
		hatDiagonal = hatDiagonal(jacobian, design);
	}

	public DiagnosticResult evaluate(DoubleMatrix1D y) {

		DoubleMatrix1D beta = app.math.MatrixUtils.multiplyVector(solver, y);
		DoubleMatrix1D result = app.math.MatrixUtils.multiplyVector(design,
				beta);

		DoubleMatrix1D z = app.math.MatrixUtils.multiplyVector(jacobian, beta);

		double squaredDistance = squaredDistance(result, y);

		return new DiagnosticResult(z, scaledSquares(z), degreesOfFreedom,
				squaredDistance);
	}

	private DoubleMatrix1D scaledSquares(DoubleMatrix1D z) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D(z.size());
		for (int i = 0; i < z.size(); i++) {
			double zO = z.get(i);
			// A zero entry in hatDiagonal gives infinity or NaN for that element.
			result.set(i, zO * zO / hatDiagonal.get(i));
		}
		return result;
	}

	private static DoubleMatrix1D hatDiagonal(DoubleMatrix2D jacobian,
			DoubleMatrix2D design) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D(jacobian.rows());
		DoubleMatrix2D inverseOfXTimesX = app.math.MatrixUtils.inverse(app.math.MatrixUtils.multiply(
				app.math.MatrixUtils.transpose(design), design));

		for (int i = 0; i < jacobian.rows(); i++) {
			DoubleMatrix1D row = jacobian.viewRow(i);
			// Computes row · ((XᵀX)⁻¹ · row), the quadratic form for this row of J.
			result
					.set(i, row.zDotProduct(app.math.MatrixUtils.multiplyVector(
							inverseOfXTimesX, row)));
		}
		return result;

	}

	
	private static double squaredDistance(DoubleMatrix1D a, DoubleMatrix1D b) {
		double result = 0;
		// Loops over the length of b, so a must be at least as long; a = (1, 2) and b = (0, 4)
		// give 1 + 4 = 5.
		for (int i = 0; i < b.size(); i++) {
			double aI = a.get(i);
			double bI = b.get(i);
			result += (aI - bI) * (aI - bI);
		}
		return result;
	}
}

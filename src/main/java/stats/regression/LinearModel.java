/*
 * Precomputes the left inverse of thetaMatrix and the (ΘᵀΘ)⁻¹ weight matrix once in the
 * constructor. Each evaluate call then fits one observation vector with a few matrix products and
 * returns the fitted values, per-row quadratic forms, degrees of freedom and residual sum of
 * squares in a DiagnosticResult.
 */
package stats.regression;

import app.math.MatrixUtils;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;

/**
 * Least-squares fit of observations on a fixed design. The left inverse of thetaMatrix and the
 * weight matrix of the quadratic forms are computed once, so each evaluate gives what
 * FitSolver.solveLinear gives for the same matrices at the cost of a few products.
 */
public class LinearModel {

	private final DoubleMatrix2D predictors;
	private final DoubleMatrix2D thetaMatrix;
	private final DoubleMatrix2D leftInverse;
	private final DoubleMatrix2D weightMatrix;

	public LinearModel( DoubleMatrix2D predictors, DoubleMatrix2D thetaMatrix ) {
		this.predictors = predictors;
		this.thetaMatrix = thetaMatrix;
		this.leftInverse = MatrixUtils.leftInverse( thetaMatrix );
		this.weightMatrix = MatrixUtils.inverse( MatrixUtils.multiply( MatrixUtils.transpose( thetaMatrix ), thetaMatrix ) );
	}

	/**
	 * Degrees of freedom are observations minus coefficients; the quadratic form of predictor
	 * row x is (xᵀb)² / (xᵀ·(ΘᵀΘ)⁻¹·x).
	 */
	public DiagnosticResult evaluate( DoubleMatrix1D observations ) {
		// The coefficients are the left inverse times the observations, so the observations must
		// have as many entries as thetaMatrix has rows.
		DoubleMatrix1D coefficients = MatrixUtils.multiplyVector( leftInverse, observations );
		DoubleMatrix1D residual = MatrixUtils.subtractVector(
				observations, MatrixUtils.multiplyVector( thetaMatrix, coefficients ) );

		double sumOfSquares = residual.zDotProduct( residual );
		// For example, 10 observations fitted with 3 coefficients give df = 10 - 3 = 7.
		double df = residual.size() - coefficients.size();

		DoubleMatrix1D quadForms = new DenseDoubleMatrix1D( predictors.rows() );
		for ( int i = 0; i < predictors.rows(); i++ ) {
			DoubleMatrix1D point = predictors.viewRow( i );
			double dot = point.zDotProduct( coefficients );
			// Each predictor row needs as many columns as there are coefficients; its squared
			// projection is divided by its norm weighted through (ΘᵀΘ)⁻¹.
			quadForms.set( i, ( dot * dot ) / point.zDotProduct( MatrixUtils.multiplyVector( weightMatrix, point ) ) );
		}

		// The fitted values are taken on the predictor rows, not on thetaMatrix, so there is one
		// per predictor row.
		DoubleMatrix1D fitted = MatrixUtils.multiplyVector( predictors, coefficients );
		return new DiagnosticResult( fitted, quadForms, df, sumOfSquares );
	}
}

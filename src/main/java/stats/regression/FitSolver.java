/*
 * Least-squares solvers that return fitted values, per-row quadratic-form scores, the residual sum
 * of squares and the degrees of freedom in a DiagnosticResult. solveLinear fits raw observations.
 * solveFromSegments fits one mean per segment, weighting each by the square root of its length,
 * but measures residuals against every individual point.
 */
package stats.regression;

import app.math.MatrixUtils;

import app.util.ArrayUtils;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.SparseDoubleMatrix2D;

public class FitSolver {
	
	public static DiagnosticResult solveLinear( DoubleMatrix2D predictors, DoubleMatrix2D thetaMatrix,
			DoubleMatrix1D observations ){		    	
	    DoubleMatrix1D coefficients = MatrixUtils.multiplyVector( MatrixUtils.leftInverse( thetaMatrix ), observations );
	    DoubleMatrix1D residual = MatrixUtils.subtractVector( 
	      observations, MatrixUtils.multiplyVector( thetaMatrix, coefficients ) );    
	    
	    double sumOfSquares = residual.zDotProduct( residual );
	    // Degrees of freedom are observations minus coefficients, e.g. 10 observations and 3
	    // coefficients give 7.
	    double df = residual.size() - coefficients.size();
	    DoubleMatrix1D quadForms = FitSolver.rowScores( predictors, thetaMatrix, coefficients );

	    DoubleMatrix1D fitted = MatrixUtils.multiplyVector( predictors, coefficients );
	    
	    return new DiagnosticResult( fitted, quadForms, df, sumOfSquares );
	}
	

	public static DiagnosticResult solveFromSegments( 
			DoubleMatrix2D predictors, DoubleMatrix2D thetaMatrix, double[][] segmentData ) {

		// Runs before the try block, so an empty segment throws from here without printing the
		// stderr message.
		DoubleMatrix1D segmentMeans = segmentMeans( segmentData );
		DoubleMatrix2D segmentWeights = diagonalSqrtWeights( segmentData );

		// Scaling row i by sqrt(n_i) makes the ordinary fit minimise the sum of n_i times the
		// squared mean error; segments of length 4 and 9 get weights 2 and 3.
		DoubleMatrix2D weightedTheta = MatrixUtils.multiply( segmentWeights, thetaMatrix );
		try {
			DoubleMatrix1D weightedObs = MatrixUtils.multiplyVector( segmentWeights, segmentMeans );
			DoubleMatrix1D coefficients = MatrixUtils.multiplyVector( MatrixUtils.leftInverse( weightedTheta ), weightedObs );

			DoubleMatrix1D fitted = MatrixUtils.multiplyVector( thetaMatrix, coefficients );
			double sumOfSquares = sumSquaredResiduals( fitted, segmentData );

			// Counts points, not segments: lengths 2 and 3 with 2 coefficients give 5 - 2 = 3.
			double df = totalLength( segmentData ) - coefficients.size();

			// Passing the weighted theta makes the variance term of each score use the weighted
			// cross-product.
			DoubleMatrix1D quadForms = FitSolver.rowScores( predictors, weightedTheta, coefficients );

			DoubleMatrix1D fittedSegmentValues = MatrixUtils.multiplyVector( predictors, coefficients );
			
			return new DiagnosticResult( fittedSegmentValues, quadForms, df, sumOfSquares );
			
		} catch ( IllegalArgumentException e ) {
			System.err.println( "trouble" );
			throw e;
		}
	}
	
	private static DoubleMatrix1D rowScores( DoubleMatrix2D design, DoubleMatrix2D thetaMatrix, DoubleMatrix1D coefficients ){
	  DoubleMatrix1D result = new DenseDoubleMatrix1D( design.rows() );
	  for ( int i = 0; i < design.rows(); i++ ){
	    result.set( i, quadraticForm( design.viewRow( i ), thetaMatrix, coefficients ) );
	  }
	  return result;
	}
	

	/**
	 * Computes (p·b)^2 / (pᵀ(θᵀθ)⁻¹p): the squared prediction for row p divided by its variance
	 * factor under theta.
	 */
	private static double quadraticForm( DoubleMatrix1D point, DoubleMatrix2D thetaMatrix, DoubleMatrix1D coefficients ) {

		DoubleMatrix2D weightMatrix = MatrixUtils.inverse( MatrixUtils.multiply( MatrixUtils.transpose( thetaMatrix ), thetaMatrix ) );
		double dot = point.zDotProduct( coefficients );
		return ( dot * dot ) / point.zDotProduct( MatrixUtils.multiplyVector( weightMatrix, point ) );
	}
	
	private static int totalLength( double[][] segmentData ){
		int len = 0;
		for ( int i = 0; i < segmentData.length; i++ ){
			len += segmentData[i].length;
		}
		return len;
	}
	
	private static double sumSquaredResiduals( DoubleMatrix1D fittedValues, double[][] segmentData ){
		double score = 0;
		for ( int i = 0; i < segmentData.length; i++ ){
			// Every point in segment i is compared with the single fitted value at index i; a
			// fitted 2 against {1, 3} adds 1 + 1 = 2.
			double fitted = fittedValues.get( i );
			for ( double ii : segmentData[i] ){
				score += ( fitted - ii ) * ( fitted - ii );
			}
		}
		return score;
	}
		
	
	private static DoubleMatrix2D diagonalSqrtWeights( double[][] segmentData ){
		SparseDoubleMatrix2D result = new SparseDoubleMatrix2D( segmentData.length, segmentData.length );
		for ( int i = 0; i < segmentData.length; i++ ){
			// A zero length leaves the diagonal entry at zero; in solveFromSegments, segmentMeans
			// has already rejected such segments.
			if ( segmentData[i].length > 0 ) result.set( i, i, Math.sqrt( segmentData[i].length ) );
		}
		return result;
	}
	
	private static DoubleMatrix1D segmentMeans( double[][] segmentData ){
		DoubleMatrix1D result = new DenseDoubleMatrix1D( segmentData.length );
		for ( int i = 0; i < segmentData.length; i++ ){
			if ( segmentData[i].length <= 0 ) throw new IllegalArgumentException();
			result.set( i, ArrayUtils.mean( segmentData[i] ) );
		}
		return result;
	}
}

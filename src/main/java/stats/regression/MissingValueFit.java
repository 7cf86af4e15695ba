/*
 * Fits a constrained linear model from the finite observations only and reports results for every
 * covariate row. Non-finite entries are dropped together with their theta rows, and the remaining
 * theta is reduced to a row-space basis. FitSolver.solveLinear then fits the transformed
 * covariates. Its outputs are scattered back by row index into NaN-filled vectors.
 */
package stats.regression;

import app.math.MatrixUtils;

import app.util.ArrayUtils;
import app.util.Numbers;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;

public class MissingValueFit {
	
  public static DiagnosticResult fitObserved(DoubleMatrix2D covariates,
      DoubleMatrix2D currentTheta, double[] observations) {
	  
    DenseDoubleMatrix1D currentBeta = new DenseDoubleMatrix1D(ArrayUtils.nanArray(covariates.rows()));
    DenseDoubleMatrix1D quadForms = new DenseDoubleMatrix1D(ArrayUtils.nanArray(covariates.rows()));
    
    int[] observedIdx = observedIndices(observations);

    DoubleMatrix2D restrictedTheta = MatrixUtils.selectRows(currentTheta, observedIdx);
    
    double sumsq;
    double df;
    // If no observation passes isFinite, the fit is skipped and every output stays NaN, including
    // the sum of squares and the degrees of freedom.
    if (restrictedTheta.rows() == 0) {
      sumsq = Double.NaN;
      df = Double.NaN;
    } else {
      double[] observedValues = selectValues(observations, observedIdx);
      DoubleMatrix2D vectors = MatrixUtils.rowSpaceBasis(restrictedTheta);
      DoubleMatrix2D transformedTheta = MatrixUtils.multiply(MatrixUtils.leftInverse(vectors), restrictedTheta);
      // The covariate rows chosen here are the only ones written below; every other row keeps NaN.
      int[] missingIdx = MatrixUtils.complementRowIndices(restrictedTheta, covariates);
      DoubleMatrix2D transformedCovariates = MatrixUtils.selectRows(covariates, missingIdx);

      DoubleMatrix2D missingCovariates = MatrixUtils.multiply(transformedCovariates,
          MatrixUtils.rightInverse(transformedTheta));

      DiagnosticResult linearModel = FitSolver.solveLinear(missingCovariates, vectors, new DenseDoubleMatrix1D(observedValues));

      MatrixUtils.setElements(currentBeta, missingIdx, linearModel.getFitted());
      MatrixUtils.setElements(quadForms, missingIdx, linearModel.getQuadraticForm());
      sumsq = linearModel.getSumOfSquares();
      df = linearModel.getDegreesOfFreedom();
    }
    return new DiagnosticResult(currentBeta, quadForms, df, sumsq);
  }
	
	
	private static int[] observedIndices( double[] obs ){
		
		// Two passes: the first counts finite values to size the array, and the second fills it in
		// ascending order. {2.0, x, 5.0} with x rejected yields {0, 2}.
		int sz = 0;
		for ( int i = 0; i < obs.length; i++ ){
			if ( Numbers.isFinite( obs[i] ) ) ++sz;
		}
		
		int[] result = new int[ sz ];
		int idx = 0;
		for ( int i = 0; i < obs.length; i++ ){
			if ( Numbers.isFinite( obs[i] ) ) result[ idx++ ] = i;
		}
		
		return result;
	}
	
	/**
	 * Every index must be a valid position in obs; results keep the order of indices.
	 */
	private static double[] selectValues( double[] obs, int[] indices ){
		double[] result = new double[ indices.length ];
		for ( int i = 0; i < result.length; i++ ){
			result[i] = obs[ indices[i] ];
		}
		
		return result;
	}
}

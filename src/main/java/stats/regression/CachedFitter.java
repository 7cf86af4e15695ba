/*
 * Prepares a constrained linear fit once and reuses it for many observation vectors. The
 * constructor reduces the constraint matrix to a row-space basis and keeps the predictor rows
 * outside the constraints. It maps those rows through the inverse of the transformed constraints
 * into a LinearModel. fit then runs that model and scatters its per-row results back into vectors
 * as long as the predictor matrix.
 */
package stats.regression;

import app.math.MatrixUtils;

import app.util.ArrayUtils;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;

public class CachedFitter {
	
	private final int[] columnIndex;
	private final int rowCount;
	private final LinearModel solver;
	
	
	public CachedFitter( DoubleMatrix2D predictors, DoubleMatrix2D constraints ){
		DoubleMatrix2D basisVectors = MatrixUtils.rowSpaceBasis( constraints );
		DoubleMatrix2D transformedTheta = 
			MatrixUtils.multiply( MatrixUtils.leftInverse( basisVectors), constraints );
		
		this.columnIndex = MatrixUtils.complementRowIndices( constraints, predictors );
		DoubleMatrix2D residualPredictors = MatrixUtils.multiply( 
				MatrixUtils.selectRows( predictors, columnIndex ), 
				MatrixUtils.rightInverse(transformedTheta) );
		
		this.rowCount = predictors.rows();
		this.solver = new LinearModel( residualPredictors, basisVectors );
		
	}
	
	public DiagnosticResult fit( double[] observed ){
		DiagnosticResult fitResult = solver.evaluate( new DenseDoubleMatrix1D( observed ) );
		
		// Rows not listed in columnIndex stay NaN; only the selected rows receive fitted values
		// and quadratic forms, in columnIndex order.
		DenseDoubleMatrix1D fitted = new DenseDoubleMatrix1D( ArrayUtils.nanArray( rowCount ) );
		MatrixUtils.setElements( fitted, columnIndex, fitResult.getFitted() );
		
		DenseDoubleMatrix1D quadForms = new DenseDoubleMatrix1D( ArrayUtils.nanArray( rowCount ) );
		MatrixUtils.setElements( quadForms, columnIndex , fitResult.getQuadraticForm() );
		
		double sumOfSquares = fitResult.getSumOfSquares();
		double df = fitResult.getDegreesOfFreedom();
		
		return new DiagnosticResult( fitted, quadForms, df, sumOfSquares );
	}
	
}

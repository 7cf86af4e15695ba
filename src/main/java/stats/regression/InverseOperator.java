/*
 * Precomputes the left pseudo-inverse (MᵀM)⁻¹Mᵀ once, so apply reduces to a single matrix-vector
 * product.
 */
package stats.regression;

import app.math.MatrixUtils;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

public class InverseOperator {
	
	private final DoubleMatrix2D inverse;
		
	public InverseOperator( DoubleMatrix2D m ){	
		this.inverse = invertOrNaN( m );
	}
	
	private static DoubleMatrix2D invertOrNaN( DoubleMatrix2D m ){
		DoubleMatrix2D mTransposed = MatrixUtils.transpose( m );
		try {
			return MatrixUtils.multiply( MatrixUtils.inverse( 
				MatrixUtils.multiply( mTransposed, m ) ),  mTransposed );
		} catch ( IllegalArgumentException e ){
			// When inversion throws, a NaN matrix of the transposed shape (columns × rows) is
			// returned, so apply still yields a vector of the expected length, all NaN.
			DoubleMatrix2D result = new DenseDoubleMatrix2D( m.columns(), m.rows() );
			for ( int i = 0; i < result.rows(); i++ ){
				for ( int j = 0; j < result.columns(); j++ ){
					result.set(i,j , Double.NaN );
				}
			}
			return result;
		}
	}
	
	public DoubleMatrix1D apply( DoubleMatrix1D v ){
		return MatrixUtils.multiplyVector( inverse, v );
	}
}

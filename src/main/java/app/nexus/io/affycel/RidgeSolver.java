package app.nexus.io.affycel;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;

/*
 * Estimates levels under a Gaussian prior with the given covariance C and means:
 * est = inverse[inverse(C) + mu] * [inverse(C)*means + mu*obs]
*/
class RidgeSolver {
	
	/**
	 * The inverse is computed once; the covariance must be invertible.
	 */
	RealMatrix matrix, inverse;
	RealVector vector;

	RidgeSolver(RealMatrix covariance, RealVector means) {
		this.matrix = covariance;
		this.vector = means;
		this.inverse = invert(matrix);
	}
	
	static RealMatrix invert(RealMatrix a) { 
		return new LUDecompositionImpl(a).getSolver().getInverse();
	}

	/**
	 * Performs the above calculation with mu = diag(size) and obs the per-segment means;
	 * empty segments get a zero weight.
	 */
	double[] solveDiagonal(int[] size, double[] sum) {
		double[] data = new double[3];
		double[][] lambda = new double[3][3];
		for(int i = 0; i < data.length; ++i) {
			if(size[i] > 0) {
				data[i] = sum[i]/size[i];
				// A zero weight drops the observation, so that level rests on the prior alone.
				lambda[i][i] = size[i];
			} else {
				data[i] = 0;
			}
		}
		RealMatrix mu = new Array2DRowRealMatrix(lambda);
		RealVector obs = new ArrayRealVector(data);
		RealVector pred = solve(mu, obs);
		return new double[]{pred.getEntry(0), pred.getEntry(1), pred.getEntry(2)};
	}
	
	/**
	 * This method performs the above inverse calculation with a full matrix mu
	 */
	RealVector solve(RealMatrix mu, RealVector obs) {
		// With C = 0.05*I, prior mean 0, size 10 and mean 0.5: (20*0 + 10*0.5)/(20+10) ≈ 0.167.
		return invert(inverse.add(mu)).operate(inverse.operate(vector).add(mu.operate(obs)));
	}


}

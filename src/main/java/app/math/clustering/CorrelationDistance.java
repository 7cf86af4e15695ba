/*
 * Metric that turns Pearson correlation into a distance, 1 minus the correlation, so perfectly
 * correlated vectors are at distance 0.
 */
package app.math.clustering;

import app.math.datamatrix.Vector;
import app.math.datamatrix.VectorMath;

public class CorrelationDistance implements DistanceMetric {

	@Override
	public double distance(Vector v1, Vector v2) {
		return 1 - VectorMath.correlation(v1, v2);
	}

	@Override
	public String name() {
		return "Pearson Correlation";
	}

}

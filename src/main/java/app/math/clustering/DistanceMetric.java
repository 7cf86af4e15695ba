/*
 * Contract for pairwise vector distances used by k-means, with a display label from name().
 */
package app.math.clustering;

import app.math.datamatrix.Vector;

public interface DistanceMetric {

	public double distance(Vector v1, Vector v2);

	public String name();
}

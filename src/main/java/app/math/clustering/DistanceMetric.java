package app.math.clustering;

import app.math.datamatrix.Vector2;

/**
 * Dissimilarity between two vectors, used for k-means assignment and cluster ordering.
 */
public interface DistanceMetric {

	public double distance(Vector2 v1, Vector2 v2);

	public String name();
}

package bd.bratetix.operations;

import app.util.Pair;

public interface Normalizer<T> {
	
	/**
	 * Normalizes the given values.
	 * 
	 * @param object the object the normalization works on
	 * @param x the first values
	 * @param y the second values
	 * @return the normalized values
	 */
	public Pair<double[],double[]> normalize(T object, double[] x, double[] y);

}

/*
 * Squared Euclidean distance without a square root that tolerates non-finite coordinates by
 * rescaling the finite part or, failing that, comparing the vector means.
 */
package app.math.clustering;

import app.math.datamatrix.Vector;
import app.util.Numbers;

public class EuclideanDistance implements DistanceMetric  {

	@Override
	public double distance(Vector v1, Vector v2) {
		double sum = 0;
		int num = 0;
		int nan = 0;
		for (int i = 0; i < v2.size(); i++) {
			double a = v2.valueAt(i) - v1.valueAt(i);
			if (Numbers.isFinite(a)) {
				sum += a * a;
				num++;
			} else if (!Numbers.isFinite(v2.valueAt(i))
					&& !Numbers.isFinite(v1.valueAt(i))) {
				nan++;
			}
		}
		// Scales the partial sum to full length: size 4 with two finite differences summing to 3
		// gives 4*3/2 = 6. If every coordinate is missing in both vectors the result is 0.
		if (num > 0)
			return v2.size() * sum / num;
		else if (nan == v1.size())
			return 0;

		double a = v1.mean();
		double b = v2.mean();
		// A non-finite mean on one side gives 4*b*b, the same as taking that mean to be -b.
		if (!Numbers.isFinite(a))
			return 4 * b * b * v1.size();
		else if (!Numbers.isFinite(b))
			return 4 * a * a * v1.size();
		return (a - b) * (a - b) * v1.size();
	}

	@Override
	public String name() {
		return "Euclidian";
	}
}

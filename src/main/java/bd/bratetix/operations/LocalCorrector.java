/*
 * Subtracts element by element into a new array sized by intensity; e.g. {5, 3} minus {1, 4} gives
 * {4, -1}, negatives kept.
 */
package bd.bratetix.operations;

/**
 * Local background correction: subtracts from each intensity the background measured around the
 * same spot. intensity and background are indexed alike.
 */
public class LocalCorrector implements Corrector {

	@Override
	public double[] correct(double[] intensity, double[] background) {
		double[] corrected = new double[intensity.length];
		for (int i = 0; i < intensity.length; i++) {
			corrected[i] = intensity[i] - background[i];
		}
		return corrected;
	}

	@Override
	public boolean equals(Object o) {
		// The class holds no state, so all instances are equal, matching the constant hashCode.
		return o instanceof LocalCorrector;
	}

	@Override
	public int hashCode() {
		return -4;
	}
}

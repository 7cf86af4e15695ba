/*
 * Holds one regression evaluation: a fitted vector, a per-element quadratic form, degrees of
 * freedom and a residual sum of squares. getResidualVariance divides the sum of squares by the
 * degrees of freedom, so 12.0 over 4 gives 3.0, and zero degrees give infinity or NaN. matches
 * compares all four fields within a relative tolerance and prints both sides to standard output
 * when they differ.
 */
package stats.regression;

import cern.colt.matrix.DoubleMatrix1D;

public class DiagnosticResult {

	public final DoubleMatrix1D fitted;
	public final DoubleMatrix1D quadraticForm;
	public final double degreesOfFreedom;
	public final double sumOfSquares;

	public DiagnosticResult(final DoubleMatrix1D fitted,
			DoubleMatrix1D quadraticForm, double degreesOfFreedom,
			double sumOfSquares) {
		this.fitted = fitted;
		this.quadraticForm = quadraticForm;
		this.degreesOfFreedom = degreesOfFreedom;
		this.sumOfSquares = sumOfSquares;
	}

	public DoubleMatrix1D getFitted() {
		return fitted;
	}

	public DoubleMatrix1D getQuadraticForm() {
		return quadraticForm;
	}

	public double getResidualVariance() {
		return sumOfSquares / degreesOfFreedom;
	}
	
	public double getSumOfSquares() {
		return sumOfSquares;
	}

	public double getDegreesOfFreedom() {
		return degreesOfFreedom;
	}

	public boolean matches(DiagnosticResult o) {

		boolean result = approxEqual(sumOfSquares, o.sumOfSquares)
				&& approxEqual(degreesOfFreedom, o.degreesOfFreedom)
				&& approxEqualVectors(quadraticForm, o.quadraticForm)
				&& approxEqualVectors(fitted, o.fitted);

		if (!result) {
			System.out.println(" ss \t" + sumOfSquares + "\t"
					+ o.sumOfSquares);
			System.out.println(" dof\t " + degreesOfFreedom + "\t"
					+ o.degreesOfFreedom);
			System.out.println("Qs\t+" + quadraticForm + "\t"
					+ o.quadraticForm);
			System.out.println("Z\t" + fitted + "\t" + o.fitted);
		}

		return result;
	}

	private boolean approxEqual(double a, double b) {
		// Two NaNs count as equal, so two NaN results still match.
		if (Double.isNaN(a) && Double.isNaN(b)) {
			return true;
		}

		double scale = Math.abs(a) + Math.abs(b);
		double diff = Math.abs(a - b);
		// Exact equality is tested first so that two zeros avoid 0/0; otherwise 1.0 against
		// 1.000000001 gives a ratio near 5e-10 and matches.
		return (diff == 0) || diff / scale < 1E-8;
	}

	private boolean approxEqualVectors(DoubleMatrix1D aa, DoubleMatrix1D bb) {
		if (aa.size() != bb.size()) {
			return false;
		}
		for (int i = 0; i < aa.size(); i++) {
			if (!approxEqual(aa.get(i), bb.get(i))) {
				return false;
			}
		}
		return true;

	}
}

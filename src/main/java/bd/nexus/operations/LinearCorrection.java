/*
 * Removes from region values the part that is linearly explained by per-location correction
 * vectors read from a file. normalize replaces the first list of the pair with residuals and keeps
 * the second. correct makes two passes with one cursor: the first feeds each finite value that has
 * a vector into a least-squares fit with intercept, and the second subtracts the fitted prediction
 * from each value.
 */
package bd.nexus.operations;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.model.RegionList;
import app.math.LeastSquaresFit;
import app.nexus.process.ValuePair;
import app.util.Numbers;
import app.util.AppException;

import java.io.File;

/**
 * Fits each region's value linearly against the correction columns of a file and keeps the residuals.
 */
public class LinearCorrection extends FileBasedCorrection {

	public LinearCorrection(File f) {
		super(f);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LinearCorrection && ((LinearCorrection) obj).file.equals(this.file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public ValuePair normalize(ValuePair pair) {
		return new ValuePair(correct(pair.first), pair.second);
	}

	private RegionList<Double> correct(RegionList<Double> values) {
		RegionList corrections = loadCorrections();
		if (corrections.isEmpty()) {
			throw new AppException("No correction terms");
		}

		// The length of the first correction vector fixes the number of predictors, plus one
		// column for the intercept.
		LeastSquaresFit fit = new LeastSquaresFit(((float[]) corrections.get(0).getValue()).length + 1);

		CorrectionCursor cursor = new CorrectionCursor(corrections);
		for (Region r : values) {
			float[] c = cursor.lookup(r.getLocation());
			double v = (Double) r.getValue();
			if (c != null && Numbers.isFinite(v)) {
				fit.addWithIntercept(c, v);
			}
		}

		double[] coeffs;
		try {
			coeffs = fit.solve();

			// Check if any values are NaN.
			for (int i = 0; i < coeffs.length; i++) {
				if (Double.isNaN(coeffs[i])) {
					// Thrown as the type caught below, so NaN coefficients are reported like a
					// system that cannot be solved.
					throw new IllegalArgumentException();
				}
			}
		} catch (IllegalArgumentException e) {
			throw new AppException("Couldn't perform linear correction using file " + file.getName()+".\n"
					+ "The equations could not be solved uniquely.\n"
					+ "This may be caused for example by two columns that are the same for all rows,\n"
					+ " or a column that has the same value for all rows.");
		}

		// Rewinds the cursor so the second pass can look up locations from the start again.
		cursor.reset();
		RegionCollection corrected = SegmentStats.newListWithCapacity(values.size());
		for (Region r : values) {
			float[] c = cursor.lookup(r.getLocation());
			// Regions without a correction vector are left out, so the output may be shorter than
			// the input. Non-finite values are kept and give a non-finite residual.
			if (c != null) {
				double residual = residual(coeffs, c, (Double) r.getValue());
				corrected.add(RegionFactory.createDoubleRegion(r.getLocation(), residual));
			}
		}

		return corrected.build();
	}

	// The last coefficient is the intercept
	private double residual(double[] coeffs, float[] correctionVector, double value) {
		// E.g. coeffs {2, 0.5} and vector {4} predict 0.5 + 2*4 = 8.5, so a value of 10 leaves a
		// residual of 1.5.
		double res = coeffs[coeffs.length-1];
		for (int i=0; i < correctionVector.length; i++) {
			res += coeffs[i] * correctionVector[i];
		}
		return value - res;
	}
}

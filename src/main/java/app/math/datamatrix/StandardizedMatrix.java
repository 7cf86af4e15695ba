/*
 * Matrix view that turns each value into a z-score within its row. It uses a mean and standard
 * deviation per row, taken once at construction from DoubleVector.
 */
package app.math.datamatrix;

import app.math.DoubleVector;
import app.util.Numbers;

public class StandardizedMatrix<R, C> extends DelegatingMatrix<R, C> {
    private boolean replaceNonFinite;
    private double[] means;
    private double[] stdDevs;

    public StandardizedMatrix(Matrix<R, C> underlying, boolean replaceNonFinite) {
        super(underlying);
        this.replaceNonFinite = replaceNonFinite;
        computeStandardization();
    }

    private void computeStandardization() {
        means = new double[rowCount()];
        stdDevs = new double[rowCount()];
        for (int i = 0; i < means.length; i++) {
            DoubleVector s = new DoubleVector(underlying.getRow(i), replaceNonFinite);
            means[i] = s.mean;
            stdDevs[i] = s.stdDev();
        }
    }

    @Override
    public double getValue(int row, int column) {
        double v = underlying.getValue(row, column) - means[row];
        // Skipping zero keeps a value equal to the mean at 0 even when the row's deviation is 0;
        // for example, mean 2, deviation 2 and value 6 give 2.
        if (v != 0) v /= stdDevs[row];
        // A nonzero difference divided by a zero deviation is infinite, and it becomes 0 only when
        // replaceNonFinite is set.
        if (replaceNonFinite && !Numbers.isFinite(v)) return 0;
        return v;
    }

    @Override
    public String toString() {
        return super.toString() + dimensionString();
    }
}

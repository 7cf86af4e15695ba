/*
 * Matrix view that subtracts each row's mean from that row's values. The row means are taken once,
 * at construction, from a DoubleVector built over each underlying row.
 */
package app.math.datamatrix;

import app.math.DoubleVector;
import app.util.Numbers;

public class CenteredMatrix<R, C> extends DelegatingMatrix<R, C> {
    private boolean replaceNonFinite;
    private double[] means;

    public CenteredMatrix(Matrix<R, C> underlying, boolean replaceNonFinite) {
        super(underlying);
        this.replaceNonFinite = replaceNonFinite;
        // The means are fixed here, so later changes to the underlying matrix are not re-centered.
        computeMeans();
    }

    private void computeMeans() {
        means = new double[rowCount()];
        for (int i = 0; i < means.length; i++) {
            DoubleVector s = new DoubleVector(underlying.getRow(i), replaceNonFinite);
            means[i] = s.mean;
        }
    }

    @Override
    public double getValue(int row, int column) {
        double v = underlying.getValue(row, column) - means[row];
        // Example: mean 2 and value 5 give 3; a NaN result becomes 0 only when replaceNonFinite is
        // set.
        if (replaceNonFinite && !Numbers.isFinite(v)) return 0;
        return v;
    }


}

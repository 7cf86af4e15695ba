/*
 * Adds nothing to CenteredMatrix; the underlying matrix and the replaceNonFinite flag pass
 * straight through.
 */
package app.math.datamatrix;

/**
 * Each row taken relative to its own mean, without scaling: the probe-wise centered values of a
 * CenteredMatrix.
 */
public class AggregatedMatrix<R, C> extends CenteredMatrix<R, C> {

    public AggregatedMatrix(Matrix<R, C> underlying, boolean replaceNonFinite) {
        super(underlying, replaceNonFinite);
    }
}

package app.math.datamatrix;

/**
 * A matrix whose values are computed from those of another matrix with the same keys; the
 * untransformed values stay readable.
 */
public interface TransformedMatrix<R, C> extends Matrix<R, C> {

    /**
     * The value of the underlying matrix at the same position, before the transformation.
     */
    double getUnderlyingValue(int row, int column);
}

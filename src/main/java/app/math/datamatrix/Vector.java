/*
 * An interface only: implementers supply indexed values, labels, the mean, a count of finite
 * values and an array form.
 */
package app.math.datamatrix;

import java.util.List;

/**
 * Read-only numeric vector whose positions are labelled by keys().
 */
public interface Vector<T> {
    double valueAt(int index);
    int size();
    List<T> keys();
    double mean();
    int countFinite();
    double[] toArray();
}

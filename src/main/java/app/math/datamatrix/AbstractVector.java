/*
 * Default statistics and copying for vectors that only supply size and valueAt; each method walks
 * positions 0 to size-1.
 */
package app.math.datamatrix;

import app.util.Numbers;

public abstract class AbstractVector<T> implements Vector<T> {
    @Override
    public double mean() {
        double total = 0;
        int count = 0;
        for (int i = 0; i < size(); i++) {
            double val = valueAt(i);
            if (Numbers.isFinite(val)) {
                total += val;
                count++;
            }
        }
        // Only finite values are counted; with none, this is 0.0 / 0, which yields NaN.
        return total / count;
    }

    @Override
    public int countFinite() {
        int count = 0;
        for (int i = 0; i < size(); i++) {
            if (Numbers.isFinite(valueAt(i))) count++;
        }
        return count;
    }

    @Override
    public double[] toArray() {
        double[] out = new double[size()];
        for (int i = 0; i < out.length; i++) {
            // Non-finite values are copied as they are.
            out[i] = valueAt(i);
        }
        return out;
    }


}

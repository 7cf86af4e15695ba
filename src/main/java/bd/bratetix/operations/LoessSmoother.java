/*
 * Local linear smoothing over a sliding window of sorted points, with a settable span that
 * defaults to 0.2. smooth fits y on x and evaluates the fit at the data points themselves, while
 * smoothAt evaluates it at separate sorted query points. smoothSorted builds sums and differences
 * of two value sets, sorts them, runs smoothAt and puts the results back in query order.
 * Subclasses must define equals.
 */
package bd.bratetix.operations;

import app.util.ArrayUtils;
import app.util.SortUtils;

public abstract class LoessSmoother {

    public final static String SMOOTHING = "Smoothing";
    
    /**
     * Span fraction kept for subclasses; the static methods here take their span as an argument
     * instead.
     */
    private double smoothing;

    
    public LoessSmoother() {
        this(0.2);
    }
    
    public LoessSmoother(double smoothing) {
        this.smoothing = smoothing;
    }

    public void setSmoothing(double smoothing) {
        this.smoothing = smoothing;
    }
    
    public double getSmoothing() {
        return smoothing;
    }
    
    @Override
    public abstract boolean equals(Object o);
        
    /**
     * Fits the differences x - y against the sums x + y in a sliding window and evaluates
     * the fit at the sums xs + ys. The fitted values are mapped back through the sort
     * order of xs + ys.
     * 
     * @param x the first values of the fitted data
     * @param y the second values of the fitted data
     * @param xs the first values of the points to evaluate
     * @param ys the second values of the points to evaluate
     * @param span the proportion of values in each window
     */
    protected static double[] smoothSorted(double[] x, double[] y, double[] xs, double[] ys, double span) {
        double[] aVals = ArrayUtils.addElementwise(x, y);
        double[] mVals = ArrayUtils.subtractElementwise(x, y);
        double[] aValsS = ArrayUtils.addElementwise(xs, ys);
        // Both sets are ordered by their sums because smoothAt expects ascending x and ascending
        // xs.
        int[] perm = SortUtils.sortOrder(aVals);
        int[] permS = SortUtils.sortOrder(aValsS);
        double[] auxd = ArrayUtils.takeDoubles(aVals, perm);
        double[] auxdSmooth = ArrayUtils.takeDoubles(aValsS, permS);
        // Differences are reordered with the same permutation as the sums, so each sum stays
        // paired with its difference.
        double[] delta_ = ArrayUtils.takeDoubles(mVals, perm);
        double[] dvals = smoothAt(auxd, delta_, auxdSmooth, span);
        return ArrayUtils.scatterDoubles(dvals, permS);
    }
    
    /**
     * x and xs must both be sorted ascending. The window is span times the point count, rounded,
     * then clamped to at least 2 and at most x.length; for example, span 0.2 with 50 points gives
     * a window of 10 and halfWindow 5.
     */
    public static double[] smoothAt(double[] x, double[] y, double[] xs, double span) {
        int window = (int) Math.min(x.length, Math.max(2, Math.round(span * x.length)));
        int halfWindow = window / 2;
        double[] f = new double[xs.length];
        // Running sums of x, x², y and xy over the current window give the least-squares line in
        // constant time per step.
        double slx = 0.0, slxx = 0.0;
        double sly = 0.0, slxy = 0.0;
        for (int i = 0; i < window; i++) {
            slx += x[i];
            slxx += x[i] * x[i];
            sly += y[i];
            slxy += x[i] * y[i];
        }
        // a is the slope and b the intercept of the least-squares line, from the normal equations
        // with det = (Σx)² − n·Σx²; det is zero when every x in the window is equal.
        double det = slx * slx - window * slxx;
        double a = (slx * sly - window * slxy) / det;
        double b = (-slxx * sly + slx * slxy) / det;
        int index = 0;
        // Query points up to the middle of the first window use the first window's line.
        while (index < xs.length && xs[index] <= x[halfWindow]) {
            f[index] = a * xs[index] + b;
            index++;
        }
        // start is negative. After point i is added, the window spans i−window+1..i, so x[i +
        // start] is its middle point.
        int start = halfWindow - window + 1;
        // Each step slides the window one point right, adding x[i] and dropping x[i−window], then
        // applies the new line to queries up to the new middle.
        for (int i = window; i < x.length; i++) {
            slx += x[i] - x[i - window];
            slxx += x[i] * x[i] - x[i - window] * x[i - window];
            sly += y[i] - y[i - window];
            slxy += x[i] * y[i] - x[i - window] * y[i - window];
            det = slx * slx - window * slxx;
            a = (slx * sly - window * slxy) / det;
            b = (-slxx * sly + slx * slxy) / det;
            while (index < xs.length && xs[index] <= x[i + start]) {
                f[index] = a * xs[index] + b;
                index++;
            }
        }
        // Queries past the middle of the last window use the last window's line.
        while (index < xs.length) {
            f[index] = a * xs[index] + b;
            index++;
        }
        return f;
    }
    
    /**
     * Same sliding fit as smoothAt, but evaluated at the sorted data points x themselves.
     */
    public static double[] smooth(double[] x, double[] y, double span) {
        int window = (int) Math.min(x.length, Math.max(2, Math.round(span * x.length)));
        int halfWindow = window / 2;
        double[] f = new double[x.length];
        double slx = 0.0, slxx = 0.0;
        double sly = 0.0, slxy = 0.0;
        for (int i = 0; i < window; i++) {
            slx += x[i];
            slxx += x[i] * x[i];
            sly += y[i];
            slxy += x[i] * y[i];
        }
        double det = slx * slx - window * slxx;
        double a = (slx * sly - window * slxy) / det;
        double b = (-slxx * sly + slx * slxy) / det;
        // Points 0..halfWindow take the first window's line.
        for (int i = 0; i <= halfWindow; i++) {
            f[i] = a * x[i] + b;
        }
        int start = halfWindow - window + 1;
        for (int i = window; i < x.length; i++) {
            slx += x[i] - x[i - window];
            slxx += x[i] * x[i] - x[i - window] * x[i - window];
            sly += y[i] - y[i - window];
            slxy += x[i] * y[i] - x[i - window] * y[i - window];
            det = slx * slx - window * slxx;
            a = (slx * sly - window * slxy) / det;
            b = (-slxx * sly + slx * slxy) / det;
            // Each later window sets only its own middle point.
            f[i + start] = a * x[i + start] + b;
        }
        // Fills the points after the last window's middle. For example, with 10 points and a
        // window of 4: halfWindow is 2 and start is −1. The first loop sets points 0..2, the slide
        // sets points 3..8, and this loop sets point 9.
        for (int i = (x.length + start); i < x.length; i++) {
            f[i] = a * x[i] + b;
        }
        return f;
    }
        
}

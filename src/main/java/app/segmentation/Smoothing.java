/*
 * Holds static helpers: smooth forwards to SegmentFitter.fitSegments, and both windowedMean
 * overloads compute a moving mean over positions expected in ascending order, using two pointers
 * that only move forward.
 */
package app.segmentation;

public final class Smoothing {

    private Smoothing() {
        // not instantiable
    }

    public static double[] smooth(final double[] rawsig,
                                  final double mean,
                                  final double windowSize,
                                  final boolean sliding) {
        return SegmentFitter.fitSegments(rawsig, mean, windowSize, sliding);
    }

    public static double[] windowedMean(double[] xvals, double[] yvals, double window) {
        double[] results = new double[xvals.length];
        int first = 0;
        int last = 0;
        double curSum = 0;
        for (int i = 0; i < results.length; i++) {
            // Drops points more than window before xvals[i] and adds points less than window after
            // it. For x = 0, 1, 2, y = 1, 2, 3 and window 1.5, the results are 1.5, 2 and 2.5.
            while (xvals[i] - xvals[first] > window) {
                if (!Double.isNaN(yvals[first]) && !Double.isInfinite(yvals[first])) {
                    curSum -= yvals[first];
                }
                first++;
            }
            while (last < results.length && xvals[last] - xvals[i] < window) {
                if (!Double.isNaN(yvals[last]) && !Double.isInfinite(yvals[last])) {
                    curSum += yvals[last];
                }
                last++;
            }
            // Non-finite y values add nothing to the sum but still count in last - first.
            results[i] = curSum / (last - first);
        }
        return results;
    }

    public static float[] windowedMean(int[] xvals, float[] yvals, double window) {
        float[] results = new float[xvals.length];
        int first = 0;
        int last = 0;
        int lastFoundFix = 0;
        int firstFoundFix = 0;
        double curSum = 0;
        for (int i = 0; i < results.length; i++) {
            while (xvals[i] - xvals[first] > window) {
                if (!Float.isNaN(yvals[first]) && !Float.isInfinite(yvals[first])) {
                    curSum -= yvals[first];
                    firstFoundFix++;
                }
                first++;
            }
            while (last < results.length && xvals[last] - xvals[i] < window) {
                if (!Float.isNaN(yvals[last]) && !Float.isInfinite(yvals[last])) {
                    curSum += yvals[last];
                    lastFoundFix++;
                }
                last++;
            }
            // Divides by the finite values only, counted as those entered minus those removed.
            // With none in the window this is 0 / 0, which gives NaN.
            results[i] = (float) curSum / (lastFoundFix - firstFoundFix);
        }
        return results;
    }
}

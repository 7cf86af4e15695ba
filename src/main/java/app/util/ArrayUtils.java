package app.util;

/**
 * Array helpers; each delegates to ArrayUtils2.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    public static double median(double[] arr) {
        return ArrayUtils2.median(arr);
    }

    public static float medianFloat(float[] arr) {
        return ArrayUtils2.medianFloat(arr);
    }

    /**
     * 0, 1, ..., n - 1.
     */
    public static int[] range(int n) {
        return ArrayUtils2.range(n);
    }
}

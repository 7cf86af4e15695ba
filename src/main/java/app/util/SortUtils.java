/*
 * Static-only forwarding holder: argsort of a float array goes to Sorting, and sortOrder of a
 * double array goes to StringString.
 */
package app.util;

/**
 * The permutation that puts an array in ascending order.
 */
public class SortUtils {

    private SortUtils() {
    }

    public static int[] argsort(float[] values) {
        return Sorting.argsort(values);
    }

    /**
     * The indices of values in ascending order of value, NaN last.
     */
    public static int[] sortOrder(double[] values) {
        return StringString.doubleIndices(values);
    }
}

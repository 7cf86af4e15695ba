/*
 * Static-only forwarding holder: argsort of a double array goes to Sorting, and floatIndices of a
 * float array goes to StringString.
 */
package app.util;

/**
 * The permutation that puts an array in ascending order.
 */
public class SortUtil {

    private SortUtil() {
    }

    public static int[] argsort(double[] values) {
        return Sorting.argsort(values);
    }

    /**
     * The indices of values in ascending order of value, NaN last.
     */
    public static int[] floatIndices(float[] values) {
        return StringString.floatIndices(values);
    }
}

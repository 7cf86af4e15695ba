/*
 * Static int-array helpers that only forward to ArrayUtils; the private constructor keeps the
 * class from being instantiated.
 */
package app.util;

import java.util.Collection;

/**
 * Helpers for int arrays.
 */
public class IntArrays {

    private IntArrays() {
    }

    /**
     * The ints of the collection in iteration order; a null element throws.
     */
    public static int[] toInts(Collection<Integer> values) {
        return ArrayUtils.collectionToInts(values);
    }

    public static int maxInt(int[] values) {
        return ArrayUtils.maxInt(values);
    }
}

/*
 * Holds one helper, repeatObject, which passes its arguments straight to ArrayUtils.repeatObject.
 */
package app.util;

/**
 * Array helpers; each delegates to ArrayUtils.
 */
public class ArrayTools {

    private ArrayTools() {
    }

    /**
     * An array holding obj times times.
     */
    public static <T> T[] repeatObject(T obj, int times) {
        return ArrayUtils.repeatObject(obj, times);
    }
}

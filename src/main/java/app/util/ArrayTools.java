package app.util;

/**
 * Array helpers; each delegates to ArrayUtils2.
 */
public class ArrayTools {

    private ArrayTools() {
    }

    /**
     * An array holding obj times times.
     */
    public static <T> T[] repeatObject(T obj, int times) {
        return ArrayUtils2.repeatObject(obj, times);
    }
}

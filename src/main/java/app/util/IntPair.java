/*
 * Adds only a constructor that hands both values to Pair.
 */
package app.util;

/**
 * A pair of values, typically a start and an end index.
 */
public class IntPair<U, V> extends Pair<U, V> {

    public IntPair(U first, V second) {
        super(first, second);
    }
}

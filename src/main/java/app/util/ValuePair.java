/*
 * A Pair subclass that adds only a constructor passing both values on.
 */
package app.util;

/**
 * The pair of values that two overlapping regions carry at one place; either may be null where
 * only one of them is present.
 */
public class ValuePair<U, V> extends Pair<U, V> {

    public ValuePair(U first, V second) {
        super(first, second);
    }
}

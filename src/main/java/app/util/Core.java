/*
 * A generic Pair subtype for two values; of builds one with its type arguments inferred from the
 * arguments.
 */
package app.util;

/**
 * A pair of values, read through first and second.
 */
public class Core<U, V> extends Pair<U, V> {

    public Core(U first, V second) {
        super(first, second);
    }

    public static <U, V> Core<U, V> of(U first, V second) {
        return new Core<U, V>(first, second);
    }
}

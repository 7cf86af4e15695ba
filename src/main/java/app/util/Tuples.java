/*
 * Abstract with a private constructor, so it exists only to hold the nested Pair; that Pair is a
 * SamePair, so both values share one type T.
 */
package app.util;

/**
 * Names the pair types by the holder its callers use: Tuples.SamePair is Pair.SamePair, and
 * Tuples.Pair is a SamePair made with Tuples.Pair.ofSame. Not instantiable.
 */
public abstract class Tuples extends app.util.Pair<Object, Object> {

    private Tuples() {
        super(null, null);
    }

    public static class Pair<T> extends app.util.Pair.SamePair<T> {

        public Pair(T first, T second) {
            super(first, second);
        }

        public static <T> Pair<T> ofSame(T first, T second) {
            return new Pair<T>(first, second);
        }
    }
}

/*
 * Abstract with a private constructor, so it can be neither created nor subclassed elsewhere; it
 * serves only as a namespace for the nested types.
 */
package app.util;

/**
 * Names the pair types by the holder its callers use: Pairs.SamePair is Pair.SamePair, and
 * Pairs.Pair is a Pair made with Pairs.Pair.of. Not instantiable.
 */
public abstract class Pairs extends app.util.Pair<Object, Object> {

    private Pairs() {
        super(null, null);
    }

    public static class Pair<U, V> extends app.util.Pair<U, V> {

        public Pair(U first, V second) {
            super(first, second);
        }

        public static <U, V> Pair<U, V> of(U first, V second) {
            return new Pair<U, V>(first, second);
        }
    }
}

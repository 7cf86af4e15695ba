/*
 * A Pair whose two halves are sets of the same element type.
 */
package app.util;

import java.util.Set;

/**
 * Two sets, such as the samples on each side of a comparison.
 */
public class SetPair<T> extends Pair<Set<T>, Set<T>> {

    public SetPair(Set<T> first, Set<T> second) {
        super(first, second);
    }
}

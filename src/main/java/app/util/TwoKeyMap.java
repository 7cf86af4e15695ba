/*
 * Renames Table's row and column key sets as first and second keys; nothing else is added.
 */
package app.util;

import java.util.Set;

/**
 * A Table addressed by a first and a second key, both kept in first-insertion order.
 */
public class TwoKeyMap<A, B, V> extends Table<A, B, V> {

    public Set<A> getFirstKeys() {
        return getRowKeys();
    }

    public Set<B> getSecondKeys() {
        return getColumnKeys();
    }
}

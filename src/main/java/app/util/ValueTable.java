/*
 * Adds two renamings of Table methods: getValues for values, and keySet for getColumnKeys.
 */
package app.util;

import java.util.Collection;
import java.util.Set;

/**
 * A Table whose cells are read by row and column key, with the column keys and cell values also
 * available as collections.
 */
public class ValueTable<R, C, V> extends Table<R, C, V> {

    /**
     * All cell values in insertion order; a live view.
     */
    public Collection<V> getValues() {
        return values();
    }

    /**
     * The column keys in first-insertion order; read-only.
     */
    public Set<C> keySet() {
        // Returns column keys, not row keys, despite the name.
        return getColumnKeys();
    }
}

/*
 * addEntry only forwards to put with the same key pair and value.
 */
package app.util;

/**
 * A TwoKeyMap filled entry by entry; an entry for a key pair already present replaces its value.
 */
public class DoubleKeyMap<A, B, V> extends TwoKeyMap<A, B, V> {

    public void addEntry(A first, B second, V value) {
        put(first, second, value);
    }
}

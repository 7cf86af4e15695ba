/*
 * A map built once, from a Map or from parallel arrays: the constructor sorts an index permutation
 * by key, merges equal keys and trims the arrays. get and containsKey then share indexOf, and
 * entrySet walks both arrays by position, so entries come out in key order.
 */
package app.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Read-only map backed by a sorted array of keys and a parallel array of values, which takes far
 * less memory than a HashMap for many small or static maps. Keys must be mutually comparable;
 * lookups use binary search. Iteration runs in ascending key order.
 */
public class SortedArrayMap<K, V> extends AbstractMap<K, V> {

    /**
     * Sorted ascending with no two keys comparing equal; values[i] belongs to keys[i].
     */
    private final Object[] keys;
    private final Object[] values;

    public SortedArrayMap(Map<K, V> source) {
        // Relies on the map's keySet and values listing entries in the same order; distinct is
        // true because a map's keys are already unique, so no merging is tried.
        this(source.keySet().toArray(), source.values().toArray(), true);
    }

    /**
     * keys and values are parallel. When a key repeats, the later value wins. The arrays are
     * copied, not kept.
     */
    public SortedArrayMap(K[] keys, V[] values) {
        this(keys, values, false);
    }

    private SortedArrayMap(final Object[] keyArray, Object[] valueArray, boolean distinct) {
        if (keyArray.length != valueArray.length) {
            throw new IllegalArgumentException("keys: " + keyArray.length + ", values: " + valueArray.length);
        }
        // Sorting indices rather than keys keeps each key paired with its value's position.
        Integer[] order = new Integer[keyArray.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // The sort is stable, so among equal keys the later entry stays last.
        Arrays.sort(order, (a, b) -> compare(keyArray[a], keyArray[b]));
        int n = 0;
        Object[] k = new Object[order.length];
        Object[] v = new Object[order.length];
        for (int i = 0; i < order.length; i++) {
            Object key = keyArray[order[i]];
            // Equal keys end up adjacent, so comparing with the last kept key is enough. Example:
            // keys {b, a, b} with values {1, 2, 3} sort to indices 1, 0, 2; a is kept with 2, b is
            // kept with 1, then the second b overwrites that with 3, giving {a=2, b=3}.
            if (!distinct && n > 0 && compare(k[n - 1], key) == 0) {
                v[n - 1] = valueArray[order[i]];
            } else {
                k[n] = key;
                v[n] = valueArray[order[i]];
                n++;
            }
        }
        // Trims the unused tail left by merged duplicates; when nothing was merged, the arrays are
        // used as they are.
        this.keys = n == k.length ? k : Arrays.copyOf(k, n);
        this.values = n == v.length ? v : Arrays.copyOf(v, n);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        return ((Comparable<Object>) a).compareTo(b);
    }

    private int indexOf(Object key) {
        // A null key is reported absent without searching.
        if (key == null) {
            return -1;
        }
        try {
            // binarySearch returns a negative insertion point for a missing key, which callers
            // treat as absent through their >= 0 test.
            return Arrays.binarySearch(keys, key);
        } catch (ClassCastException e) {
            // a key of another type is simply absent
            return -1;
        }
    }

    @Override
    public int size() {
        return keys.length;
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        int i = indexOf(key);
        return i >= 0 ? (V) values[i] : null;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public int size() {
                return keys.length;
            }

            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new Iterator<Map.Entry<K, V>>() {
                    private int next = 0;

                    @Override
                    public boolean hasNext() {
                        return next < keys.length;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Map.Entry<K, V> next() {
                        if (next >= keys.length) {
                            throw new NoSuchElementException();
                        }
                        int i = next++;
                        // Each entry is an immutable snapshot, so setValue on it throws, keeping
                        // the map read-only.
                        return new SimpleImmutableEntry<K, V>((K) keys[i], (V) values[i]);
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}

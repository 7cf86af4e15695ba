/*
 * Subclasses supply transformValue, which get and every entry produced by entrySet run on the
 * underlying value, while containsKey and size go straight to the underlying map. Results are not
 * cached, so each read calls transformValue again and reflects the underlying map at that moment.
 */
package app.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A read-only live view of another map whose values pass through transformValue on every read.
 * Keys and size are those of the underlying map.
 */
public abstract class ValueTransformingMap<K, V, W> extends AbstractMap<K, W> {

    private final Map<K, V> underlying;

    /**
     * Kept by reference, never copied; put is left to AbstractMap, which throws
     * UnsupportedOperationException.
     */
    public ValueTransformingMap(Map<K, V> underlying) {
        this.underlying = underlying;
    }

    /**
     * Called with the underlying value for a key, or with null for a key that is not present.
     */
    protected abstract W transformValue(Object value);

    @Override
    public W get(Object key) {
        // A missing key and a key mapped to null both reach transformValue as null; containsKey
        // tells the two apart.
        return transformValue(underlying.get(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return underlying.containsKey(key);
    }

    @Override
    public int size() {
        return underlying.size();
    }

    @Override
    public Set<Map.Entry<K, W>> entrySet() {
        return new AbstractSet<Map.Entry<K, W>>() {
            @Override
            public Iterator<Map.Entry<K, W>> iterator() {
                final Iterator<Map.Entry<K, V>> it = underlying.entrySet().iterator();
                return new Iterator<Map.Entry<K, W>>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, W> next() {
                        Map.Entry<K, V> e = it.next();
                        // A new immutable entry is made at each step, so setValue on it throws
                        // rather than writing back.
                        return new SimpleImmutableEntry<K, W>(e.getKey(), transformValue(e.getValue()));
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }

            @Override
            public int size() {
                return underlying.size();
            }
        };
    }
}

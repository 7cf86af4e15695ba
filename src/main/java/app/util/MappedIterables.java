/*
 * Static factories that wrap a source in an anonymous Iterable whose iterator builds a
 * MappingIterator over a fresh source iterator, converting with either a Map or a Mapper.
 */
package app.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Lazy views of an iterable whose elements are converted as they are iterated. Each call to
 * iterator starts a new pass over the source.
 */
public class MappedIterables {

    private MappedIterables() {
    }

    /**
     * Each element is looked up in the mapping; elements missing from it come out as null.
     */
    public static <U, V> Iterable<V> mapValues(final Iterable<U> source, final Map<U, V> mapping) {
        return new Iterable<V>() {
            @Override
            public Iterator<V> iterator() {
                return new MappingIterator<U, V>(source.iterator(), mapping);
            }
        };
    }

    /**
     * Nothing is converted here; function runs only as the returned iterable is walked, once per
     * element on every pass.
     */
    public static <U, V> Iterable<V> transform(final Iterable<U> source, final Mapper<U, V> function) {
        return new Iterable<V>() {
            @Override
            public Iterator<V> iterator() {
                return new MappingIterator<U, V>(source.iterator(), function);
            }
        };
    }
}

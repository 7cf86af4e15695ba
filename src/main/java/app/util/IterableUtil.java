/*
 * Static helpers that adapt things to Iterable. Filtering and mapping pass straight to
 * FilteringIterable and MappedIterables. toIterable wraps an iterator, and orEmpty turns null into
 * an empty iterable.
 */
package app.util;

import java.util.Iterator;
import java.util.Map;

public class IterableUtil {
    
public static <T> Iterable<T> filter(Iterable<T> source, Mapper<T, Boolean> predicate) {
    return FilteringIterable.filter(source, predicate);
}

public static <T> Iterable<T> toIterable(final Iterator<T> iterator) {
    // A null iterator gives null back, matching filter's result for a null source.
    if (iterator == null) {
        return null;
    } else {
        // Every iterator() call returns the same iterator, so the result can be traversed only
        // once.
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return iterator;
            }
        };
    }
}

public static <U,V> Iterable<V> mapValues(Iterable<U> source, Map<U, V> mapping) {
    return MappedIterables.mapValues(source, mapping);
}

public static <U,V> Iterable<V> transform(Iterable<U> source, Transformer<U, V> function) {
    return MappedIterables.transform(source, function);
}

/** 
 * Return source iterable if non-null, otherwise return an empty iterable.
 */
public static <T> Iterable<T> orEmpty(final Iterable<T> source) {
    if (source != null) {
        return source;
    }
    // All empty iterables share one stateless iterator; the cast is harmless because it never
    // yields an element.
    return new Iterable<T>() {
        public Iterator<T> iterator() {
            return (Iterator<T>) EMPTY_ITERATOR;
        }
    };
}
    /** iterator with no elements*/
private static Iterator<Object> EMPTY_ITERATOR = new Iterator<Object>() {
    public boolean hasNext() {
        return false;
    }
    public Object next() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    public void remove() {
       throw new UnsupportedOperationException("Not supported yet.");
    }
};

}

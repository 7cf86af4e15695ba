/*
 * Behaves like MappedIterables.transform, but as a named class that holds the source and mapper in
 * final fields.
 */
package app.util;

import java.util.Iterator;

/**
 * A live view of an iterable whose elements pass through a mapper as they are iterated; changes
 * to the source show in the view.
 */
public class MappedView<U, V> implements Iterable<V> {
    private final Iterable<U> source;
    private final Mapper<U, V> mapper;

    public MappedView(Iterable<U> source, Mapper<U, V> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public Iterator<V> iterator() {
        // Takes a fresh source iterator on each call, so separate passes do not affect each other.
        return new MappingIterator<U, V>(source.iterator(), mapper);
    }
}

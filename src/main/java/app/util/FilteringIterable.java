package app.util;

import java.util.Iterator;

/**
 * Create an iterable that filters another iterable using the accept method.
 * @param <T> type of element
 */
public abstract class FilteringIterable<T> implements Iterable<T> {
        
    Iterable<T> source;

    public FilteringIterable(Iterable<T> source2) {
        this.source = source2;
    }
    
    @Override
    public Iterator<T> iterator() {
        // Each call wraps a fresh source iterator, so the result can be traversed as often as the
        // source allows.
        return new FilterIterator<T>(source.iterator()) {
            @Override
            protected boolean accept(T e) {
                return FilteringIterable.this.accept(e);
            }

        };
    }
    
    protected abstract boolean accept(T e);
    
/**
 * Iterate over elements for which predicate is TRUE.
 * Returns null if source is null.
 * @param <T> element type
 * @param source iterable over elements
 * @param accept predicate to decide which elements to use.
 */
public static <T> FilteringIterable<T> filter(Iterable<T> source, Mapper<T, Boolean> accept) {
    if (source == null) {
        return null;
    } else {
    return new FilteringIterable<T>(source) {

        @Override
        protected boolean accept(T e) {
            // A null Boolean from the predicate fails during unboxing with NullPointerException.
            return accept.apply(e);
            
        }
 
    };
    }
}
}

package app.util;

import java.util.Iterator;

/**
 * Yields only the source elements that accept approves. hasNext reads one element ahead and keeps
 * it until next takes it.
 */
public abstract class FilterIterator<T> implements Iterator<T>  {

    private Iterator<T> source;
    
    boolean ready;
    
    T current;
    
    public FilterIterator( Iterator<T> iterator ) {
        source =iterator;
    }
    
    
    public boolean hasNext() {
        if ( ready ) {
            return true;
        }
        if( !source.hasNext() ) {
            return false;
        }
        // ready stays true until next consumes current, so repeated hasNext calls never skip
        // elements.
        ready = advance();
        return ready;
    }

    private boolean advance() {
        while( source.hasNext() ) {
            T next = source.next();
            current = next;
            if( accept( next )) {
                return true;
            }
        }
        current = null;
        return false;
    }
    
    protected abstract boolean accept( T value );
    
    
    public T next() {
        if ( !ready ) {
            // we must assume that since hasNext was not called before this 
            // and the client is trying to fetch a value with next, 
            // that they must be confident we have at least one value.
            ready = advance();
        }
        // When nothing was accepted, current is null and next returns null instead of throwing.
        T nextValue = current;
        current = null;
        ready = false;
        return nextValue;
    }

    /**
     * Acts on whatever the source returned last, which after a hasNext look-ahead is the pending
     * element.
     */
    public void remove() {
        source.remove();
    }

    
}

/*
 * Wraps an iterator so a parser can look one element ahead and push one back; peek fills the slot
 * from the source at most once, next empties it, and hasNext checks the slot before the source.
 */
package app.util;

import java.util.Iterator;

/**
 * An iterator with a one-element pushback slot. next returns null, rather than throwing, once the
 * source is exhausted. An element put back with setPeeked is returned by the following next;
 * putting back null marks the end, so hasNext turns false.
 */
public class PeekableIterator<T> implements Iterator<T> {

    private final Iterator<T> source;
    private T peeked;
    private boolean hasPeeked;

    public PeekableIterator(Iterator<T> source) {
        this.source = source;
    }

    /**
     * The element the next call to next will return, without consuming it; null at the end.
     */
    public T peek() {
        if (!hasPeeked) {
            // An exhausted source fills the slot with null, which hasNext then reads as the end; a
            // null element from the source reads the same way.
            peeked = source.hasNext() ? source.next() : null;
            hasPeeked = true;
        }
        return peeked;
    }

    public void setPeeked(T element) {
        peeked = element;
        hasPeeked = true;
    }

    @Override
    public boolean hasNext() {
        return hasPeeked ? peeked != null : source.hasNext();
    }

    @Override
    public T next() {
        T result = peek();
        hasPeeked = false;
        peeked = null;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}

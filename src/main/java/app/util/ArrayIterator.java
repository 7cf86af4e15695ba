package app.util;

import java.util.Iterator;

/**
 * An iterator for any object array. This does no type checking so please
 * watch your types.
 */
public class ArrayIterator<T> implements Iterator<T>
{
    private Object [] items;
    int index = 0;

    /**
     * The array is not copied, so changes to it show during iteration. The unchecked cast in next
     * fails only where the caller uses the element.
     */
    public ArrayIterator(Object [] items)
    {
        this.items = items;
    }

    public boolean hasNext()
    {
        return index < items.length;
    }

    @SuppressWarnings("unchecked")
    public T next()
    {
        return (T) items[index++];
    }

    public void remove()
    {
        throw new UnsupportedOperationException("Not supported.");
    }
}

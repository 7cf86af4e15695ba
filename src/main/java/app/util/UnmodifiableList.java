/*
 * Provides a read-only base List in which a subclass supplies get and size, and the searches,
 * array copies and iterators are all built on those two. Every mutating method throws
 * UnsupportedOperationException, as does subList. The ListItr inner class keeps only an integer
 * cursor and reads elements through get, so it shows the current contents of the subclass.
 */
package app.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class UnmodifiableList<T> implements List<T>
{
    /**
     * This is the message given by most of the rejected mutators. add(int, T) and subList use
     * their own messages.
     */
    private static final String UNMODIFIABLE_MESSAGE = "WrappedList is unmodifiable";

    public boolean isEmpty()
    {
        return size() == 0;
    }


    /**
     * Matches by identity or equals, so a null element matches a null argument.
     */
    public boolean contains( Object o )
    {
        for( Object other : this )
            if( other == o || other != null && other.equals( o ) )
                return true;
        return false;
    }


    public Iterator<T> iterator()
    {
        return new ListItr();
    }


    public Object[] toArray()
    {
        Object[] result = new Object[size()];
        for( int i = 0; i < size(); i++ )
            result[i] = get( i );

        return result;
    }


    /**
     * Reuses the caller's array when it is large enough. Otherwise a new array is created by
     * reflection with the same component type. For example, a String[0] argument for a 3-element
     * list returns a new String[3].
     */
    public <V> V[] toArray( V[] array )
    {
        if( array.length < size() )
        {
            array = (V[]) (Object[]) Array.newInstance( array.getClass().getComponentType(), size() );
        }
        for( int i = 0; i < size(); i++ )
            array[i] = (V) get( i );

        // Every slot after the last element is set to null, not just the first one.
        for( int i = size(); i < array.length; i++ )
            array[i] = null;

        return array;
    }


    public boolean add( T e )
    {
        throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
    }


    public boolean remove( Object o )
    {
        throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
    }


    public boolean containsAll( Collection<?> collection )
    {
        for( Object o : collection )
            if( !contains( o ) )
                return false;
        return true;
    }


    public boolean addAll( Collection<? extends T> collection )
    {
        throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
    }


    public boolean addAll( int i, Collection<? extends T> collection )
    {
        throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
    }


    public boolean removeAll( Collection<?> collection )
    {
        throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
    }


    public boolean retainAll( Collection<?> collection )
    {
        throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
    }


    public void clear()
    {
        throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
    }


    /**
     * Subclasses supply get together with size(), which List requires but this class leaves
     * unimplemented.
     */
    public abstract T get( int i );


    public T set( int i, T e )
    {
        throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
    }


    public void add( int i, T e )
    {
        throw new UnsupportedOperationException( "Not supported" );
    }


    public T remove( int i )
    {
        throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
    }


    public int indexOf( Object o )
    {
        for( int i = 0; i < size(); i++ )
        {
            Object other = get( i );
            if( other == o || other != null && other.equals( o ) )
                return i;
        }
        return -1;
    }


    public int lastIndexOf( Object o )
    {
        for( int i = size() - 1; i >= 0; i-- )
        {
            Object other = get( i );
            if( other == o || other != null && other.equals( o ) )
                return i;
        }
        return -1;
    }


    public ListIterator<T> listIterator()
    {
        return new ListItr();
    }


    public ListIterator<T> listIterator( int i )
    {
        return new ListItr( i );
    }


    /**
     * Views over part of the list are not offered.
     */
    public List<T> subList( int fromIndex, int toIndex )
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * cursor is the index that next() will return. previous() moves back first, so calls to next()
     * and previous() walk the list by index.
     */
    private class ListItr implements ListIterator<T>
    {
        int cursor;

        ListItr()
        {
            cursor = 0;
        }


        ListItr( int start )
        {
            cursor = start;
        }


        public boolean hasNext()
        {
            return cursor < size();
        }


        public T next()
        {
            // Does not check hasNext, so past the end the result depends on how the subclass's get
            // handles that index.
            return get( cursor++ );
        }


        public boolean hasPrevious()
        {
            return cursor > 0;
        }


        public T previous()
        {
            // Decrements before reading, so after next() returned element i, previous() returns
            // that same element i.
            return get( --cursor );
        }


        public int nextIndex()
        {
            return cursor;
        }


        public int previousIndex()
        {
            return cursor - 1;
        }


        public void remove()
        {
            throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
        }


        public void set( T e )
        {
            throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
        }


        public void add( T e )
        {
            throw new UnsupportedOperationException( UNMODIFIABLE_MESSAGE );
        }
    }
}

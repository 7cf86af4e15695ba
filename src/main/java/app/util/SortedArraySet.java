package app.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Create read-only set backed by sorted array.
 */
public class SortedArraySet<T extends Comparable> implements Set<T> {

    /**
     * Sorted, duplicate-free and never changed after construction, which lets lookups use binary
     * search and lets hashCode be cached.
     */
    private Object[] elements;

    private int cachedHash;

    public SortedArraySet(Set<T> backing) {
        // All elements must be mutually comparable, otherwise the sort throws ClassCastException.
        elements = backing.toArray();
        Arrays.sort(elements);
    }

    SortedArraySet(Object[] values) {
        // Duplicates are dropped through the HashSet before sorting.
        HashSet set = new HashSet(values.length * 2);
        for (Object value : values) {
            set.add((Comparable) value);
        }
        this.elements = set.toArray();
        Arrays.sort(this.elements);
    }

    /**
     * Return the number of elements.
     *
     * @return number of elements
     */
    public int size() {
        return elements.length;
    }

    public boolean isEmpty() {
        return elements.length == 0;
    }

    /**
     * Test for presence of value in set of elements.
     *
     * @param value value
     * @return true if value present
     */
    public boolean contains(Object value) {
        try {
            // The search compares with compareTo, so a value counts as present when it compares
            // equal to an element.
            return Arrays.binarySearch(elements, value) >= 0;
        } catch (ClassCastException ex) {
            // problem when value is for another class of Comparable
            // or string applied to elements containing numbers
            return false;
        }
    }
    
    public int indexOf(Object element) {
         // When absent the result is negative: minus the insertion point, minus one.
         return Arrays.binarySearch(elements, element);
    }

    public T findElement(T value) {
        // Returns the stored instance rather than the argument, so callers can share one object
        // per value.
        int pos = indexOf(value);
        if (pos < 0) {
            return null;
        } else {
            return (T) (elements[pos]);
        }
    }

    /**
     * Return an iterator over the set elements.
     *
     * @return An iterator over the elements.
     */
    public Iterator<T> iterator() {
        return (Iterator<T>) new ArrayIterator(elements);
    }

    /**
     * Return a copy of the set elements as an array.
     */
    public Object[] toArray() {
        Object[] result = new Object[elements.length];
        System.arraycopy(elements, 0, result, 0, elements.length);
        return result;
    }

    /**
     * Return the elements in an array with the runtime type of the argument.
     */
    public <T> T[] toArray(T[] a) {
        // A new array of the argument's runtime type is made when the argument is too small.
        if (a.length < elements.length) {
            return (T[]) Arrays.copyOf(elements, elements.length, a.getClass());
        }
        System.arraycopy(elements, 0, a, 0, elements.length);
        if (a.length > elements.length) {
            a[elements.length] = null;
        }
        return a;
    }

    /**
     * Not supported.
     */
    public boolean add(T e) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     */
    public boolean remove(Object o) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Test whether set contains collection.
     */
    public boolean containsAll(Collection<?> c) {
        for (Object elem : c) {
            if (!contains(elem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Not supported.
     */
    public boolean addAll(Collection<? extends T> c) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     */
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     */
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     */
    public void clear() {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Hash code for array.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        // Sum of element hashes, as the Set contract requires, so it matches a HashSet holding the
        // same elements. A sum of exactly zero is recomputed on every call.
        if (cachedHash == 0) {
            for (int i = 0; i < elements.length; i++) {
                cachedHash += (elements[i] == null ? 0 : elements[i].hashCode());
            }
        }
        return cachedHash;
    }

    /**
     * Checks for value equality.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SortedArraySet) {
            // Both arrays are sorted, so comparing them element by element is order-independent
            // set equality.
            return Arrays.equals(elements, ((SortedArraySet) o).elements);
        } else if (o instanceof Set) {
            Set set = (Set) o;
            // Size plus containsAll is enough because this set holds no duplicates.
            return containsAll(set) && set.size() == size();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < elements.length; i++) {
            sb.append(elements[i].toString());
            if (i != elements.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }

}

/*
 * A growable int list that adds only constructors to IntArrayList2, passing minCapacity through.
 */
package app.util;

/**
 * A growable list of ints, as IntArrayList2.
 */
public class IntList extends IntArrayList2 {

    public IntList() {
        super();
    }

    public IntList(int minCapacity) {
        super(minCapacity);
    }
}

/*
 * Gives callers index sorting under this class's name. IndexComparator extends
 * Sorting.IndexComparator, and argsort and sort pass their arguments straight to Sorting. So
 * ordering, tie handling and empty-input behaviour are exactly those of Sorting.
 */
package app.util;

/**
 * Sorting of index arrays by what the indices point at; each method delegates to Sorting.
 */
public class ArraySorter {

    private ArraySorter() {
    }

    /**
     * Orders two positions by the data behind them.
     */
    public interface IndexComparator extends Sorting.IndexComparator {
    }

    /**
     * The indices that put the array in ascending order.
     */
    public static int[] argsort(Object array) {
        return Sorting.argsort(array);
    }

    /**
     * Sorts the index array in place.
     */
    public static void sort(int[] indices, IndexComparator comparator) {
        Sorting.sort(indices, comparator);
    }
}

package app.util;

public class StringString {
    private int[] indices;
    private IndexComparator comparator;

    /**
     * Constructing the object sorts indices in place. The instance itself is not used afterwards.
     */
    private StringString(int[] indices, IndexComparator comparator) {
        this.indices = indices;
        this.comparator = comparator;

        // Quicksort leaves ranges of at most five elements unsorted. The single insertion pass
        // then finishes them cheaply, since every element is already near its place.
        quickSort(0, this.indices.length - 1);
        insertionSort(0, indices.length - 1);
    }

    private void quickSort(int low, int high) {
        if ((high - low) <= 4) {
            return;
        }

        // Sort low, middle, high
        int middle = (high + low) / 2;
        // Median of three orders low ≤ middle ≤ high. The ends then bound both scans without index
        // checks.
        if (comparator.compare(indices[low], indices[middle]) > 0) {
            swap(indices, low, middle);
        }
        if (comparator.compare(indices[low], indices[high]) > 0) {
            swap(indices, low, high);
        }
        if (comparator.compare(indices[middle], indices[high]) > 0) {
            swap(indices, middle, high);
        }

        // Place pivot at high - 1
        swap(indices, middle, high - 1);
        int pivot = indices[high - 1];

        // Begin partitioning
        int i = low;
        int j = high - 1;
        while (true) {
            // Increment i to the first element that is not below pivot
            while (comparator.compare(indices[++i], pivot) < 0) {
            }

            // Decrement j to the first element that does not exceed pivot
            while (comparator.compare(indices[--j], pivot) > 0) {
            }

            // If i and j crossed over, done
            if (j < i) {
                break;
            }

            // Otherwise, swap to maintain property
            swap(indices, i, j);
        }

        // Ensure pivot gets into the correct place
        swap(indices, i, high - 1);

        // Recursively sort each half.
        quickSort(low, j);
        quickSort(i + 1, high);
    }

    private static void swap(int[] array, int i, int j) {
        int tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }

    private void insertionSort(int left, int right) {
        for (int j = left + 1; j <= right; j++) {
            int tmpI = indices[j];
            int k = j;
            while ((k > left) && (comparator.compare(indices[k - 1], tmpI) > 0)) {
                indices[k] = indices[k - 1];
                k--;
            }
            indices[k] = tmpI;
        }
    }

    /**
     * Given an object that can compare between two spots in some array,
     * construct indices for string sort (i.e., put them all in order)
     *
     * @return ordered indices
     */
    public static int[] createIndices(IndexComparator comparator, int size) {
        // Initialize the numbers from zero to size.
        int[] indices = ArrayUtils.range(size);

        sortIndices(indices, comparator);

        return indices;
    }

    public static int[] floatIndices(final float[] values) {
        return createIndices(new IndexComparator() {
            @Override
            public int compare(int offset1, int offset2) {
                // Float.compare gives NaN and -0.0 a fixed place, which plain < does not.
                return Float.compare(values[offset1], values[offset2]);
            }
        }, values.length);
    }

    public static int[] doubleIndices(final double[] values) {
        return createIndices(new IndexComparator() {
            @Override
            public int compare(int offset1, int offset2) {
                // Double.compare gives NaN and -0.0 a fixed place, which plain < does not.
                return Double.compare(values[offset1], values[offset2]);
            }
        }, values.length);
    }

    public static void sortIndices(int[] indices, IndexComparator comparator) {
        // Sort the given indices in place.
        new StringString(indices, comparator);
    }

    public static <T extends Comparable<T>> void sortComparables(int[] indices, T[] array) {
        StringString.sortIndices(indices, new ComparableComparator<T>(array));
    }

    public static <T extends Comparable<T>> int[] comparableIndices(T[] array) {
        // Initialize the numbers from zero to size.
        int[] indices = ArrayUtils.range(array.length);

        sortComparables(indices, array);

        return indices;
    }

    public static class ComparableComparator<T extends Comparable<T>>
            implements IndexComparator {
        T[] items;

        public ComparableComparator(T[] items) {
            this.items = items;
        }

        @Override
        public int compare(int i, int j) {
            return items[i].compareTo(items[j]);
        }
    }

    public interface IndexComparator {
        /**
         * Compare two indices.
         *
         * @return negative, zero or positive as row1 orders before, the same as, or after row2.
         */
        int compare(int row1, int row2);

    }
}

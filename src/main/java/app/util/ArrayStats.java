package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Static helpers for statistics over primitive arrays, plus text formatting of arrays and
 * collections.
 */
public class ArrayStats {
    /**
     * Counts values into numBins buckets across [min, max]. Values outside the range are clamped
     * into the first or last bucket. numBins must be at least 1.
     */
    public static int[] histogram(double[] data, double min, double max, int numBins)
    {
        int[] counts = new int[numBins];
        double range = max - min;

        for (double value : data)
        {
            double y = (value - min) / range;

            // clamp to the range 0.0 - 1.0
            y = y < 0d ? 0d : y;
            y = y > 1d ? 1d : y;

            // Truncates toward zero. With numBins 4, min 0 and max 10, the value 5 gives y 0.5,
            // then 0.5 * 4 = 2, so it goes to bucket 2. y = 1 falls into the last bucket, 3.
            int bucket = Math.min((int) (y * numBins), numBins - 1);

            counts[bucket]++;
        }
        
        return counts;
    }

    /**
     * Removes values that lie closer than the threshold to a neighbouring value, repeating until
     * no such pair remains. The highest value is never removed.
     * Since the removal of integers changes the neighbor distances, this procedure is iterative.
     * @param values any order
     * @param threshold integers less than this distance will cause the removal of one of them
     */
    public static int[] thinSortedValues(final int[] values, final int threshold)
    {
        // Sorts a copy, so the caller's array keeps its order.
        int[] result = Arrays.copyOf(values, values.length);
        Arrays.sort(result);

        // If there are less than 3 values, we can't say anything about them.
        if (result.length < 3) return result;

        // If all values are within the threshold, then keep the lowest and highest.
        if (result[result.length-1] - result[0] <= threshold) return new int[] {result[0], result[values.length - 1]};

        // diff[i] is the gap between result[i] and result[i+1]. A pair is close when its gap is
        // strictly below threshold. The early return above uses <= instead. Example: {0, 1, 10,
        // 20} with threshold 5 gives diffs {1, 9, 10}; gap 0 is close, value 1 is removed, and {0,
        // 10, 20} remains.
        int[] diff = diff(result);

        // While any remaining values are within the threshold of each other, remove one of them.
        for (int[] remoteIndices = indicesBelow(diff, threshold);
             remoteIndices.length != 0;
             remoteIndices = indicesBelow(diff, threshold))
        {
            // Which value to remove depends on the differences to the left and to the right
            // of the close pair.
            List<Integer> toRemove = new ArrayList<Integer>();

            int lastRemoteIndex = -1; // initialized so that no index can equal it
            for (int i : remoteIndices) {
                // Gap i starts at value i. If that value is already queued, its removal changes
                // this gap anyway.
                if (i == lastRemoteIndex) {
                    continue; // don't check this one AGAIN
                }

                // Gap 0 has no left neighbour. MAX_VALUE makes the right-hand value i+1 the one
                // removed, so the lowest value survives this case.
                int diffToLeft = (i == 0) ? Integer.MAX_VALUE : diff[i-1];
                int diffToRight = diff[i];

                // the > or < here is critical for how ties are broken!
                int whichToRemove = (diffToLeft <= diffToRight) ? (i-1) : (i+1);

                // We cannot remove the last item (otherwise, we won't have a highest value).
                if (whichToRemove == result.length - 1) whichToRemove--;

                // This keeps toRemove ascending and free of repeats, which removeIndices relies
                // on.
                if (whichToRemove == lastRemoteIndex) {
                    continue; // don't remove the same index twice!
                } else {
                    toRemove.add(whichToRemove);
                    lastRemoteIndex = whichToRemove;
                }
            }

            // remove the designated indices and start over again.
            result = removeIndices(result, ArrayUtils.toPrimitive(toRemove.toArray(new Integer[toRemove.size()])));
            // The gaps must be recomputed from the shortened array before the loop tests them
            // again.
            diff = diff(result);
        }

        return result;
    }

    /**
     * Returns a new array without the given positions. indicesSorted must be ascending, distinct,
     * in range and non-empty, since indicesSorted[0] is read unconditionally. Example: {a, b, c,
     * d} with {1, 3} gives {a, c}.
     */
    public static int[] removeIndices(int[] original, int[] indicesSorted)
    {
        int[] result = new int[original.length - indicesSorted.length];

        int removeNext = indicesSorted[0];
        int skippedCount = 0;

        for (int i = 0; i < original.length; i++) {

            if (i != removeNext) {
                result[i-skippedCount] = original[i];
            } else { // skip this one, and set up a new index of one to be removed

                // After the last removal, removeNext stays on a passed index, so it never matches
                // again. skippedCount still counts that removal for the write offset.
                if (skippedCount < indicesSorted.length - 1) {
                    removeNext = indicesSorted[++skippedCount];
                } else {
                    skippedCount++;
                }
            }
        }

        return result;
    }

    /**
     * true exactly where the value is strictly below threshold.
     */
    public static boolean[] flagBelow(int[] values, int threshold)
    {
        boolean[] result = new boolean[values.length];

        for (int i=0; i<values.length; i++) {
            if (values[i] < threshold) {
                result[i] = true;
            }
        }
        return result;
    }

    /** @param threshold indices of values lower than this are returned. */
    public static int[] indicesBelow(int[] values, int threshold)
    {
        // Sized for the worst case and trimmed to keepCount on return. The indices come out
        // ascending.
        int[] tmp = new int[values.length];
        int keepCount = 0;

        for (int i=0; i<values.length; i++) {
            if (values[i] < threshold) {
                tmp[keepCount++] = i;
            }
        }

        return Arrays.copyOfRange(tmp, 0, keepCount);
    }

    /**
     * Consecutive differences of n values, giving n-1 results. {3, 5, 9} gives {2, 4}. Fewer than
     * two values throw.
     */
    public static int[] diff(int[] values)
    {
        if (values.length <= 1) {
            throw new IllegalArgumentException("Cannot diff array of length " + values.length);
        }

        int[] result = new int[values.length - 1];

        for (int i=0; i<result.length; i++) {
            result[i] = values[i+1] - values[i];
        }
        
        return result;
    }

    /** Formats the objects as a bracketed, comma separated list. */
    public static String formatObjects(java.lang.Object... objects)
    {
        StringBuilder sb = new StringBuilder();
        if (objects.length == 0) {
            sb.append("[]");
        } else if (objects.length == 1) {
            sb.append("[").append(objects[0]).append("]");
        } else {
            sb.append("[").append(objects[0]);
            for (int i=1; i<objects.length; i++) {
                sb.append(", ").append(objects[i]);
            }
            sb.append("]");
        }
        return sb.toString();
    }
    
    /**
     * Prints one element per line between braces, or "{}" when the collection is empty.
     */
    public static <T extends Collection> void printCollection(T collection)
    {
        if (collection.size() == 0) {
            System.out.println("{}");
        } else {
            Iterator i = collection.iterator();
            System.out.println("{");
            while (i.hasNext()) {
                System.out.println("  " + i.next());
            }
            System.out.println("}");
        }
    }

    /** Formats the ints as a bracketed, comma separated list. */
    public static String formatInts(int[] ints)
    {
        StringBuilder sb = new StringBuilder();
        if (ints.length == 0) {
            sb.append("[]");
        } else if (ints.length == 1) {
            sb.append("[").append(ints[0]).append("]");
        } else {
            sb.append("[").append(ints[0]);
            for (int i=1; i<ints.length; i++) {
                sb.append(", ").append(ints[i]);
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /** Formats the doubles as a bracketed, comma separated list. */
    public static String formatDoubles(double[] vals)
    {
        StringBuilder sb = new StringBuilder();
        if (vals.length == 0) {
            sb.append("[]");
        } else if (vals.length == 1) {
            sb.append("[").append(vals[0]).append("]");
        } else {
            sb.append("[").append(vals[0]);
            for (int i=1; i<vals.length; i++) {
                sb.append(", ").append(vals[i]);
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Binary search in a sorted array.
     * @return the index of a value equal to the key, else of the nearest value below it
     *         (0 if the key is below all values)
     */
    public static int floorIndex(int[] sorted, int key)
    {
        int low = 0;
        int high = sorted.length - 1;

        // Out-of-range keys are answered first. The loop then keeps sorted[low] < key <
        // sorted[high]. An empty array throws here.
        if (key >= sorted[high]) return high;
        if (key < sorted[low]) return 0;

        while (high - low > 1) {
            int mid = (high - low) / 2 + low;
            if (sorted[mid] < key) {
                low = mid;
            } else if (sorted[mid] <= key) {
                return mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * Binary search in a sorted array.
     * @return the index of a value equal to the key, else of the nearest value above it
     *         (the last index if the key is above all values)
     */
    public static int ceilingIndex(int[] sorted, int key)
    {
        int low = 0;
        int high = sorted.length - 1;

        if (key <= sorted[low]) return low;
        if (key > sorted[high]) return sorted.length - 1;

        while (high - low > 1) {
            int mid = (high - low) / 2 + low;
            if (sorted[mid] < key) {
                low = mid;
            } else if (sorted[mid] <= key) {
                return mid;
            } else {
                high = mid;
            }
        }
        // With {1, 3, 5, 7} and key 4, this returns 2.
        return high;
    }

    /** toIndexExclusive must be array.length at the maximum. */
    public static int indexOfMin(double[] array, int fromIndexInclusive, int toIndexExclusive)
    {
        // Returns -1 when the range is empty, or when no value is below the starting 1e20. NaN
        // values never compare less, so they are skipped. On ties the first index wins.
        int minIndex = -1;
        double minVal = 1e20;

        for (int i=fromIndexInclusive; i<toIndexExclusive; i++) {
            if (array[i] < minVal) {
                minIndex = i;
                minVal = array[i];
            }
        }
        return minIndex;
    }

    public static double mean(double[] array, int firstIndexInclusive, int lastIndexExclusive)
    {
        // The range must be non-empty, so the division never uses length 0.
        if (firstIndexInclusive >= lastIndexExclusive) {
            throw new IllegalArgumentException("firstIndexInclusive cannot be >= lastIndexExclusive: instead " + firstIndexInclusive + " >= " + lastIndexExclusive);
        }
        
        int length = lastIndexExclusive - firstIndexInclusive;
        double sum=0d;

        for (int i = firstIndexInclusive; i < lastIndexExclusive; i++)
        {
            sum += array[i];
        }
        return sum / length;
    }

    /**
     * Sample variance with an n-1 divisor, computed from running sums. Example: {1, 2, 3} gives
     * sum 6 and sqrsum 14, so (14 - 36/3) / 2 = 1. A single value gives 0/0, which is NaN.
     */
    public static double variance(double[] numarray)
    {
        if(numarray.length == 0) return Double.NaN;

        double sum= 0d, sqrsum = 0d;

        for(double value : numarray)
        {
            sum += value;
            sqrsum += value*value;
        }

        return (sqrsum - (sum*sum) / numarray.length) / (numarray.length - 1);
    }

    public static double robustStdDev(final double[] l)
    {
        // Zero entries are dropped first. trimmed is a new array, so the in-place subtraction
        // below leaves l untouched.
        double[] trimmed = withoutValue(l,0d);

        if (trimmed.length == 0) return Double.NaN;

        // subtract the running median before measuring the spread
        app.util.ArrayUtils.subtractInPlace(trimmed, runningMedian(trimmed, 25));

        // A window half of 25 means a running median over up to 51 values.
        return madSigma(trimmed);
    }


    private static double[] withoutValue(double[] array, double value)
    {
        double[] copy = new double[array.length];

        int offset = 0;
        for (int i=0; i<array.length; i++) {
            // NaN never equals value, so NaN entries are always kept. -0.0 == 0.0, so negative
            // zeros are dropped with zeros.
            if (array[i] != value) {
                copy[offset++] = array[i];
            }
        }

        return ArrayUtils.subarray(copy, 0, offset);
    }

    /**
     * A standard deviation measure which ignores outliers (up to 50% of data points).
     *
     * This calculation should be used to find the std dev of a *normal* distribution.
     */
    public static double madSigma(final double[] l)
    {
        final double median = median(l);

        double[] deviations = new double[l.length];

        for (int i=0; i<l.length; i++)
        {
            deviations[i] = Math.abs(l[i] - median);
        }

        // 1.4826 scales the median absolute deviation to the standard deviation of a normal
        // distribution. For {1, 2, 3, 4, 5} the median is 3, the deviations {2, 1, 0, 1, 2} have
        // median 1, and the result is 1.4826.
        return 1.4826 * median(deviations);
    }

    public static double median(double[] values)
    {
        if (values.length == 0) return Double.NaN;
        
        // Sorts a clone, so the input order is kept.
        final double[] sorted = values.clone();
        Arrays.sort(sorted);

        // Even lengths average the two middle values: {1, 2, 3, 4} gives 2.5.
        if (sorted.length % 2 == 0) {
            return (sorted[sorted.length/2 - 1] + sorted[sorted.length/2]) / 2d;
        } else {
            return sorted[sorted.length/2];
        }
    }

    public static double[] movingAverage(int[] data, int window)
    {
        double[] averaged = new double[data.length];

        int length = window * 2 + 1;
        int maxIndex = data.length - 1;

        Queue<Double> positions = new LinkedList<Double>();
        for (int i=0; i<=maxIndex; i++)
        {
            if (i - length > 0) {
                positions.poll();
            }
            positions.add((double) data[i]);
            // Each output averages data[i] with the earlier values still in the queue. The first
            // outputs therefore average fewer values.
            averaged[i] = averageOf(positions);
        }

        return averaged;
    }

    private static double averageOf(Queue<Double> sites)
    {
        double sum = 0;

        for (Double x : sites) {
            sum += x;
        }

        // An empty queue gives 0/0, which is NaN.
        return sum / sites.size();
    }

    public static double[] triangularSmooth(double[] data, int radius)
    {
        double[] smoothed = new double[data.length];
        int span = 2 * radius + 1;
        int lastIndex = data.length - 1;

        smoothed[0] = data[0];
        smoothed[lastIndex] = data[lastIndex];


        for (int i=1; i<lastIndex; i++)
        {
            System.out.println(i + " <> " + (i - radius));
            if (i - radius <= 0) {
                int noMore = 2 * Math.min(i, lastIndex - i) + 1;
                smoothed[i] = mean(data, i - noMore / 2, i + noMore / 2 + 1);

            } else if (i + radius > lastIndex) {
                int noMore = 2 * (lastIndex - i) + 1;
                smoothed[i] = mean(data, i - noMore / 2, lastIndex + 1);
            } else {
                System.out.println(data[i+radius] + " : " + data[i-radius]);
                System.out.println(smoothed[i-1] * (span - 1.0) / span + " : " + (data[i + radius] - data[i-radius]) / span);
                smoothed[i] = smoothed[i-1] + (data[i + radius] - data[i - radius - 1]) / span;
            }
        }

        return smoothed;
    }

    /**
     * Running median over a window of 2 * initialWindowSize + 1 values, kept in a lower
     * and an upper half.
     */
    public static double[] runningMedian(final double[] l, final int initialWindowSize)
    {
        // a couple of trivial cases
        if (l.length == 0) return new double[] {0d};
        if (l.length == 1) return l;

        int half = initialWindowSize;
        int w = half * 2 + 1; // window size

        if (w > l.length) {
            if (l.length == 0) return new double[] {0d};
            w = l.length - 1;
            half = w / 2;
        }

        final SortedMultiset<Double> lower = new SortedMultiset<Double>();
        final SortedMultiset<Double> upper = new SortedMultiset<Double>();

        final int newLength = l.length;
        final double[] months = new double[newLength];

        for (int n = 0; n < l.length; n++)
        {
            double x = l[n];

            if (lower.isEmpty() || (lower.last() > x) ) {
                lower.add(x);
            } else {
                upper.add(x);
            }

            // after 1st couple iterations, we need to remove older items
            if (n >= w) {
                double y = l[n-w];
                if (y <= lower.last()) { // y <= since 1st if above is > not <
                    lower.remove(y);
                } else {
                    upper.remove(y);
                }
            }

            // rebalance the two halves
            int diff = lower.getSize() - upper.getSize();

            // Rebalancing keeps lower at least as large as upper and at most two larger. The
            // emitted value is lower.last().
            while(diff > 2) {
                upper.add(lower.pollLast());
                diff--;
            }
            while(diff < 0) {
                lower.add(upper.pollFirst());
                diff++;
            }

            // emit values:
            if (n > w - 1) {
                months[n - half] = lower.last();
            } else if (n <= w - 1) {
                if (n == 1) {
                    months[0] = lower.last();
                } else if(n % 2 == 0) {
                    months[n/2] = lower.last();
                }
            }
        }

        // for last w/2 items, we remove older items
        int i = newLength - half;
        int y_ind = newLength - w;
        while(i < months.length)
        {
            double y = l[y_ind++];
            if (y <= lower.last()) { // y <= since 1st if above is > not <
                lower.remove(y);
            } else {
                upper.remove(y);
            }

            if(lower.getSize()+upper.getSize() > 1) {
                y = l[y_ind++];
                if(y <= lower.last()) {
                    lower.remove(y);
                } else {
                    upper.remove(y);
                }
            }

            // balance
            int diff = lower.getSize() - upper.getSize();
            while(diff > 2) {
                upper.add(lower.pollLast());
                diff--;
            }
            while(diff < 0) {
                lower.add(upper.pollFirst());
                diff++;
            }

            months[i++] = lower.last(); // the median
        }

        return months;
    }
    
    public static void main(String[] args)
    {
        double[] test = new double[] {1d, 2d, 3d, 4d, 5d};
        System.out.println(median(test));
        System.out.println(madSigma(test));
    }

}

package app.util;

import java.lang.reflect.Array;
import java.util.HashMap;

public final class Sorting
{

    /**
     * Compares two positions rather than two values. Sorting an index array with it orders the
     * positions by some backing data.
     */
    public static interface IndexComparator
    {
        public int compare( int i, int j );
    }

    public static final IndexComparator INT_ORDER = new IndexComparator() {

        public final int compare(int i, int j) {
            return i < j ? -1 : i > j ? 1 : 0;
        }
    };

    /**
     * Returns an index comparator over an object of arbitrary type.
     * 
     * Only some object types are currently supported.
     * 
     */
    public static IndexComparator comparatorFor(Object array) {
        // Each code is paired with the array type cast in its branch. Any other array type ends in
        // an Error.
        switch(PrimitiveTypes.typeCode(array)) {
        case PrimitiveTypes.INT_CODE:
            return new IntArrayComparator((int[])array);
        case PrimitiveTypes.FLOAT_CODE:
            return new FloatComparator((float[])array);
        case PrimitiveTypes.DOUBLE_CODE:
            return new DoubleComparator((double[])array);
        case PrimitiveTypes.OBJECT_CODE:
            return new ObjectComparator((Object[])array);
        default:
            throw new Error("type not yet supported");
        }
    }

    /**
     * Returns p with array[p[0]] <= array[p[1]] <= ... quickSort is not stable, so tied values may
     * come out in any index order. An empty array gives an empty result.
     */
    public static int[]  argsort(Object array) {
        int[] indexes = ArrayUtils.range(Array.getLength(array));
        IndexComparator xcc = comparatorFor(array);
        quickSort(indexes, 0, indexes.length-1, xcc);
        return indexes;
    }

    /**
     * Returns the indexes which would give a non-decreasing ordering for {@code x}.
     * 
     * @see #argsort(Object)
     */
    public static int[] argsort(float[] x) {
        int[] indexes = ArrayUtils.range(x.length);
        FloatComparator xcc = new FloatComparator(x);
        quickSort(indexes, 0, indexes.length-1, xcc);
        return indexes;
    }

    public static int[] argsort(double[] x) {
        int[] indices = ArrayUtils.range(x.length);
        DoubleComparator comp = new DoubleComparator(x);
        quickSort(indices, 0, indices.length -1, comp);
        return indices;
    }

    public static int[] argsort(int[] x) {
        int[] indexes = ArrayUtils.range(x.length);
        IntArrayComparator comp = new IntArrayComparator(x);
        quickSort(indexes, 0, indexes.length-1, comp);
        return indexes;
    }

    /**
     * The comparator receives the original positions 0..size-1.
     */
    public static int[] argsort(IndexComparator order, int size) {
        int[] indexes = ArrayUtils.range(size);
        quickSort(indexes, 0, indexes.length-1, order);
        return indexes;
    }

    /**
     * Collects the original positions that share one float value.
     */
    private static class Bucket {
        private Bucket(int size) {
            this.indexes = new int[size];
        }

        int count = 0;
        int[] indexes;
    }

    private static final class FloatComparator implements IndexComparator {
        float[] values;

        public FloatComparator(float[] values) {
            this.values = values;
        }

        public final int compare(int i, int j) {
            // Float.compare is a total order: NaN sorts above +Infinity and -0.0 below 0.0. This
            // keeps the partition scans bounded.
            return Float.compare(values[i], values[j]);
        }
    }

    private static final class DoubleComparator implements IndexComparator {
        double[] values;

        public DoubleComparator(double[] values) {
            this.values = values;
        }

        public final int compare(int i, int j) {
            return Double.compare(values[i], values[j]);
        }
    }

    private static final class IntArrayComparator implements IndexComparator {
        int[] values;

        public IntArrayComparator(int[] values) {
            this.values = values;
        }

        public final int compare(int i, int j) {
            return values[i] < values[j] ? -1 : values[i] > values[j] ? 1 : 0;
        }
    }

    private static final class ObjectComparator implements IndexComparator {

        Object[] values;
        public ObjectComparator(Object[] values) {
            this.values = values;
            
        }
        @SuppressWarnings("unchecked")
        public int compare(int i, int j) {
            // Elements must be Comparable. A null against a non-null asks the non-null
            // compareTo(null) and negates the answer. Two nulls tie.
            Comparable cx = (Comparable)values[i];
            Comparable cy = (Comparable)values[j];
            if (cx != null) {
                int c = cx.compareTo(cy);
                if (c != 0)
                    return c;
            } else {
                if (cy != null) {
                    int c = -1 * cy.compareTo(null);
                    if (c != 0)
                        return c;
                }
            }
            return 0;
        }

    }

    /**
     * Returns the indexes which would give a non-decreasing ordering for {@code x}.
     * Ties are resolved by preserving the order - i.e. if x[i] == x[j] and i < j,
     * then in the result array ind the position of i is less than that of j. 
     */
    public static int[] stableArgsort( float[] x ) {
        // Sorts a copy, makes one bucket per distinct value sized to its run, then fills the
        // buckets in original index order so ties keep ascending index. For x={2,1,2} the buckets
        // are 1:[1] and 2:[0,2], giving {1,0,2}.
        float[] sorted = x.clone();
        java.util.Arrays.sort( sorted );
        // Float.equals matches Float.compare (NaN equals NaN, -0.0 differs from 0.0), so lookups
        // agree with the run detection below.
        HashMap<Float,Bucket> map = new HashMap<Float,Bucket>( 2 * sorted.length );
        for( int i = 0; i < sorted.length; ) {
            int j = i+1;
            for( ; j < sorted.length && Float.compare( sorted[i], sorted[j] ) == 0; ++j ) {
            };
            map.put( sorted[i], new Bucket(j-i) );
            i = j;
        }

        for( int i = 0; i < x.length; i++ ) {
            Bucket bucket = map.get(x[i]);
            bucket.indexes[bucket.count++] = i;
        }

        int[] result = new int[sorted.length];
        for( int i = 0; i < sorted.length; ) {
            Bucket bucket = map.get(sorted[i]);
            // Copies a whole bucket at once and skips past its run.
            System.arraycopy(bucket.indexes, 0, result, i, bucket.indexes.length );
            i+= bucket.indexes.length;
        }
        return result;
    }

    public IndexComparator defaultComparator() {
        return INT_ORDER;
    }

    /**
    * Sorts the whole array in place using the given comparator.
    */
    public static void sort(int[] ary, IndexComparator comp){
        quickSort(ary, 0, ary.length-1, comp);
    }

    /*
     * Sorts a[fromIndex..toIndex] (both inclusive) in place using the given
     * comparator.
     */
    public static void quickSort(int a[], int fromIndex, int toIndex,
    IndexComparator c) {
        // partition returns p with a[from..p] not above the pivot and a[p+1..to] not below it. p
        // == toIndex would repeat the same range forever, so it raises an Error.
        if(fromIndex < toIndex){
            int p = partition(a, fromIndex, toIndex, c);
            if(p==toIndex){
                throw new Error("No progress in sort");
            }
            quickSort(a, fromIndex, p, c);
            quickSort(a, p+1, toIndex, c);
        }
    }


    private static int partition(int a[], int lo0, int hi0, IndexComparator c) {
        int lo = lo0;
        int hi = hi0;
        // The middle element becomes the pivot and is moved to lo. The first lo scan then stops at
        // lo0, and for two or more elements the returned hi stays below hi0.
        int median = (lo + hi) / 2;
        int pivot = a[median];
        a[median] = a[lo];
        a[lo] = pivot;
        // Both scans step before comparing, so they start one slot outside the range.
        lo--;
        hi++;
        for (;;) {
            do 
            hi--;
            while (c.compare( a[hi], pivot) > 0);

            do 
            lo++;
            while (c.compare( a[lo], pivot) < 0);

            // Once the scans cross, hi splits the range, and that position is returned.
            if (lo < hi) {
                int T = a[lo];
                a[lo] = a[hi];
                a[hi] = T;
            }
            else
            return hi;
        }
    }

   /**
    * Returns the smallest value, read as unsigned, at which the cumulative
    * count of values reaches {@code selectionIndex}.
    * 
    * @throws IllegalArgumentException if {@code selectionIndex} exceeds the
    * number of values.
    */
   public static short selectShort( short[] values, int selectionIndex) {
       // selectionIndex is a cumulative count, not a zero-based rank. For {3,1,1} and 2, the count
       // reaches 2 at value 1, so 1 is returned. selectionIndex <= 0 returns 0.
       int[] valueCount = new int[65536];
       
       for( int i = 0; i < values.length; i++ ) {
           // Masking maps negative shorts to 32768..65535, so (short)-1 counts at 65535. The cast
           // on return restores the original bit pattern.
           valueCount[unsignedShort(values[i])] ++;
       }
       
       int sum = 0;
       for( int i = 0; i < valueCount.length; ++i ) {
           sum += valueCount[i];
           if ( sum >= selectionIndex ) {
               return (short)i;
           }
       }
       throw new IllegalArgumentException( "selection value larger than arrary length");
   }
   
   /**
    * Byte version of selectShort, with a 256-entry table and the same counting rule.
    */
   public static byte selectByte( byte[] values, int selectionIndex) {
       int[] valueCount = new int[256];
       
       for( int i = 0; i < values.length; i++ ) {
           valueCount[unsignedByte(values[i])] ++;
       }
       
       int sum = 0;
       for( int i = 0; i < valueCount.length; ++i ) {
           sum += valueCount[i];
           if ( sum >= selectionIndex ) {
               return (byte)i;
           }
       }
       throw new IllegalArgumentException( "selection value larger than arrary length");
   }
   
   private final static int unsignedByte(byte b) {
       return 0xff & b;
   }
   
   private final static int unsignedShort( short s ) {
       return 0xffff & s;
   }
   
   /**
    * Selects the rank k value from a copy of {@code values}; the given array
    * is left unchanged.
    * 
    * @param values array of doubles, not containing Double.NaN
    * @param k the selected rank
    */
    public static double selectCopy(double[] values, int k) {
        double[] copy = values.clone();
        return select(copy, k);
    }

    /**
     * WARNING: this method destructively modifies {@code values}. If the original
     * values array is still required, then {@link #selectCopy(double[], int)}
     * should be used instead.
     * 
     */
    public static double select(double[] values, int k) {
        // k is a zero-based rank over the whole array. Elements are reordered in place.
        return quickSelect(values, 0, values.length-1, k);
    }

    /**
     * Calculates an estimate of the q-th quantile of data set by linear 
     * interpolation between the two nearest order statistic values. 
     * 
     * <p>
     * WARNING: this method destructively modifies {@code values}. If the original
     * values array is still required, then it should be cloned before calling 
     * this method.

     * 
     * @param data - a set of measurements, not containing NaN values.
     * 
     * @param q - the quantile, 0 <= q <= 1. 
     * 
     * @return the estimate of the q-th quantile.
     */
    public static double quantile(double[] data, double q) {
        
        // k is the lower order statistic and delta its fractional weight. For 5 values and q=0.3,
        // 4*0.3=1.2 gives k=1, delta=0.2, so the result is 0.8*x1 + 0.2*x2 in sorted order.
        int k = (int)Math.floor((data.length - 1) * q);
        double delta = (data.length - 1) * q - k;
        double xk = quickSelect(data, 0, data.length-1, k);
        if ( delta == 0 ) {
            return xk;
        } else {
            // The next order statistic is the smallest value strictly above xk. If fewer than
            // n-k-1 values lie above xk, rank k+1 holds a copy of xk, and xk is already the
            // interpolated answer.
            int countAbove = 0;
            double minAbove = Double.POSITIVE_INFINITY;
            for( double datum : data ) {
                if ( datum > xk ) {
                    if ( datum < minAbove ) {
                        minAbove = datum;
                    }
                    countAbove ++;
                }
            }
            // sanity check that we are doing the correct thing.
            if ( countAbove == data.length - k - 1 ) {
                return (1-delta) * xk + delta * minAbove;
            } else {
                return xk;
            }
        }
        
    }
    
    
    /**
     * With an even count the two middle values are averaged. For 4 values, 3*0.5=1.5, so k=1 and
     * delta=0.5.
     */
    public static double median( double[] data ) {
        return quantile( data, 0.5d );
    }
    

  
    /**
    * Recursive quickselect on the array
    * <pre>values[from...to]</pre>.
    * 
    */
   private static double quickSelect( double[] values, int from, int to, 
            int k ) 
    {
        // k is relative to from and must lie in 0..to-from.
        if ( from == to ) {
            return values[from];
        } else {
            int p = partitionDoubles( values, from, to );
            // The lower part from..p holds p-from+1 elements, so ranks up to p-from fall inside
            // it.
            if ( k <= p - from ) {
                return quickSelect( values, from, p, k ); 
            } else {
                // NB: rank of k is still relative to the original input array, so  
                // if the upper partition is relevant, we need to re-scale the rank 
                // w/r/t the upper partition's indices.
                return quickSelect( values, p+1, to, k - (p-from) - 1 );
            }
        }
    }
   
   
   private static int partitionDoubles( double[] vals, int i, int j ) {
        // no arrays of length 0 or 1 should get into this method
        // (should be handled by base case of recursive algo)
        double pivotValue = vals[(i+j)>>>1];
        int p = i - 1;
        int q = j + 1;
        while( true ) {
            do {
                q --;
            } while ( vals[q] > pivotValue );
            do {
                p ++;
            } while ( vals[p] < pivotValue );
            if ( p < q ) {
                double temp = vals[q];
                vals[q] = vals[p];
                vals[p] = temp;
            } else {
                // break here because we know that all elements over which
                // q was decremented past up to j are no less than the 
                // pivotValue and similarly all elements from i up to p
                // passed over by p are no greater than the pivotValue.
                return q; 
            }
        }
    }
   
   
  /**
   * Rounds to the nearest primitive long value. If the value is {@link Double#NaN}
   * a zero value is returned. 
   */
  public static long roundToLong( double d ) {
      // Math.round also maps the infinities to Long.MAX_VALUE and Long.MIN_VALUE.
      if ( Double.isNaN( d ) ) {
          return 0;
      } else {
          return Math.round( d );
      }
  }

}

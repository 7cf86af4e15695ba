/*
 * Computes argsort permutations: indices 0..size-1 are boxed, sorted by comparing the elements
 * they point at with the caller's comparator, then unboxed. The result at rank r is the index of
 * the rank-r element, so ["c","a","b"] in natural order gives [1,2,0].
 */
package app.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Argsorts {
    
    public static int[] argsort(final List data, final Comparator comp) {
        Integer[] indices = boxedRange(data.size());
        Arrays.sort(indices, new Comparator<Integer>() {
            public int compare(Integer i, Integer j) {
                return comp.compare(data.get(i), data.get(j));
            }});
        return ArrayUtils.unboxInts(indices);
    }

    public static int[] argsort(final double[] data, final Comparator comp) {
        Integer[] indices = boxedRange(data.length);
        Arrays.sort(indices, new Comparator<Integer>() {
            public int compare(Integer i, Integer j) {
                // Each double is autoboxed before it reaches the raw comparator.
                return comp.compare(data[i], data[j]);
            }});
        return ArrayUtils.unboxInts(indices);
    }

    private static Integer[] boxedRange(int size) {
        Integer[] boxedRange = new Integer[size];
        for(int i = 0; i < size; i++) {
           boxedRange[i] = i; 
        }
        return boxedRange;
    }

}

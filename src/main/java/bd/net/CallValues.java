/*
 * Holds double arrays keyed first by an integer index and then by a probe string. It answers
 * lookups for one index or for the union of two indices. Results are memoised in a cache keyed by
 * the set of indices asked for, so a repeated call returns the same map object. When two indices
 * are combined, their probe sets are joined, and a probe present under both gets its two arrays
 * concatenated and sorted.
 */
package bd.net;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CallValues {
    public final Map<Integer, Map<String, double[]>> values;

    /**
     * Keyed by a set, so lookup(1, 2) and lookup(2, 1) share one entry, while the single-index key
     * {1} stays separate from the pair {1, 2}.
     */
    private Map<Set<Integer>, Map<String, double[]>> cache = new HashMap<Set<Integer>, Map<String, double[]>>();

    public CallValues(Map<Integer, Map<String, double[]>> valuesMap) {
        this.values = valuesMap;
    }

    /**
     * Compares contents: the same index set, the same probe set under each index, and arrays equal
     * element by element. The cache is ignored. Every inner map must be non-null here, since
     * keySet is called on it.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof CallValues)) return false;
        CallValues other = (CallValues) obj;
        if (!values.keySet().equals(other.values.keySet())) return false;

        for (Integer index : values.keySet()) {
            Map<String, double[]> map = values.get(index);
            Map<String, double[]> otherMap = other.values.get(index);
            if (!map.keySet().equals(otherMap.keySet())) return false;
            for (String probe : map.keySet()) {
                if (!Arrays.equals(map.get(probe), otherMap.get(probe))) return false;
            }
        }
        return true;
    }

    /**
     * A constant hash is consistent with the content-based equals, because equal objects always
     * get the same value.
     */
    public int hashCode() {
        return 3;
    }

    public Map<String, double[]> computeForIndex(int index) {
        return lookup(index);
    }

    /**
     * Returns the stored map for that index itself, or null when the index is absent.
     */
    private Map<String, double[]> lookup(int index) {
        Set<Integer> key = new HashSet<Integer>();
        key.add(index);
        Map<String, double[]> cn = cache.get(key);
        if (cn == null) {
            cn = values.get(index);
            cache.put(key, cn);
        }
        return cn;
    }

    /**
     * Unites indices 1 and 2. computeLosses uses -1 and -2 and computeLOH uses 0 and 1, and all
     * three go through the same cached merge.
     */
    public Map<String, double[]> computeGains() {
        return lookup(1, 2);
    }

    private  Map<String, double[]> lookup(int index1, int index2) {
        Set<Integer> key = new HashSet<Integer>();
        key.add(index1);
        key.add(index2);
        Map<String, double[]> cn = cache.get(key);
        if (cn == null) {
            cn = merge(index1, index2);
            cache.put(key, cn);
        }
        return cn;
    }

    public Map<String, double[]> computeLosses() {
        return lookup(-1, -2);
    }    

    public Map<String, double[]> computeLOH() {
        return lookup(0, 1);
    }

    /**
     * When only one index has data, that index's own map is returned rather than a copy; when
     * neither has data, a new empty map is returned. Example: {1: {p: [0.5]}, 2: {p: [0.2], q:
     * [1.0]}} gives {p: [0.2, 0.5], q: [1.0]}.
     */
    private Map<String, double[]> merge(int index1, int index2) {
        Map<String, double[]> map1 = values.get(index1);
        Map<String, double[]> map2 = values.get(index2);
        if (map1 == null && map2 == null) return new HashMap<String, double[]>();
        if (map1 == null) { return map2; }
        if (map2 == null) { return map1; }

        HashSet<String> probes = new HashSet<String>();
        probes.addAll(map1.keySet());
        probes.addAll(map2.keySet());

        Map<String, double[]> resultMap = new HashMap<String, double[]>();
        for (String probe : probes) {
            resultMap.put(probe, merge(map1.get(probe), map2.get(probe)));
        }
        return resultMap;
    }

    /**
     * A probe missing on one side keeps the other side's array as it is, unsorted. Otherwise both
     * arrays are copied into a new one and sorted ascending, so [3, 1] and [2] become [1, 2, 3].
     */
    private double[] merge(double[] array1, double[] array2) {
        if (array1 == null) return array2;
        if (array2 == null) return array1;
        double[] result = new double[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        Arrays.sort(result);
        return result;
    }
}

package app.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A utility class for maps.
 */
public class MapUtils {
    /**
     * Filter a map according to some predicate.
     */
    public static <T, U> Map<T, U> filterEntries(Map<T, U> map, Mapper<Map.Entry<T, U>, Boolean> predicate) {
        // LinkedHashMap keeps the source map's iteration order. A null from the predicate fails
        // when unboxed to boolean.
        Map<T, U> newMap = new LinkedHashMap<T, U>();
        for (Map.Entry<T, U> entry : map.entrySet()) {
            if (predicate.apply(entry)) {
                newMap.put(entry.getKey(), entry.getValue());
            }
        }
        return newMap;
    }

    /**
     * Map each index of an ordered list to the element at that index.
     */
    public static <T> Map<Integer, T> indexMap(List<T> things) {
        // Keys run 0..size-1 in list order, so iteration follows the list.
        Map<Integer, T> index = new LinkedHashMap<Integer, T>();
        for (int i = 0; i < things.size(); i++) {
            index.put(i, things.get(i));
        }
        return index;
    }

    /**
     * Construct a map from elements of an array into their indices within the array.
     */
    public static <T> Map<T, Integer> arrayToIndexMap(T[] things) {
        // Twice the element count stays under the default 0.75 load factor, so filling never
        // rehashes.
        Map<T, Integer> index = new HashMap<T, Integer>(2 * things.length);
        // A repeated element keeps its last index: {a, b, a} gives a→2, b→1.
        for (int i = 0; i < things.length; i++) {
            index.put(things[i], i);
        }
        return index;
    }

    /**
     * Construct a map from elements of a list into indices within the list.
     */
    public static <T> Map<T, Integer> listToIndexMap(List<T> things) {
        // Same sizing and duplicate rule as arrayToIndexMap: the last index wins.
        Map<T, Integer> index = new HashMap<T, Integer>(2 * things.size());
        for (int i = 0; i < things.size(); i++) {
            index.put(things.get(i), i);
        }
        return index;
    }

    /**
     * Construct a map from a map from somewhere into Integer indices, and an array of indexed things.
     */
    public static <U, V> Map<U, V> mapIndicesToValues(Map<U, Integer> ids, V[] things) {
        return mapIndicesToValuesWithDefault(ids, things, null);
    }

    /**
     * Construct a map from a map from somewhere into Integer indices, and an array of indexed things.
     * You provide a default value for indices out of the array's range.
     */
    public static <U, V> Map<U, V> mapIndicesToValuesWithDefault(Map<U, Integer> ids, V[] things, V defaultValue) {
        // An index at or past the array's end maps to the default, so for length 3, index 3 gives
        // the default. A negative index throws, and a null index fails on unboxing.
        Map<U, V> referentMap = new HashMap<U, V>(ids.size() * 2);
        for (U id : ids.keySet()) {
            int index = ids.get(id);
            if (index >= things.length) {
                referentMap.put(id, defaultValue);
            }
            else {
                V thing = things[index];
                referentMap.put(id, thing);
            }
        }
        return referentMap;
    }

    /**
     * The result is a HashMap, so source order is not kept. The mapper receives null for keys
     * whose value is null.
     */
    public static <U, V, W> Map<U, V> mapValues(Map<U, ? extends W> source, Mapper<W, V> valueMapper) {
        Map<U, V> dest = new HashMap<U, V>();
        for (U key : source.keySet()) {
            V projectedValue = valueMapper.apply(source.get(key));
            dest.put(key, projectedValue);
        }
        return dest;
    }

    /**
     * Given an array, and a map, fill the array with values from the map.
     */
    public static <U, V> void fillValues(U[] keys, Map<U, V> map, V[] valuesOutput) {
        // valuesOutput must be at least as long as keys. A missing key writes null.
        for (int i = 0; i < keys.length; i++) {
            valuesOutput[i] = map.get(keys[i]);
        }
    }

    /**
     * One output slot per key, in key order, with null for absent keys.
     */
    public static <U, V> List<V> lookupArray(U[] keys, Map<U, V> map) {
        List<V> output = new ArrayList<V>(keys.length);
        for (U key : keys) {
            output.add(map.get(key));
        }
        return output;
    }

    /**
     * One output element per key, in list order, with null for absent keys.
     */
    public static <U, V> List<V> lookupList(List<U> keys, Map<U, V> map) {
        List<V> output = new ArrayList<V>(keys.size());
        for (U key : keys) {
            output.add(map.get(key));
        }
        return output;
    }

    /**
     * Equal values collapse into one element. Any number of absent keys add a single null.
     */
    public static <U, V> Set<V> lookupSet(Map<U, V> map, Set<U> set) {
        Set<V> output = new HashSet<V>(2 * set.size());
        MapUtils.fillCollection(map, set, output);
        return output;
    }

    /**
     * Given a map and a collection of keys, fill the output collection with values from the map.
     */
    public static <U, V> void fillCollection(Map<U, V> map, Collection<U> keys, Collection<V> valuesOutput) {
        // Existing contents are discarded first, so the output holds only this lookup's values.
        valuesOutput.clear();
        for (U key : keys) {
            V value = map.get(key);
            valuesOutput.add(value);
        }
    }

    /**
     * A debugging function.
     */
    public static void printMap(Map map, PrintStream output) {
        // One line per entry, with key and value separated by a tab.
        for (Object key : map.keySet()) {
            output.println(key + "\t" + map.get(key));
        }
    }

    /**
     * Zip up two arrays into a map; it is assumed that keys are unique.
     */
    public static <U, V> Map<U, V> zipToMap(U[] keys, V[] values) {
        // values must be at least as long as keys; extra values are ignored. A repeated key keeps
        // its last value.
        Map<U, V> output = new HashMap<U, V>(2 * keys.length);
        for (int i = 0; i < keys.length; i++) {
            output.put(keys[i], values[i]);
        }
        return output;
    }

    /**
     * Keys sharing a value are grouped: {a→1, b→1, c→2} gives {1→{a, b}, 2→{c}}.
     */
    public static <U, V> Map<V, Set<U>> invertToSets(Map<U, V> map) {
        Map<V, Set<U>> inverted = new HashMap<V, Set<U>>(map.size());
        for (Map.Entry<U, V> e : map.entrySet()) {
            Set<U> children = inverted.get(e.getValue());
            if (children == null) {
                children = new HashSet<U>();
                inverted.put(e.getValue(), children);
            }
            children.add(e.getKey());
        }
        return inverted;
    }

    /**
     * Invert a multimap: each value maps to the set of keys whose sets contain it.
     */
    public static <U, V> Map<V, Set<U>> invertMultimap(Map<U, Set<V>> umap) {
        // Keys with empty sets do not appear in the result.
        Map<V, Set<U>> vmap = new HashMap<V, Set<U>>();
        for (Map.Entry<U, Set<V>> uset : umap.entrySet()) {
            U ukey = uset.getKey();
            for (V v : uset.getValue()) {
                Set<U> vset = vmap.get(v);
                if (vset == null) {
                    vset = new HashSet<U>();
                    vmap.put(v, vset);
                }
                vset.add(ukey);
            }
        }
        return vmap;
    }

    /**
     * Given a multimap and a value, finds all keys whose value set contains that value.
     */
    public static <U, V> Set<U> keysContaining(Map<U, Set<V>> umap, V value) {
        Set<U> keys = new HashSet<U>();
        for (Map.Entry<U, Set<V>> uset : umap.entrySet()) {
            if (uset.getValue().contains(value)) {
                keys.add(uset.getKey());
            }
        }
        return keys;
    }

    public static <U, V> Map<V, U> invertMap(Map<U, V> fmap) {
        Map<V, U> inverseMap = new HashMap<V, U>();
        for (Map.Entry<U, V> e : fmap.entrySet()) {
            // Two keys with the same value make the inverse ambiguous. This throws instead of
            // letting one key overwrite the other.
            if (inverseMap.containsKey(e.getValue())) {
                throw new IllegalArgumentException();
            }
            inverseMap.put(e.getValue(), e.getKey());
        }
        return inverseMap;
    }

    /**
     * Repeated elements collapse, and order follows the collection's first occurrences.
     */
    public static <U> LinkedHashMap<U, U> identityMap(Collection<U> collection) {
        LinkedHashMap<U, U> keys = new LinkedHashMap<U, U>();
        for (U key : collection) {
            keys.put(key, key);
        }
        return keys;
    }

    /**
     * The returned map is the one stored in cache, so writes to it land in the cache. A key mapped
     * to null gets a fresh map.
     */
    public static <U, V, W> Map<V, W> getOrCreateMap(Map<U, Map<V, W>> cache, U key) {
        Map<V, W> innerMap = cache.get(key);
        if (innerMap == null) {
            innerMap = new HashMap<V, W>();
            cache.put(key, innerMap);
        }
        return innerMap;
    }

    /**
     * The returned set is the one stored in cache. A key mapped to null gets a fresh set.
     */
    public static <U, V> Set<V> getOrCreateSet(Map<U, Set<V>> cache, U key) {
        Set<V> innerSet = cache.get(key);
        if (innerSet == null) {
            innerSet = new HashSet<V>();
            cache.put(key, innerSet);
        }
        return innerSet;
    }

    /**
     * The returned list is the one stored in cache. A key mapped to null gets a fresh list.
     */
    public static <U, V> List<V> getOrCreateList(Map<U, List<V>> cache, U key) {
        List<V> innerList = cache.get(key);
        if (innerList == null) {
            innerList = new ArrayList<V>();
            cache.put(key, innerList);
        }
        return innerList;
    }

    public static <K, V> Map<K, V> subMap(Map<K, V> megaMap, Collection<K> keys) {
        HashMap<K, V> subMap = new HashMap<K, V>(keys.size() * 2);
        for (K key : keys) {
            V v = megaMap.get(key);
            // Keys that are absent or mapped to null are left out, so the result never holds null
            // values.
            if (v != null) {
                subMap.put(key, v);
            }
        }
        return subMap;
    }

    /**
     * The fallback value is stored under the first key.
     *
     * @return either the value for the first key or the second key
     */
    public static <V> V getWithFallbackPut(Map<String, V> map, String key, String fallbackKey) {
        // With {b→5}, calling with key a and fallback b returns 5 and stores a→5.
        V value = map.get(key);
        if (value == null) {
            value = map.get(fallbackKey);
            // The fallback is stored even when it is null, so the next call for this key consults
            // the fallback again.
            map.put(key, value);
        }
        return value;
    }

    /**
     * rights must be at least as long as lefts. A repeated left keeps its first position but takes
     * the later right.
     */
    public static <U, V> LinkedHashMap<U, V> zipLists(List<U> lefts, List<V> rights) {
        LinkedHashMap<U, V> zipped = new LinkedHashMap<U, V>();
        for (int i = 0; i < lefts.size(); i++) {
            zipped.put(lefts.get(i), rights.get(i));
        }
        return zipped;
    }

    /**
     * @return either the value for the first key or the second key
     */
    public static <V> V getWithFallback(Map<String, V> map, String key, String fallbackKey) {
        // Unlike getWithFallbackPut, the map is never changed.
        V v = map.get(key);
        if (v == null) {
            v = map.get(fallbackKey);
        }
        return v;
    }

    // Unchecked accessors for maps holding values of mixed types.

    @SuppressWarnings("unchecked")
    public static <U, V> String getString(Map<U, V> entries, U key) {
        // A value of another type throws ClassCastException.
        Object value = entries.get(key);
        return (String) value;
    }

    @SuppressWarnings("unchecked")
    public static <U, V> int getInt(Map<U, V> entries, U key) {
        // Only an Integer passes the cast. A null value fails when unboxed to int.
        Object value = entries.get(key);
        return (Integer) value;
    }

    @SuppressWarnings("unchecked")
    public static <U, V> long getLong(Map<U, V> entries, U key) {
        // Only a Long passes: an Integer value throws ClassCastException, and null fails on
        // unboxing.
        Object value = entries.get(key);
        return (Long) value;
    }

    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> getStringMap(Map entries, Object key) {
        Object value = entries.get(key);
        return (Map<String, V>) value;
    }

    @SuppressWarnings("unchecked")
    public static Map<Integer, Object> getIntMap(Map entries, Object key) {
        Object value = entries.get(key);
        return (Map<Integer, Object>) value;
    }

    @SuppressWarnings("rawtypes")
    public static List getList(Map entries, Object key) {
        Object value = entries.get(key);
        return (List) value;
    }

    @SuppressWarnings("rawtypes")
    public static <U, V> Map asRaw(Map<U, V> map) {
        // Returns the same instance, not a copy.
        return (Map) map;
    }

    public static <U, V> V nullSafeGet(Map<U, V> map, U key) {
        if (map == null) {
            return null;
        }
        return map.get(key);
    }

    public static <U, V> Map<U, V> unmodifiableCopy(Map<U, V> map) {
        // The copy is a HashMap, so source order is lost, and later changes to the source are not
        // seen.
        return Collections.unmodifiableMap(new HashMap<U, V>(map));
    }

    public static <K, V extends Comparable<V>> Map sortByValueDesc(final Map<K, V> map) {
        Comparator<K> comparator = new Comparator<K>() {
            @Override
            public int compare(K k1, K k2) {
                // Comparing by looked-up value means keys with equal values compare as equal. The
                // stable key sort below keeps all of them, in source iteration order.
                return (map.get(k2)).compareTo(map.get(k1));
            }
        };

        List<K> sortedKeys = new ArrayList<K>(map.keySet());
        Collections.sort(sortedKeys, comparator);
        Map<K, V> sortedMap = new LinkedHashMap<K, V>();
        for (K key : sortedKeys) {
            sortedMap.put(key, map.get(key));
        }
        return sortedMap;
    }

    /**
     * Resolves a key→index map against an array, and remembers a key whose index fell off the end.
     */
    public static class LookupTable<U> {
        private Map<U, Integer> map;
        private U unmatched;

        public LookupTable(Map<U, Integer> map) {
            this.map = map;
        }

        public <V> HashMap<U, V> lookup(V[] lookupTarget) {
            // Reset per call, so only the latest lookup's result is reported.
            unmatched = null;
            HashMap<U, V> filledTable = new HashMap<U, V>(map.size() * 2);
            for (U key : map.keySet()) {
                int index = map.get(key);
                if (index >= lookupTarget.length) {
                    // With several out-of-range keys, only the last one in iteration order is
                    // kept.
                    unmatched = key;
                    filledTable.put(key, null);
                } else {
                    V match = lookupTarget[index];
                    filledTable.put(key, match);
                }
            }
            return filledTable;
        }

        public boolean hasUnmatched() {
            // An out-of-range key that is itself null reads as no unmatched key.
            return unmatched != null;
        }

        public U getUnmatched() {
            return unmatched;
        }
    }
}

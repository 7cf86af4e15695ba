/*
 * Holds a sample's value pairs in a TreeMap keyed by series index, so keys stay sorted and unique
 * and keys() iterates in ascending order. A put under an existing key replaces the pair, and
 * append picks the next key after the highest.
 */
package app.nexus.process;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The value pairs a probe loader produces for one sample, keyed by series index (a channel,
 * replicate or column). A loader with one series puts it under key 0.
 */
public class ResultSeries {

    private final TreeMap<Integer, ValuePair> series = new TreeMap<Integer, ValuePair>();

    public ResultSeries(ValuePair pair) {
        series.put(0, pair);
    }

    public ResultSeries(Map<Integer, ValuePair> values) {
        series.putAll(values);
    }

    /**
     * Returns the pair under the key, or null when there is none.
     */
    public ValuePair get(int key) {
        return series.get(key);
    }

    public void put(int key, ValuePair pair) {
        series.put(key, pair);
    }

    /**
     * Adds the pair under the key after the highest one present.
     */
    public void append(ValuePair pair) {
        // An empty series starts at 0, and keys {0, 3} give 4, so gaps are never filled.
        series.put(series.isEmpty() ? 0 : series.lastKey() + 1, pair);
    }

    /**
     * Keys in ascending order.
     */
    public Set<Integer> keys() {
        return series.keySet();
    }

    public int size() {
        return series.size();
    }
}

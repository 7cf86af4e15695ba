package app.util;

import app.framework.MemoryMonitor;

import java.util.HashMap;

/**
 * Caches the results of {@link #compute}, keeping the entries that took longest to compute.
 *
 * @param <U> the type of keys in the cache
 * @param <V> the type of values in the cache
 */
public abstract class MemoCache<U, V> {
    /**
     * keys and costs are parallel arrays, sorted by descending cost. The cheapest entry always
     * sits at index size-1.
     */
    private final int capacity;
    // key -> value
    private HashMap<U, V> cache;
    // keys in order of descending cost
    private Object[] keys;
    // costs, in milliseconds
    private int[] costs;

    private boolean disabled;

    private MemoryMonitor.MemoryListener gcListener;

    public MemoCache(int capacity) {
        this.capacity = capacity;
        cache = new HashMap<U, V>(capacity * 2);
        keys = new Object[capacity];
        costs = new int[capacity];

        // Storing results can be turned off with a system property.
        disabled = System.getProperty("disable_evaluator_cache") != null;

        MemoryMonitor.getInstance().addListener(gcListener = new MemoryMonitor.MemoryListener() {

            @Override
            public void onUsageUpdate(long used, long max) {
                shrink();
            }
        });
    }

    private synchronized void insert(U key, V value, int millis) {
        if (cache.containsKey(key)) {
            return;
        }
        int n = cache.size();
        // costs [9, 5, 2] at capacity, new cost 4: 2 is evicted and the result is [9, 5, 4]. An
        // equal cost is rejected.
        if (n < capacity) {
            cache.put(key, value);
        } else {
            // At capacity: replace the cheapest entry only if the new one cost more.
            if (costs[n - 1] >= millis) {
                return;
            }
            cache.remove(keys[capacity - 1]);
            cache.put(key, value);
            // The shift below then starts from the vacated last slot.
            n--;
        }

        // Insertion step: costlier entries stay ahead, so the descending order is kept.
        int i = n;
        while (i > 0 && costs[i - 1] < millis) {
            costs[i] = costs[i - 1];
            keys[i] = keys[i - 1];
            i--;
        }
        costs[i] = millis;
        keys[i] = key;
    }

    /**
     * This must be synchronized to ensure proper threading behavior.
     */
    private synchronized V lookup(U key) {
        return cache.get(key);
    }

    public abstract V compute(U key);

    public V get(U key) {
        V cachedResult = lookup(key);

        // A null result can never be a hit, so keys that compute to null are recomputed every
        // time.
        if (cachedResult != null) {
            return cachedResult;
        } else {
            // Shrink the cache if memory is getting full.
            if (MemoryMonitor.getInstance().isThresholdExceeded()) {
                shrink();
            }
            long start = System.currentTimeMillis();
            V result = compute(key);
            long end = System.currentTimeMillis();

            // Wall-clock time is truncated to int milliseconds.
            int millis = (int) (end - start);

            // When disabled, compute still runs; only storing is skipped.
            if (!disabled) {
                insert(key, result, millis);
            }

            return result;
        }
    }

    public synchronized void shrink() {
        int capacity = cache.size();
        System.err.println("Shrinking cache from " + capacity);
        // The cheapest tenth goes: 100 entries drop positions 90..99. Fewer than 10 entries drops
        // nothing.
        int n = capacity * 9 / 10;
        for (int i = capacity - 1; i >= n; i--) {
            cache.remove(keys[i]);
        }
        System.gc();
    }
}

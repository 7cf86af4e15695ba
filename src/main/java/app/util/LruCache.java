package app.util;

import app.framework.MemoryMonitor;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Bounded least-recently-used map built on LinkedHashMap insertion order. put and get both move a
 * key to the end, so the first key is always the stalest. The memory monitor listener trims a
 * fifth of the entries on every usage update.
 */
public class LruCache<U,V>  implements Evictable {

    private final int capacity;
    
    private LinkedHashMap<U,V> map;
    
    private MemoryMonitor.MemoryListener listener;
    
    public LruCache( int capacity ) {
        this.capacity = capacity;
        map = new LinkedHashMap<U, V>();        
        MemoryMonitor.getInstance().addListener( listener =  new MemoryMonitor.MemoryListener() {
            @Override public void onUsageUpdate(long used, long available) {
                evictOldest();
            }
        });
    }
    
    public synchronized void put( U key, V value ) {
        // Removing first makes an update re-insert the key at the end, and keeps a replaced key
        // from counting toward the capacity check.
        map.remove(key);
        if ( map.size() == capacity ) {
            Object leastRecentlyUsed = map.keySet().iterator().next();
            map.remove( leastRecentlyUsed );
        }
        map.put( key,value );
    }
    
    public synchronized V get( U key ) {
        if ( map.containsKey( key ) ) {
            V value = map.get( key );
            map.remove( key );
            map.put(key, value);
            return value;
        } else {
            return null;
        }
    }
    
    /**
     * @see Evictable
     */
    @Override
    public synchronized void evictOldest() {
        double fractionToRemove = 0.2;
        // Rounds down, so 12 entries lose 2 and fewer than 5 lose none.
        int removeCount = (int)(fractionToRemove * map.size());
        Iterator<U> iter = map.keySet().iterator();
        while( removeCount-- > 0 ) {
            iter.next();
            iter.remove();
        }
    }
}

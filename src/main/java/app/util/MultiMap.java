/*
 * Maps each key to a list of its values in insertion order, keeps keys sorted through TreeMap, and
 * counts all values across keys.
 */
package app.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class MultiMap<K,V> {
    
    private TreeMap<K,List<V>>  map;
    
    private int count;
    
    public MultiMap() {
        map = new TreeMap<K,List<V>>();
        count = 0;
    }
    
    public void put( K key, V value ) {
        List<V> vals = map.get(key);
        if ( vals == null ) {
            vals = new LinkedList<V>();
        }
        vals.add(value);
        map.put(key, vals);
        ++count;
    }
    
    public int size() {
        return count;
    }
    
    public List<V> firstValues( int numberOfValues ) {
        List<V> values = new LinkedList<V>();
        Iterator<List<V>> iter = map.values().iterator();
        int n = 0;
        // Takes whole lists from the smallest keys, at most numberOfValues+1 of them, then cuts
        // the result to numberOfValues; if fewer values are stored than requested, subList throws.
        while( n++ <= numberOfValues && iter.hasNext() ) {
            for(V value : iter.next() ) {
                values.add(value);
            }
        }
        return values.subList( 0, numberOfValues );
    }
     
}

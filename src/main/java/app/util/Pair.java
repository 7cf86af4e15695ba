/*
 * Immutable, serializable pair of possibly-null values with value-based equality and hashing, plus
 * helpers to swap the values, render them as a two-entry map and split a map of pairs into two
 * maps. SamePair fixes both types to one, and main prints equality checks between SamePair
 * instances.
 */
package app.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Pair<U,V> implements Serializable {
    static final long serialVersionUID = 38201475632398L;
    
    public final U first;
    public final V second;
     private static final String FIRST_KEY = "first";
    
    private static final String SECOND_KEY = "second";
    
    public Pair( U first, V second ) {
        this.first = first;
        this.second = second;
    };
    
    public boolean equals( Object o2 ) {
        // Accepts any Pair subclass, so a SamePair and a Pair holding equal values compare equal
        // in both directions.
        if ( Pair.class.isAssignableFrom( o2.getClass() ) ) {
            Pair p2 = (Pair)o2;
            return objectsEqual( first, p2.first ) && objectsEqual( second, p2.second );
        } else {
            return false;
        }
    }
    
    
    public Pair<V,U> swap() {
        return of( second, first );
    }
    
    public Map<String,Object> toMap() {
        return CollectionUtil.toMap(
                CollectionUtil.pair(FIRST_KEY, first),
                CollectionUtil.pair(SECOND_KEY, second)
        );
    }
    
    @Override
    public int hashCode() {
        // Without the shift, Pair.of(a,b) and Pair.of(b,a) would always hash alike; >> is signed,
        // so a negative second hash sets the top eight bits.
        return safeHash( first ) ^ (safeHash(second)>>8);
    }
    
    private static boolean objectsEqual( Object o1, Object o2 ) {
         return o1 == null ? o2 == null : o1.equals( o2 );
    }
    
    private static int safeHash( Object o ) {
        return o == null ? 0 : o.hashCode();
    }
    
    public static <U,V> Pair<U,V> of(U first, V second)  {
        return new Pair<U,V>(first,second);
    }
    
    public static <U,V,W> Pair<Map<U,V>,Map<U,W>> splitMap( Map<U,Pair<V,W>> map ) {
        // Sized at twice the entry count so that, under the default load factor, every key fits
        // without a rehash.
        Map<U,V> firstMap = new HashMap<U, V>( map.size() * 2 );
        Map<U,W> secondMap = new HashMap<U, W>( map.size() * 2 );
        for( U u : map.keySet() ) {
            Pair<V,W> p = map.get(u);
            // A key mapped to null stays present in both halves with null values, so both maps
            // keep the source's full key set.
            if( p == null ) {
                firstMap.put( u, null );
                secondMap.put( u, null );
            } else {
                firstMap.put( u, p.first );
                secondMap.put( u, p.second );
            }
        }
        return Pair.of( firstMap, secondMap );
    }
    
    public String toString() {
        // Uses the runtime class name, so a SamePair prints as app.util.Pair$SamePair.
        return getClass().getName() + "( " +  first + " , " + second + " )";
    }
    
    public static void main( String args[] ) {
        SamePair<Double> pair1 = new SamePair(new Double(1), new Double(2));
        SamePair<Double> pair2 = new SamePair(new Double(1), new Double(2));
        SamePair<Double> pair3 = new SamePair(pair2);
        
        System.err.println( "equals1 " + pair1.equals( pair2 ) );
        System.err.println( "equals2 " + pair2.equals( pair1 ) );
        System.err.println( "equals3 " + pair3.equals( pair1 ) );
    }
    
    public static class SamePair<T> extends Pair<T,T> {
        public SamePair( T first, T second ) {
            super( first, second );
        }
        public SamePair( Pair<T,T> pair ) {
            super( pair.first, pair.second );
        }
        
        public static <T> SamePair<T> ofSame( T v0, T v1 ) {
            return new SamePair<T>(v0,v1);
        }
    }
}

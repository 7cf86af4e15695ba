package app.util;

import java.io.Serializable;

/**
 * Immutable, serializable triple of possibly-null values compared field by field; equals accepts
 * any Triple subclass through instanceof.
 */
public class Triple<U,V,W> implements Serializable {
    
    static final long serialVersionUID = 382277492872L;
    
    public final U first;
    public final V second;
    public final W third;
    
    public Triple( U first, V second, W third ) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
    
    public static<U,V,W> Triple<U,V,W> of(U u, V v, W w) {
        return new Triple<U,V,W>(u,v,w);
    }
    
    
    public boolean equals( Object obj ) {
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if ( obj instanceof Triple ) {
            Triple t = (Triple)obj;
            return objectsEqual( first, t.first ) && objectsEqual( second, t.second ) 
                   && objectsEqual( third, t.third );
        } else {
            return false;
        }
    }
    
    private static boolean objectsEqual( Object o1, Object o2 ) {
        return o1 == null ? o2 == null : o1.equals( o2 );
    }
    
    private static int safeHash( Object o ) {
        return o == null ? 0 : o.hashCode();
    }
    
    @Override
    public int hashCode() {
        // Each later field's hash is shifted right unsigned by 8 more bits, so swapping fields
        // usually changes the result; the zero fill leaves the top 8 bits to the first field
        // alone.
        return safeHash( first ) ^ (safeHash(second)>>>8) ^ (safeHash(third)>>>16);
    }
    
    @Override 
    public String toString() {
      return  "Triple(" + first + " , " + second + " , " + third + ")";
    }
    
}

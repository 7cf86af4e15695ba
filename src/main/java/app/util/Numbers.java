package app.util;

public class Numbers {

    public static boolean equalsNullSafe( Object o1,  Object o2 )  {
        // Null equals only null. Otherwise o1.equals decides.
        return o1 == null ? o2 == null : o2 == null ? false : o1.equals( o2 );
    }
    
    public static boolean isFinite( double d ) {
        // False for NaN and for either infinity.
        return !Double.isInfinite( d ) && !Double.isNaN( d );
    }
    
    public static boolean isFinite( float f ) {
        return !Float.isInfinite( f ) && !Float.isNaN( f );
    }
    
    
    /**
     * Confines a number to a range.
     * 
     *  @return {@code x} such that {@code min <= x && x <= max}. In the case that 
     *  {@code min > max} the result space is undefined.
     */
    public static double clamp( double min, double d, double max ) {
        // A NaN d fails both comparisons and is returned unchanged.
        if ( d < min ) {
            return min;
        } else if ( d > max ) {
            return max;
        } else {   
            return d;
        }
    }
}

/*
 * Orders strings so that runs of digits compare by numeric size rather than character by
 * character, so "file9" sorts before "file10". compare walks both strings in step. At each step
 * nextChunk cuts off the next maximal run of digits or non-digits from each string. Two digit runs
 * compare first by length and then digit by digit. Any other pair of runs compares as plain text.
 * Nulls sort first, and a pair that is not two Strings compares as equal.
 */
package app.util;

import java.util.Comparator;

public class AlphanumComparator implements Comparator
{

    /**
     * Accepts only the ASCII characters '0' through '9', which are codes 48 to 57. Other Unicode
     * digits count as non-digits.
     */
    private final boolean isDigit( char ch )
    {
        return ch >= 48 && ch <= 57;
    }


    /**
     * Returns the run of all-digit or all-non-digit characters starting at marker.
     **/
    private final String nextChunk( String string, int length, int marker )
    {
        // The first character fixes the kind of run. The loop then takes characters until the kind
        // changes or the string ends, so the chunk always holds at least one character. For
        // "ab12c" at marker 0 it returns "ab", and at marker 2 it returns "12".
        StringBuilder chunk = new StringBuilder();
        char c = string.charAt( marker );
        chunk.append( c );
        marker++;
        if( isDigit( c ) )
        {
            while( marker < length )
            {
                c = string.charAt( marker );
                if( !isDigit( c ) )
                {
                    break;
                }
                chunk.append( c );
                marker++;
            }
        } else
        {
            while( marker < length )
            {
                c = string.charAt( marker );
                if( isDigit( c ) )
                {
                    break;
                }
                chunk.append( c );
                marker++;
            }
        }
        return chunk.toString();
    }


    public int compare( Object o1, Object o2 )
    {
        // A null sorts before any non-null value, and two nulls are equal.
        if( o1 == null && o2 == null )
            return 0;
        else if( o1 == null )
            return -1;
        else if( o2 == null )
            return 1;

        // A pair where either value is not a String reports equality, so that pair keeps its order
        // under a stable sort.
        if( !(o1 instanceof String) || !(o2 instanceof String) )
        {
            return 0;
        }

        String s1 = (String) o1, s2 = (String) o2;
        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = s1.length();
        int s2Length = s2.length();

        // Each pass consumes one chunk from each string. The loop stops as soon as either string
        // runs out.
        while( thisMarker < s1Length && thatMarker < s2Length )
        {
            String thisChunk = nextChunk( s1, s1Length, thisMarker );
            thisMarker += thisChunk.length();

            String thatChunk = nextChunk( s2, s2Length, thatMarker );
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            if( isDigit( thisChunk.charAt( 0 ) ) && isDigit( thatChunk.charAt( 0 ) ) )
            {
                // Simple chunk comparison by length.
                int thisChunkLength = thisChunk.length();
                // A longer digit run means a larger number. Comparing "file9" with "file10", the
                // chunks "file" are equal, then "9" against "10" gives 1 - 2 = -1, so "file9"
                // comes first.
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if( result == 0 )
                {
                    // Equal-length digit runs compare by their first differing digit, and that
                    // difference is returned at once.
                    for( int i = 0; i < thisChunkLength; i++ )
                    {
                        result = thisChunk.charAt( i ) - thatChunk.charAt( i );
                        if( result != 0 )
                        {
                            return result;
                        }
                    }
                }
            } else
            {
                // Non-digit runs, and a digit run against a non-digit run, use case-sensitive
                // String order.
                result = thisChunk.compareTo( thatChunk );
            }

            if( result != 0 )
                return result;
        }

        // When every compared chunk matched, the shorter string sorts first. For example, "a1"
        // against "a1b" gives 2 - 3 = -1.
        return s1Length - s2Length;
    }
}

/*
 * Holds shared Comparator constants for sorting mixed values. Alphanumeric order is handed to
 * AlphanumComparator. NULLS_LAST_STRING and NUMBER_AWARE both put null and empty strings last and
 * numbers before other text, and NUMBER_AWARE hands non-Number values to NULLS_LAST_STRING. The
 * remaining constants are thin wrappers around natural String or Double order.
 */
package app.util;

import java.util.Comparator;

/**
 * Shared Comparator instances.
 */
public class Comparators
{

    /**
     * Raw type, so it accepts any objects. A pair that is not two Strings compares as equal, as
     * AlphanumComparator's compare shows.
     */
    public static final Comparator ALPHANUMERIC = new AlphanumComparator();

    /**
     * Blank values sort last, numbers before other text, text case-insensitively.
     */
    public static final Comparator NULLS_LAST_STRING = new Comparator()
    {
        @Override
        public int compare( Object o1, Object o2 )
        {
            // Only null and the zero-length String count as blank. A whitespace-only string is not
            // blank.
            boolean o1bln = isBlank( o1 ), o2bln = isBlank( o2 );
            if( o1bln && o2bln )
                return 0;
            if( o1bln && !o2bln )
                return 1;
            if( !o1bln && o2bln )
                return -1;
            // Each value's text is tried as a double. A value that fails to parse keeps its flag
            // false and stays NaN.
            boolean d1 = false, d2 = false;
            double dbl1 = Double.NaN, dbl2 = Double.NaN;
            try
            {
                dbl1 = Double.parseDouble( o1.toString() );
                d1 = true;
            } catch( NumberFormatException nfe )
            {
            }
            try
            {
                dbl2 = Double.parseDouble( o2.toString() );
                d2 = true;
            } catch( NumberFormatException nfe )
            {
            }

            // Two numeric texts compare by value, so "9" sorts before "10". When only one side
            // parses, for example "5" against "abc", the number comes first.
            if( d1 && d2 )
            {
                if( dbl1 < dbl2 )
                    return -1;
                if( dbl1 > dbl2 )
                    return 1;
                return 0;
            } else if( d1 )
            {
                return -1;
            } else if( d2 )
            {
                return 1;
            } else
            {
                // Neither side is numeric, so the texts compare ignoring case.
                return o1.toString().compareToIgnoreCase( o2.toString() );
            }
        }


        private boolean isBlank( Object obj )
        {
            return obj == null || (obj instanceof String && ((String) obj).length() == 0);
        }
    };

    public static final Comparator<Object> NUMBER_AWARE = new Comparator<Object>()
    {

        @Override
        public int compare( Object o1, Object o2 )
        {
            boolean o1bln = isNullOrEmpty( o1 ), o2bln = isNullOrEmpty( o2 );
            if( o1bln && o2bln )
                return 0;
            if( o1bln && !o2bln )
                return 1;
            if( !o1bln && o2bln )
                return -1;

            // Checks the runtime class rather than the text. An Integer and a Double compare
            // through doubleValue, and any Number sorts before a non-Number.
            boolean d1 = Number.class.isAssignableFrom( o1.getClass() ), d2 = Number.class.isAssignableFrom( o2.getClass() );
            if( d1 && d2 )
                return Double.compare( ((Number) o1).doubleValue(), ((Number) o2).doubleValue() );
            else if( d1 )
                return -1;
            else if( d2 )
                return 1;
            else
                return Comparators.NULLS_LAST_STRING.compare( o1.toString(), o2.toString() );
        }


        private boolean isNullOrEmpty( Object o1 )
        {
            return o1 == null || (o1 instanceof String && ((String) o1).length() == 0);
        }
    };

    public static final Comparator<Double> DOUBLE_ORDER = new Comparator<Double>()
    {
        @Override
        public int compare( Double myobj, Double anotherObj )
        {
            // Follows Double.compareTo, which places NaN above every other value and -0.0 below
            // 0.0. A null first argument throws NullPointerException.
            return myobj.compareTo( anotherObj );
        }
    };

    public static final Comparator<String> CASE_INSENSITIVE = new Comparator<String>()
    {
        @Override
        public int compare( String one, String two )
        {
            return one.compareToIgnoreCase( two );
        }
    };

    public static final Comparator STRING_ORDER = new Comparator()
    {
        @Override
        public int compare( Object o1, Object o2 )
        {
            // Compares the toString forms by plain String order. A null argument throws
            // NullPointerException.
            return o1.toString().compareTo( o2.toString() );
        }
    };

    /**
     * Returns Double.class when the text parses as a double, otherwise String.class.
     */
    private static Class guessType( String guessFrom )
    {
        try
        {
            double parse = Double.parseDouble( guessFrom );
            return Double.class;
        } catch( NumberFormatException e )
        {
            return String.class;
        }
    }
}

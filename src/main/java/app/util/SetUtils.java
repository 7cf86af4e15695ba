/*
 * Static helpers for testing and computing the overlap of two sets.
 */
package app.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtils
{

        /** @return true iff there is any shared element in both sets. */
        public static boolean intersects(Set set1, Set set2)
        {
                boolean swap = set1.size() > set2.size();

                Set smaller = swap ?  set1 : set2;
                Set larger = swap ?  set2 : set1;

                // Walks one set and probes the other with contains, returning on the first match;
                // if either set is empty the result is false.
                for (java.lang.Object o : larger) {
                        if(smaller.contains(o)) return true;
                }

                return false;
        }

        public static <T> Set<T> intersection(Set<T> set1, Set<T> set2)
        {
                // Copies set1 first so neither argument is modified.
                Set<T> out = new HashSet<T>(set1);
                out.retainAll(set2);
                return out;

        }
}

/*
 * Checks that SamePairs built with the constructor, with ofSame or by copying are equal to each
 * other and to a plain Pair with the same elements, in both directions and with the same hash
 * code, so the two kinds can be mixed as keys.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PairTest {

    @Test
    public void samePairsOfTheMainEqualEachOtherAndPlainPairs() {
        Pair.SamePair<Double> pair1 = new Pair.SamePair<>(1.0, 2.0);
        Pair.SamePair<Double> pair2 = Pair.SamePair.ofSame(1.0, 2.0);
        Pair.SamePair<Double> pair3 = new Pair.SamePair<>(pair2);
        assertTrue(pair1.equals(pair2) && pair2.equals(pair1) && pair3.equals(pair1));
        assertEquals(Pair.of(1.0, 2.0), pair1);
        assertEquals(pair1, Pair.of(1.0, 2.0));
        assertEquals(Pair.of(1.0, 2.0).hashCode(), pair1.hashCode());
    }
}

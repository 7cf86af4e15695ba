/*
 * Checks that MathUtil.holm and MathUtil.hochberg adjust p-values in place, keeping the input
 * order, against hand-traced values to within 1e-12.
 */
package app.math;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void holmKeepsTheAdjustedValuesOfTheSmallerPValuesFromFallingBelowTheLargerOnes() {
        // 3 * 0.01 = 0.03, 2 * 0.02 = 0.04, 1 * 0.03 = 0.03: the last two take the running maximum
        double[] p = { 0.02, 0.03, 0.01 };
        MathUtil.holm(p);
        assertArrayEquals(new double[] { 0.04, 0.04, 0.03 }, p, 1e-12);
    }

    @Test
    public void hochbergMultipliesEachPValueByTheCountOfPValuesNotSmallerThanIt() {
        // 1 * 0.5, then min(0.5, 2 * 0.02) = 0.04, then min(0.04, 3 * 0.01) = 0.03
        double[] p = { 0.02, 0.5, 0.01 };
        MathUtil.hochberg(p);
        assertArrayEquals(new double[] { 0.04, 0.5, 0.03 }, p, 1e-12);
    }
}

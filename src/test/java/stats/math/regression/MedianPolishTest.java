/*
 * Checks MedianPolish.medianPolish, which splits a table into an overall value and row and column
 * effects without altering it. Also checks medianAbsoluteDeviation, which skips NaN and is scaled
 * by 1.4826.
 */
package stats.math.regression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.util.Triple;

import org.junit.Test;

public class MedianPolishTest {

    @Test
    public void theTableOfTheMainSplitsIntoOverallRowAndColumnEffects() {
        // Each entry is 6.5 plus a row effect of -4.5, -1.5, 1.5 or 4.5 and a column effect of -1,
        // 0 or 1, e.g. 1 = 6.5 - 4.5 - 1 and 12 = 6.5 + 4.5 + 1.
        double[][] table = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {10, 11, 12}};
        Triple<Double, double[], double[]> fit = MedianPolish.medianPolish(table);
        assertEquals(6.5, fit.first, 1e-12);
        assertArrayEquals(new double[]{-4.5, -1.5, 1.5, 4.5}, fit.second, 1e-12);
        assertArrayEquals(new double[]{-1, 0, 1}, fit.third, 1e-12);
    }

    @Test
    public void anOutlierStaysInItsResidualAndTheTableIsLeftUnchanged() {
        // Changing 6 to 60 moves no row or column median, so the effects are expected exactly as
        // in the plain table.
        double[][] table = {{1, 2, 3}, {4, 5, 60}, {7, 8, 9}, {10, 11, 12}};
        Triple<Double, double[], double[]> fit = MedianPolish.medianPolish(table);
        assertEquals(6.5, fit.first, 1e-12);
        assertArrayEquals(new double[]{-4.5, -1.5, 1.5, 4.5}, fit.second, 1e-12);
        assertArrayEquals(new double[]{-1, 0, 1}, fit.third, 1e-12);
        assertEquals(60, table[1][2], 0);
    }

    @Test
    public void medianAbsoluteDeviationSkipsNaNAndScalesToANormalSigma() {
        // deviations from the median 3 are {2, 2, 0, 1, 6}: their median is 2
        double mad = MedianPolish.medianAbsoluteDeviation(new double[]{5, 1, Double.NaN, 3, 2, 9});
        assertEquals(2 * 1.4826, mad, 1e-3);
    }
}

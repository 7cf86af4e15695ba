/*
 * Checks CoxRegression.safeEfronTest on ten survival rows with tied times, comparing both values
 * of the returned pair with reference figures. Rows with a NaN time or an infinite value are
 * expected to be dropped, and a fit with no usable row gives NaN for both values.
 */
package stats.math.regression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util.Pair;

import org.junit.Test;

public class CoxRegressionTest {

    private static final double[] TIME = {5, 6, 6, 2, 4, 4, 8, 9, 3, 7};
    private static final double[] VALUE = {1.2, 0.3, 2.5, 3.1, 0.8, 1.9, 0.1, 0.5, 2.2, 1.4};

    @Test
    public void tiedDeathsUseTheEfronApproximation() {
        // Times 6 and 4 each occur twice with both rows dead, so the handling of tied deaths
        // changes the result; only row 8, at time 3, is censored.
        boolean[] dead = {true, true, true, true, true, true, true, true, false, true};
        Pair<Double, Double> fit = CoxRegression.safeEfronTest(TIME, dead, VALUE);
        // the Breslow approximation would give 0.7558
        assertEquals(0.79926, fit.first, 1e-3);
        assertEquals(0.0725882, fit.second, 1e-5);
    }

    @Test
    public void rowsWithAMissingTimeOrValueAreLeftOut() {
        // The first ten flags censor rows 1, 5 and 8. The two appended rows have a NaN time and an
        // infinite value, and the fit must match the first ten rows alone.
        boolean[] dead = {true, false, true, true, true, false, true, true, false, true, true, true};
        double[] time = append(TIME, Double.NaN, 1);
        double[] value = append(VALUE, 7, Double.POSITIVE_INFINITY);
        Pair<Double, Double> fit = CoxRegression.safeEfronTest(time, dead, value);
        // reference values from a separate partial-likelihood fit of the first ten rows
        assertEquals(1.07005, fit.first, 1e-3);
        assertEquals(0.0491353, fit.second, 1e-5);

        Pair<Double, Double> none = CoxRegression.safeEfronTest(new double[]{Double.NaN},
                new boolean[]{true}, new double[]{1});
        assertTrue(Double.isNaN(none.first) && Double.isNaN(none.second));
    }

    private static double[] append(double[] a, double x, double y) {
        double[] b = java.util.Arrays.copyOf(a, a.length + 2);
        b[a.length] = x;
        b[a.length + 1] = y;
        return b;
    }
}

/*
 * Checks Smoothing on a noisy two-level step. smooth fits flat segments that each take their own
 * median, both with and without its refitting passes. windowedMean averages the y values whose x
 * lies within a half-width of each point. step uses a fixed seed, so the noise, and with it the
 * medians, is the same on every run.
 */
package app.segmentation;

import static org.junit.Assert.assertEquals;

import app.util.ArrayStats;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class SmoothingTest {

    /**
     * Builds 2n samples, the first n near low and the rest near high, each with Gaussian noise of
     * standard deviation 0.1. Seed 3 keeps the noise fixed, which lets the tests compare medians
     * to 1e-12.
     */
    private static double[] step(int n, double low, double high) {
        double[] d = new double[2 * n];
        Random random = new Random(3);
        for (int i = 0; i < d.length; i++) {
            d[i] = (i < n ? low : high) + 0.1 * random.nextGaussian();
        }
        return d;
    }

    @Test
    public void aStepBecomesTwoSegmentsHoldingTheirMedians() {
        double[] signal = step(20, 0, 5);
        double[] fitted = Smoothing.smooth(signal, 0.01, 3, true);
        double low = ArrayStats.median(Arrays.copyOfRange(signal, 0, 20));
        double high = ArrayStats.median(Arrays.copyOfRange(signal, 20, 40));
        // All 40 fitted points must equal their half's median, so the one jump has to fall exactly
        // between index 19 and 20.
        for (int i = 0; i < 20; i++) {
            assertEquals(low, fitted[i], 1e-12);
            assertEquals(high, fitted[20 + i], 1e-12);
        }
    }

    @Test
    public void theJumpIsFoundWithoutTheRefittingPasses() {
        double[] signal = step(20, 0, 5);
        double[] fitted = Smoothing.smooth(signal, 0.01, 3, false);
        double high = ArrayStats.median(Arrays.copyOfRange(signal, 20, 40));
        // Checking fitted[20] pins the jump to index 20. Checking fitted[39] shows the whole high
        // half holds one level.
        assertEquals(high, fitted[20], 1e-12);
        assertEquals(high, fitted[39], 1e-12);
        // the first pass may split the flat part, but never across the jump
        for (int i = 0; i < 20; i++) {
            assertEquals(0, fitted[i], 0.2);
        }
    }

    @Test
    public void windowedMeanAveragesNeighboursWithinTheWindow() {
        double[] x = {0, 1, 2, 3};
        double[] y = {1, 2, 3, Double.NaN};
        // For x=0 the points within 1.5 are x=0 and 1, so the mean is (1+2)/2 = 1.5. For x=1 they
        // are x=0, 1 and 2, so the mean is (1+2+3)/3 = 2. The NaN at x=3 lies 2 away from both, so
        // these two results don't depend on it.
        double[] mean = Smoothing.windowedMean(x, y, 1.5);
        assertEquals(1.5, mean[0], 1e-12);
        assertEquals(2.0, mean[1], 1e-12);
    }
}

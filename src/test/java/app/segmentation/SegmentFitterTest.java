/*
 * Tests SegmentFitter.fitSegments, which replaces a signal with values that are constant over
 * parts. Judging by the tests, its arguments are the signal, a significance level, a minimum part
 * length and whether to run refitting passes. Signals are seeded Gaussian noise with a standard
 * deviation of 0.1 plus added steps, so every run sees the same data. The checks compare fitted
 * values with the exact median of each expected part, or count the runs of equal values.
 */
package app.segmentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.util.ArrayStats;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class SegmentFitterTest {

    /**
     * A fixed seed makes each signal the same on every run.
     */
    private static double[] noise(int n, long seed) {
        Random random = new Random(seed);
        double[] d = new double[n];
        for (int i = 0; i < n; i++) {
            d[i] = 0.1 * random.nextGaussian();
        }
        return d;
    }

    /** The fitted values must be the median of each given part, and change only between parts. */
    private static void assertSegments(double[] signal, double[] fitted, int... bounds) {
        // bounds lists each part's start and then the series end; for example, 0, 10, 20, 30 gives
        // the parts from 0 to 9, 10 to 19 and 20 to 29.
        for (int k = 0; k + 1 < bounds.length; k++) {
            double median = ArrayStats.median(Arrays.copyOfRange(signal, bounds[k], bounds[k + 1]));
            for (int i = bounds[k]; i < bounds[k + 1]; i++) {
                // With tolerance 0 the fitter must return the median itself, not a value close to
                // it.
                assertEquals("at " + i, median, fitted[i], 0);
            }
        }
    }

    /**
     * Counts the runs of equal values: 1 for a flat series, and also 1 for an empty one, where the
     * loop never runs.
     */
    private static int runs(double[] fitted) {
        int runs = 1;
        for (int i = 1; i < fitted.length; i++) {
            if (fitted[i] != fitted[i - 1]) {
                runs++;
            }
        }
        return runs;
    }

    @Test
    public void aRaisedBlockInTheMiddleIsCutOutOnBothSides() {
        double[] signal = noise(30, 5);
        // Adding 4, about forty noise deviations, makes indices 10 to 19 a clear block.
        for (int i = 10; i < 20; i++) {
            signal[i] += 4;
        }
        assertSegments(signal, SegmentFitter.fitSegments(signal, 0.01, 3, false), 0, 10, 20, 30);
    }

    @Test
    public void aTwoPointSpikeStandsAloneOnlyWhenSignificantAndLongEnough() {
        double[] signal = noise(30, 10);
        signal[14] += 8;
        signal[15] += 8;
        // A two-point spike at 14 and 15 becomes its own part with a minimum length of 2 at 0.05.
        // A minimum of 3, or the stricter 0.01 level, merges it back into one flat part.
        assertSegments(signal, SegmentFitter.fitSegments(signal, 0.05, 2, true), 0, 14, 16, 30);
        assertSegments(signal, SegmentFitter.fitSegments(signal, 0.05, 3, true), 0, 30);
        assertSegments(signal, SegmentFitter.fitSegments(signal, 0.01, 2, true), 0, 30);
    }

    @Test
    public void theRefittingPassesJoinThePiecesOfAFlatPart() {
        double[] signal = noise(30, 10);
        signal[14] += 8;
        signal[15] += 8;
        double[] firstPass = SegmentFitter.fitSegments(signal, 0.05, 2, false);
        // Without refitting, the spike stays near 8 and the series has 4 runs, so the flat noise
        // is split in one extra place; refitting joins that split, leaving 3 runs.
        assertEquals(8, firstPass[14] , 0.5);
        assertEquals(4, runs(firstPass));
        assertEquals(3, runs(SegmentFitter.fitSegments(signal, 0.05, 2, true)));
    }

    @Test
    public void shortConstantAndTiedSeries() {
        // An empty series gives an empty result, and a single value is returned as it is. A
        // constant series and a clean step at index 10 both come back unchanged.
        assertEquals(0, SegmentFitter.fitSegments(new double[0], 0.01, 3, true).length);
        assertArrayEquals(new double[]{2.5}, SegmentFitter.fitSegments(new double[]{2.5}, 0.01, 3, true), 0);
        double[] flat = new double[12];
        Arrays.fill(flat, 1.5);
        assertArrayEquals(flat, SegmentFitter.fitSegments(flat, 0.01, 3, true), 0);
        double[] step = new double[20];
        Arrays.fill(step, 10, 20, 5);
        assertArrayEquals(step, SegmentFitter.fitSegments(step, 0.01, 3, true), 0);
    }
}

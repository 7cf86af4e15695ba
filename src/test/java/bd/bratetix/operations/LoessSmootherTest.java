/*
 * Checks that LoessSmoother.smoothSorted fits the difference of two channels against their sum and
 * evaluates that fit at other points, keeping the order in which those points are given. The
 * channels follow the straight line difference = 2 * sum + 1, so evaluating at sums 6.5, 0.5 and
 * 3.5 gives 14, 2 and 8.
 */
package bd.bratetix.operations;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class LoessSmootherTest {

    /** Channel values whose difference is 2 * sum + 1. */
    private static double[][] channels(double... sums) {
        double[] x = new double[sums.length];
        double[] y = new double[sums.length];
        for (int i = 0; i < sums.length; i++) {
            double difference = 2 * sums[i] + 1;
            // Since x + y is the sum and x - y the difference, x = (s + d) / 2 and y = (s - d) / 2
            // reproduce both.
            x[i] = (sums[i] + difference) / 2;
            y[i] = (sums[i] - difference) / 2;
        }
        return new double[][] { x, y };
    }

    @Test
    public void aLinearTrendIsRecoveredInTheOrderOfTheEvaluatedPoints() {
        double[][] fitted = channels(3, 1, 4, 0, 2, 5, 7, 6);
        // unsorted evaluation points get their own fitted difference back
        double[][] evaluated = channels(6.5, 0.5, 3.5);
        double[] result = LoessSmoother.smoothSorted(fitted[0], fitted[1], evaluated[0], evaluated[1], 0.5);
        assertArrayEquals(new double[] { 14, 2, 8 }, result, 1e-9);
    }
}

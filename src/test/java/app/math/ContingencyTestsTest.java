/*
 * Checks ContingencyTests against known results. The distribution of a sum of independent
 * Bernoulli trials, plain and in logs, is compared with commons-math's binomial and with a
 * hand-worked two-trial case. Hypergeometric pmf, tail and two-sided p-values are checked on a
 * small table with weights out of 70. Pearson and Yates chi-square are checked for an ordinary 2x2
 * table and for tables with an empty margin.
 */
package app.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.junit.Test;

public class ContingencyTestsTest {

    @Test
    public void equalProbabilitiesOfTheMainGiveTheBinomialDistribution() {
        // With 1000 equal probabilities the sum follows Binomial(1000, 1/3), so the result has one
        // entry per count 0..1000.
        double[] ps = new double[1000];
        Arrays.fill(ps, 1 / 3D);
        double[] dist = ContingencyTests.bernoulliSumDistribution(ps);
        double[] logDist = ContingencyTests.logBernoulliSumDistribution(ps);
        BinomialDistribution binomial = new BinomialDistribution(1000, 1 / 3D);
        assertEquals(1001, dist.length);
        for (int k : new int[]{0, 300, 333, 400}) {
            assertEquals(binomial.probability(k), dist[k], 1e-12);
            assertEquals(binomial.logProbability(k), logDist[k], 1e-8);
        }
        // (1/3)^1000 is about 1e-477, far below the smallest double, so only the log form can hold
        // this value: 1000 ln(1/3), about -1098.6.
        assertEquals(1000 * Math.log(1 / 3D), logDist[1000], 1e-8);
    }

    @Test
    public void unequalProbabilitiesAreConvolvedOneByOne() {
        // p = 0.5 and 0.2: none 0.5 * 0.8, one 0.5 * 0.8 + 0.5 * 0.2, both 0.5 * 0.2
        assertArrayEquals(new double[]{0.4, 0.5, 0.1},
                ContingencyTests.bernoulliSumDistribution(new double[]{0.5, 0.2}), 1e-15);
        double[] log = ContingencyTests.logBernoulliSumDistribution(new double[]{0.5, 0.2});
        // Exactly one success has probability 0.5 * 0.8 + 0.5 * 0.2 = 0.5, so its log is ln 0.5.
        assertEquals(Math.log(0.5), log[1], 1e-12);
    }

    @Test
    public void twoSidedExactPValuesSumEveryCountNoMoreLikely() {
        // 8 items, 4 drawn, 4 good: the counts 0..4 have weights 1, 16, 36, 16, 1 out of 70
        double[] p = ContingencyTests.hypergeometricCumulative(8, 4, 4);
        // Count 0 has weight 1, so only the two counts of weight 1 are summed (2/70); count 1 adds
        // 16 + 16 + 1 + 1 = 34; count 2 is the most likely, so every count is included and the
        // total is 1.
        assertArrayEquals(new double[]{2 / 70D, 34 / 70D, 1, 34 / 70D, 2 / 70D}, p, 1e-12);
        // Five good items cannot be drawn in four draws, so the pmf is exactly 0.
        assertEquals(0, ContingencyTests.hypergeometricPmf(8, 4, 4, 5), 0);
        // The upper tail from 3 sums counts 3 and 4: (16 + 1) / 70.
        assertEquals(17 / 70D, ContingencyTests.hypergeometricTail(8, 4, 4, 3), 1e-12);
    }

    @Test
    public void chiSquareOfATableWithAnEmptyMarginIsZero() {
        // a=10, b=20, c=30, d=40: expected 12, 18, 28, 42
        double expected = 4 / 12D + 4 / 18D + 4 / 28D + 4 / 42D;
        // Every cell differs from its expected count by 2, so each term is 4 over that expected
        // count.
        assertEquals(expected, ContingencyTests.pearsonChiSquare(10, 20, 30, 40), 1e-12);
        // A zero row total and, below, a zero column total both give 0 instead of dividing by a
        // zero expected count.
        assertEquals(0, ContingencyTests.pearsonChiSquare(0, 0, 3, 4), 0);
        assertEquals(0, ContingencyTests.yatesChiSquare(3, 0, 4, 0), 0);
    }
}

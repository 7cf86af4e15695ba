/*
 * Builds two RankSumTest groups from scores with censoring flags and checks them. The checks cover
 * the step estimate kept per bucket of tied scores, the medians read from it, and the chi-square
 * and p-value comparing the groups, which must not depend on which group is asked. A last test
 * checks that scores and flags must have equal length.
 */
package app.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankSumTestTest {

    // false marks an event, true a censored score
    private static final RankSumTest V = new RankSumTest(new double[]{1, 2, 3, 3, 5, 8, 9},
            new boolean[]{false, false, true, false, false, true, false});
    private static final RankSumTest W = new RankSumTest(new double[]{2, 4, 6, 6, 7, 10, 12, 12},
            new boolean[]{false, true, false, false, false, true, false, false});

    @Test
    public void cumulativeEstimateDropsOnlyAtEventsAndTiesShareABucket() {
        // Seven at risk: events at 1 and 2 give 6/7 and 5/7; at 3, one event among 5 at risk gives
        // 4/7; at 5, one among 3 gives 8/21; the censored 8 leaves it; the last event at 9 brings
        // it to 0.
        double[] expected = {6 / 7D, 5 / 7D, 4 / 7D, 8 / 21D, 8 / 21D, 0};
        assertEquals(expected.length, V.buckets.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], V.bucket(i).cumulative, 1e-12);
        }
        // The two scores of 3, one censored and one not, fall in the same bucket.
        assertEquals(2, V.bucket(2).trueCount + V.bucket(2).falseCount);
        // V's estimate first falls below one half at score 5 (from 4/7 to 8/21).
        assertEquals(5, V.median(), 0);
        assertEquals(7, W.median(), 0);
    }

    @Test
    public void chiSquareIsTheLogRankStatisticOfTheTwoGroups() {
        // the same statistic computed independently from the at-risk counts at each event time
        assertEquals(1.7898474950, V.chiSquare(W), 1e-9);
        assertEquals(V.chiSquare(W), W.chiSquare(V), 1e-12);
        // 0.1809 is the upper tail of a chi-square with one degree of freedom at 1.7898.
        assertEquals(0.1809447452, V.pValue(W), 1e-9);
    }

    @Test(expected = IllegalArgumentException.class)
    public void scoresAndLabelsMustPair() {
        // Two scores with only one flag is refused at construction.
        new RankSumTest(new double[]{1, 2}, new boolean[]{true});
    }
}

/*
 * Checks the survival maths behind KaplanMeierPlot on a two-arm table: per-arm curve buckets, the
 * median, the log-rank chi-square and P value, and the reading of status words. survival rebuilds
 * a group's time and status arrays the way the plot does and hands them to RankSumTest.
 */
package app.bratetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.bratetix.data.Dataset;
import app.bratetix.data.SampleTable;
import app.math.RankSumTest;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KaplanMeierPlotTest {

    private static SampleTable trial() {
        // Status is the censor column. Dead, DECEASED, dead and Relapse count as events, while
        // alive and Censored count as censored.
        return new SampleTable("Arm", "Status")
                .add("d1", "Arm", "Drug", "Months", "5", "Status", "Dead")
                .add("d2", "Arm", "Drug", "Months", "8", "Status", "alive")
                .add("d3", "Arm", "Drug", "Months", "12", "Status", "DECEASED")
                .add("p1", "Arm", "Placebo", "Months", "2", "Status", "Relapse")
                .add("p2", "Arm", "Placebo", "Months", "3", "Status", "dead")
                .add("p3", "Arm", "Placebo", "Months", "4", "Status", "Censored")
                // no time: left out of the curve
                .add("p4", "Arm", "Placebo", "Months", "", "Status", "dead");
    }

    /** A group's survival as the plot builds its curve. */
    private static RankSumTest survival(Dataset data, String group, String timeFactor) {
        List<Boolean> statuses = new ArrayList<Boolean>();
        List<Double> times = new ArrayList<Double>();
        for (String sample : data.getSamplesByGroup(false).get(group)) {
            Boolean status = data.statusOf(sample);
            Double time = TextUtil.toDouble(data.lookup(sample, timeFactor));
            // Samples whose status word is unrecognised or whose time is not a number are dropped
            // together, so statuses and times stay aligned index by index.
            if (status != null && !time.isNaN()) {
                statuses.add(status);
                times.add(time);
            }
        }
        boolean[] alive = new boolean[statuses.size()];
        double[] values = new double[times.size()];
        for (int i = 0; i < alive.length; i++) {
            alive[i] = statuses.get(i);
            values[i] = times.get(i);
        }
        return new RankSumTest(values, alive);
    }

    @Test
    public void survivalCurvesAndTheLogRankTestOfTwoArms() {
        SampleTable data = trial();
        assertTrue(KaplanMeierPlot.validateFactors(data, "KM-Plot"));

        RankSumTest drug = survival(data, "Drug", "Months");
        // There is one bucket per remaining sample time: 5, 8 and 12.
        assertEquals(3, drug.buckets.size());
        // At time 5 one of the three at risk dies, so the estimate is 1 - 1/3 = 2/3.
        assertEquals(2.0 / 3, drug.bucket(0).cumulative, 1e-9);
        // a censored sample leaves the estimate as it was
        assertEquals(2.0 / 3, drug.bucket(1).cumulative, 1e-9);
        // At time 12 the last one at risk dies, taking the estimate to 0, so the median is 12.
        assertEquals(0, drug.lastBucket().cumulative, 1e-9);
        assertEquals(12, drug.median(), 0);

        RankSumTest placebo = survival(data, "Placebo", "Months");
        assertEquals(3, placebo.buckets.size());
        // Deaths at time 2 (1 of 3) and time 3 (1 of 2) give 2/3 x 1/2 = 1/3. The censoring at 4
        // keeps that value, and p4 has no time.
        assertEquals(1.0 / 3, placebo.lastBucket().cumulative, 1e-9);
        // observed 2 deaths against 3.1 expected, variance 0.49
        assertEquals(1.21 / 0.49, drug.chiSquare(placebo), 1e-9);
        // A group tested against itself differs by nothing, giving P 1.
        assertEquals(1.0, drug.pValue(drug), 1e-9);
    }

    @Test
    public void statusWordsAreReadWhateverTheirCase() {
        assertEquals(Boolean.TRUE, Dataset.parseStatus("LIVING"));
        assertEquals(Boolean.FALSE, Dataset.parseStatus("relapse"));
        assertNull(Dataset.parseStatus("unknown"));
        assertNull(Dataset.parseStatus(null));

        SampleTable data = trial().add("x", "Arm", "Drug", "Months", "1", "Status", "lost");
        // Only x, whose word "lost" is not recognised, is unclassified.
        assertEquals(1, data.getUnclassifiedNames().size());
        assertFalse(data.getUnclassifiedNames().contains("d1"));
    }
}

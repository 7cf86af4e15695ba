/*
 * Checks GisticScorer at two levels. The first test writes six whole samples, each with low-noise
 * probes on three chromosomes and segments holding the shared events, and expects one gain peak
 * and one loss peak with given scores, bounds and q-values. The remaining tests call the static
 * helpers directly: buildQValueMap with a small tail histogram, and subtractPeak with hand-made
 * arrays.
 */
package bd.nexus.significance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.nexus.ProjectFixture;
import app.ui.NullTaskMonitor;
import app.util.DoubleList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.Sample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GISTIC-style scores of six processed samples: five share a gain on chr1 at 500-750 kb (their
 * left edges spread by 5 kb each), four a loss on chr2 at 250-600 kb.
 */
public class GisticScorerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture();

    @Test
    public void sharedGainAndLossArePeaksOfTheirChromosomes() throws IOException {
        List<Sample> samples = new ArrayList<Sample>();
        // The fixed seed keeps the probe noise, and so the q-values, the same on every run.
        Random random = new Random(5);
        for (int k = 0; k < 6; k++) {
            Sample sample = new Sample(folder.getRoot(), new FileSpec("s" + k, "Test",
                    new HashMap<String, String>(), new HashMap<String, String>()), fixture.build);
            RegionCollection probes = SegmentStats.newList();
            for (int chr = 0; chr < 3; chr++)
                for (int i = 0; i < 200; i++)
                    probes.add(RegionFactory.createDoubleRegion(chr, i * 5000, i * 5000 + 60, random.nextGaussian() * 0.1));
            sample.writeDoubles(new RegionMap<Double>(probes.build()), "probes");
            RegionCollection segments = SegmentStats.newList();
            // Sample k's gain starts at 500000 - 5000k, so samples 0 to 4 start it at 500, 495,
            // 490, 485 and 480 kb, and sample 5 has no gain.
            segments.add(RegionFactory.createDoubleRegion(0, 0, 500000 - k * 5000, 0.0));
            segments.add(RegionFactory.createDoubleRegion(0, 500000 - k * 5000, 750000, k < 5 ? 0.8 : 0.0));
            segments.add(RegionFactory.createDoubleRegion(0, 750000, 1000000, 0.0));
            segments.add(RegionFactory.createDoubleRegion(1, 0, 250000, 0.0));
            // Samples 0 to 3 carry the -0.9 loss, and samples 4 and 5 hold 0 there.
            segments.add(RegionFactory.createDoubleRegion(1, 250000, 600000, k < 4 ? -0.9 : 0.0));
            segments.add(RegionFactory.createDoubleRegion(1, 600000, 1000000, 0.0));
            segments.add(RegionFactory.createDoubleRegion(2, 0, 1000000, 0.0));
            sample.writeDoubles(new RegionMap<Double>(segments.build()), "segments");
            samples.add(sample);
        }

        GisticScorer scorer = new GisticScorer(samples, -0.1, 0.1, new NullTaskMonitor());

        assertEquals(1, scorer.amplifications.peaks.size());
        GisticScorer.Peak gain = scorer.amplifications.peaks.get(0);
        // gain.sampleIndex is 0 and loss.sampleIndex is 1, the same numbers as the chromosome
        // indexes of the gain and loss segments.
        assertEquals(0, gain.sampleIndex);
        // Five samples at 0.8 sum to 4.0.
        assertEquals(4.0, gain.score, 1e-6);
        assertEquals(500000, gain.regionStart);
        assertEquals(750000, gain.regionEnd);
        // the second-largest left edge of the five gains
        assertEquals(495000, gain.peakStart);
        assertTrue(gain.qValue < 0.001);

        assertEquals(1, scorer.deletions.peaks.size());
        GisticScorer.Peak loss = scorer.deletions.peaks.get(0);
        assertEquals(1, loss.sampleIndex);
        // Four samples at 0.9 sum to 3.6.
        assertEquals(3.6, loss.score, 1e-6);
        assertEquals(250000, loss.regionStart);
        assertEquals(600000, loss.regionEnd);
        assertTrue(loss.qValue < 0.25);
    }

    @Test
    public void qValuesFallWithTheScoreWhateverOrderTheScoresComeIn() {
        // null probability of a sum at or above 0, 1, 2, 3: 1, 0.5, 0.1, 0.01
        Histogram tail = new Histogram(new double[] {1, 0.5, 0.1, 0.01}, 1);
        DoubleList scores = new DoubleList();
        // The same five scores in mixed order, so a result that depended on their order would
        // break the expected values.
        for (double score : new double[] {3, 0, 2, 1, 0})
            scores.appendValue(score);

        GisticScorer.QValueMap map = GisticScorer.buildQValueMap(tail, scores);

        // Each expected value is the tail probability of the score's bin times five scores over
        // the number of scores at or above that bin: at 0.5 this gives 1 × 5 / 5.
        assertEquals(1, map.qValueAt(0.5), 0);
        // At 1.5, bin 1 gives 0.5, and three scores (3, 2, 1) are at least 1.
        assertEquals(0.5 * 5 / 3, map.qValueAt(1.5), 1e-9);
        assertEquals(0.1 * 5 / 2, map.qValueAt(2), 1e-9);
        // Scores past the last bin use its 0.01, and only the score 3 reaches it, so 0.01 × 5 / 1.
        assertEquals(0.01 * 5, map.qValueAt(7), 1e-9);
    }

    @Test
    public void aPeakTakesTheRunsThatCrossItsEdgesAndLeavesTheEventsBesideIt() {
        // the peak is [2, 4): the first sample's event runs through it, the second's lie beside it
        double[][] values = {{1, 1, 1, 1, 1, 0}, {1, 1, 0, 0, 1, 1}};
        double[] sum = {2, 2, 1, 1, 2, 1};

        // Sample 0 has a run from index 0 to 4 that crosses the peak [2, 4), so the whole run is
        // zeroed, even its part outside the peak. Sample 1 is 0 at 2 and 3, so its runs at 0-1 and
        // 4-5 do not cross the peak and stay.
        GisticScorer.subtractPeak(sum, values, 2, 4);

        assertArrayEquals(new double[] {0, 0, 0, 0, 0, 0}, values[0], 0);
        assertArrayEquals(new double[] {1, 1, 0, 0, 1, 1}, values[1], 0);
        // The sum loses only sample 0's removed values: {2, 2, 1, 1, 2, 1} minus {1, 1, 1, 1, 1,
        // 0} is {1, 1, 0, 0, 1, 1}.
        assertArrayEquals(new double[] {1, 1, 0, 0, 1, 1}, sum, 0);
    }
}

/*
 * Checks the permutation statistics used by continuous comparisons. Covered are the split variance
 * and rank test statistics of a boolean selection, the cumulative permutation distribution and its
 * cache per group size, and RankSumResult, both alone and as the segment type of a
 * ContinuousComparison. The project fixture rule gives each test a project. The last test adds
 * samples to it that carry survival times and calls, and then reads back the q-value of a segment.
 */
package bd.nexus.ui.comparison.continuous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.math.RankSumTest;
import app.nexus.ProjectFixture;
import app.ui.BoundedDoubleModel;
import app.ui.NullTaskMonitor;
import bd.nexus.ui.vis.Track;
import nexus.data.Sample;
import nexus.data.SampleResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;

public class ContinuousStatisticsTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	@Test
	public void splitVarianceSumsSquaredDeviationsWithinEachGroup() {
		double[] values = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		// Four values are selected, matching the group size 4 passed to SplitVariance.
		boolean[] selection = {true, true, true, true, false, false, false, false, false};
		// means 2.5 and 7: 5 + 10
		assertEquals(15.0, new SplitVariance(values, 4, 10).computeStatistic(selection), 1e-9);
	}

	@Test
	public void permutationDistributionIsCumulative() {
		double[] values = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		// The same SplitVariance serves as the PermutationDistribution; its cumulative probability
		// is 0 below every statistic and 1 above all of them.
		PermutationDistribution d = new SplitVariance(values, 4, 200);
		assertEquals(0.0, d.cumulativeProbability(-1), 0);
		assertEquals(1.0, d.cumulativeProbability(1000), 0);
		double previous = 0;
		// 60 is the total sum of squares of 1 to 9 around their mean 5, so no within-group sum can
		// exceed it, and steps of 5 up to that bound must never go down.
		for (double x = 0; x <= 60; x += 5) {
			double p = d.cumulativeProbability(x);
			assertTrue(p >= previous);
			previous = p;
		}
		// the most extreme split (1..4 against 5..9) is the smallest statistic there is
		assertTrue(d.cumulativeProbability(14.999) == 0.0);
	}

	@Test
	public void cacheKeepsOneDistributionPerGroupSize() {
		// Repeated requests for one group size return the very same object, while another size
		// gives a different one; a bound of Double.MAX_VALUE lies above every statistic.
		DistributionCache cache = new MeanDifferenceCache(new double[] {1, 2, 3, 4, 5}, 50);
		assertSame(cache.getDistribution(2), cache.getDistribution(2));
		assertTrue(cache.getDistribution(2) != cache.getDistribution(3));
		assertEquals(1.0, cache.cumulativeProbability(2, Double.MAX_VALUE), 0);
	}

	@Test
	public void rankTestStatisticIsTheNegatedChiSquareOfTheSplit() {
		double[] values = {5, 1, 7, 3, 9, 2};
		boolean[] events = {true, false, true, true, false, true};
		boolean[] selection = {true, false, true, false, true, false};
		// Selected indices 0, 2 and 4 hold 5, 7, 9 with events true, true, false; the rest hold 1,
		// 3, 2 with false, true, true. The chi-square of one group against the other is negated,
		// so a stronger split gives a smaller statistic.
		double expected = -new RankSumTest(new double[] {5, 7, 9}, new boolean[] {true, true, false})
				.chiSquare(new RankSumTest(new double[] {1, 3, 2}, new boolean[] {false, true, true}));
		assertEquals(expected, new RankTestDistribution(values, events, 3, 10).computeStatistic(selection), 1e-12);
	}

	@Test
	public void rankSumResultComparesTheMaskedGroupWithTheRest() {
		double[] values = {1, 2, 3, 10, 11, 12};
		// false marks an observed event (dead), true a censored sample
		boolean[] events = {false, false, false, false, false, false};
		boolean[] mask = {true, true, true, false, false, false};
		RankSumResult r = new RankSumResult(mask, values, events, new BooleanSplitModel(values, events, 100));
		assertEquals(3, r.inCount());
		assertEquals(3, r.outCount());
		// medians of the two groups
		assertEquals(2.0, r.meanIn(), 0);
		assertEquals(11.0, r.meanOut(), 0);
		// min and max take the lower and the higher of the two group values; here the masked group
		// is the lower one.
		assertEquals(r.meanIn(), r.min(), 0);
		assertEquals(r.meanOut(), r.max(), 0);
		assertTrue(r.pValue() >= 0 && r.pValue() <= 1);
		assertTrue(r.distPValue() >= 0 && r.distPValue() <= 1);
	}

	@Test
	public void rankSumResultWithAnEmptyGroupIsNotSignificant() {
		double[] values = {1, 2, 3};
		boolean[] events = {true, false, true};
		// Masking all three samples leaves the other group empty. Both p-values then come out as
		// 1, the outside value is NaN, and min and max fall back to the inside value.
		RankSumResult r = new RankSumResult(new boolean[] {true, true, true}, values, events,
				new BooleanSplitModel(values, events, 10));
		assertEquals(1.0, r.pValue(), 0);
		assertEquals(1.0, r.distPValue(), 0);
		assertTrue(Double.isNaN(r.meanOut()));
		assertEquals(r.meanIn(), r.min(), 0);
		assertEquals(r.meanIn(), r.max(), 0);
	}

	@Test
	public void segmentsWithoutAPValueTakeNoRankInTheQValues() {
		// survival times 1 to 7, the first two censored: a gain of the two censored samples has no
		// p-value, a loss of the next two has one of about 0.039 and a gain of the two after them one
		// of about 0.95
		final double[] times = {1, 2, 3, 4, 5, 6, 7};
		final boolean[] censored = {true, true, false, false, false, false, false};
		// Identical rows put their samples into the same segment, so the first six samples form
		// three pairs. The seventh time has no row, so that sample is added without calls.
		int[][] calls = {{0, 100000, 300000, 1}, {0, 100000, 300000, 1}, {1, 100000, 300000, -1},
				{1, 100000, 300000, -1}, {0, 600000, 800000, 1}, {0, 600000, 800000, 1}};
		final List<Sample> samples = new ArrayList<Sample>();
		for (int i = 0; i < times.length; i++) {
			String[] factors = {"Survival", String.valueOf(times[i])};
			samples.add(i < calls.length ? fixture.addSample("s" + i, factors, calls[i]) : fixture.addSample("s" + i, factors));
		}
		SampleResults results = new SampleResults(samples, null, new NullTaskMonitor());
		// Only what the test needs is filled in. Each segment becomes a RankSumResult whose mask
		// marks its samples by their position in the samples list, and which is tested against all
		// seven times. Every sample is included, and no view or mode is built.
		ContinuousComparison<RankSumResult> comparison = new ContinuousComparison<RankSumResult>(results, "Survival",
				new BoundedDoubleModel(1.0, 0.0, 1.0)) {
			@Override
			protected RankSumResult createSegment(Set<Sample> segmentSamples, Map<Sample, Double> values) {
				boolean[] mask = new boolean[times.length];
				for (Sample sample : segmentSamples)
					mask[samples.indexOf(sample)] = true;
				return new RankSumResult(mask, times, censored, new BooleanSplitModel(times, censored, 10));
			}

			@Override
			protected boolean isSampleIncluded(Sample sample, String attribute) {
				return true;
			}

			@Override
			protected Track createView(ComparisonView<RankSumResult> data) {
				return null;
			}

			@Override
			public ContinuousComparisonTableModel getMode() {
				return null;
			}

			@Override
			public int getComparisonType() {
				return 9;
			}
		};
		// The regions are already there right after construction, since the test reads them
		// without calling anything else; the first region holds the loss.
		RankSumResult loss = comparison.peaksData.regions.allRegions().get(0).getValue();
		// The segment of the censored pair has no p-value, so only two segments count toward the
		// ranks used for the q-values.
		assertEquals(0.039, loss.pValue(), 0.001);
		// the smaller of two p-values, times two over its rank of one
		assertEquals(2 * loss.pValue(), loss.qValue(), 1e-12);
	}
}

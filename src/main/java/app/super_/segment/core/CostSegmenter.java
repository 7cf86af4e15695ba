/*
 * Tests whether a stretch [split1, split2) differs from the rest of [from, to). The cost adds a
 * rank mean-shift statistic on the signal to the larger of two others: a rank statistic on
 * distance from the middle of (lo, hi), and a chi-square count of positions outside (lo, hi).
 * Ranks and their prefix sums are rebuilt per range, so prepare must come before any cost.
 * segmentAt, bestSplit and positionsOf call it themselves.
 */
package app.super_.segment.core;

import bd.cgh.segment.Segment;
import bd.cgh.segment.SegmentFinder;
import app.math.ContingencyTests;
import app.util.Numbers;
import app.util.Sorting;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CostSegmenter implements SegmentFinder {
	PrefixStats leftStats, midStats, rightStats;
	final double threshold;
	final int minLength;

	public CostSegmenter(double[] signal, double[] positions, double lo, double hi, double alpha, int minLength) {
		this.minLength = minLength;
		leftStats = new RankStats(signal) {
			@Override
			boolean accepts(double d) {
				return Numbers.isFinite(d);
			};
		};
		// Positions strictly inside (lo, hi) get their distance to the midpoint, and all others
		// get NaN so they take no rank. With lo 10 and hi 20, position 12 maps to 3 and position
		// 25 maps to NaN.
		double[] distances = new double[positions.length];
		double mid = (lo + hi) / 2;
		for (int i = 0; i < positions.length; i++) {
			double position = positions[i];
			if (lo < position && position < hi) {
				distances[i] = Math.abs(mid - position);
			} else {
				distances[i] = Double.NaN;
			}
		}
		midStats = new RankStats(distances) {
			@Override
			boolean accepts(double d) {
				return Numbers.isFinite(d);
			};
		};
		rightStats = new ThresholdStats(positions) {
			@Override
			boolean accepts(double d) {
				return Numbers.isFinite(d);
			};

			@Override
			protected boolean matches(double d) {
				return d <= lo || hi <= d;
			}
		};
		
		// A score above -log(alpha) means p is below alpha; alpha 0.01 gives a threshold of about
		// 4.61.
		threshold = -Math.log(alpha);
	}

	@Override
	public int size() {
		return leftStats.length();
	}

	private double segmentCost(int from, int split1, int split2, int to) {
		return leftStats.cost(from, split1, split2, to)
				+ Math.max(midStats.cost(from, split1, split2, to), rightStats.cost(from, split1, split2, to));
	}

	private double pairCost(int from, int split, int to) {
		return segmentCost(from, from, split, to);
	}

	/**
	 * The upper tail of a chi-square with 2 degrees of freedom is exp(-cost/2), so the score
	 * equals cost/2. A cost of 10 scores 5, which passes alpha 0.01.
	 */
	private double significanceScore(int from, int split1, int split2, int to) {
		return -Math.log(Probability.chiSquareComplemented(2,segmentCost(from, split1, split2, to)));
	}

	public void prepare(int from, int to) {
		leftStats.update(from, to);
		midStats.update(from, to);
		rightStats.update(from, to);
	}

	@Override
	public Segment segmentAt(int from, int to, int maxLength) {
		prepare(from, to);
		Segment seg = null;
		double best = Double.NEGATIVE_INFINITY;
		// Tries every start and every end from start+minLength up to maxLength further on. Because
		// the comparison is strict, the earliest of equal costs wins.
		for (int start = from; start < to; start++) {
			int maxEnd = Math.min(to, start + maxLength);
			for (int end = start + minLength; end <= maxEnd; end++) {
				double cost = segmentCost(from, start, end, to);
				if (cost > best) {
					best = cost;
					seg = new Segment(start, end);
				}
			}
		}
		// No candidate fits when the range is shorter than minLength. In that case, as when the
		// best candidate is not significant, the whole range is returned unsplit.
		if (seg == null) {
			return new Segment(from, to);
		}
		if (significanceScore(from, seg.start, seg.end, to) > threshold) {
			return seg;
		}
		return new Segment(from, to);
	}

	@Override
	public int bestSplit(int from, int to) {
		prepare(from, to);
		double best = Double.NEGATIVE_INFINITY;
		// Splits are tried from from+minLength up to but not including to-minLength. If none fit,
		// split stays at to, and returning from means no significant split was found.
		int split = to;
		for (int s = from + minLength; s < to - minLength; s++) {
			double cost = pairCost(from, s, to);
			if (cost > best) {
				best = cost;
				split = s;
			}
		}
		if (significanceScore(from, split, to, to) > threshold) {
			return split;
		}
		return from;
	}

	@Override
	public List<Integer> positionsOf(final int gap) {
		// Ranks are built once over the whole sequence, so every window below is scored with
		// global ranks and variance.
		prepare(0, size());
		double[] values = new double[size()];
		Arrays.fill(values, Double.NEGATIVE_INFINITY);
		double max = size() - gap;
		// Each i gets the cost of [i-gap, i) against [i, i+gap). Positions nearer than gap to
		// either end keep negative infinity and can never be peaks.
		for (int i = gap; i <= max; i++) {
			values[i] = pairCost(i - gap, i, i + gap);
		}
		List<Integer> list = selectPeaks(values, gap, 0);
		List<Integer> filtered = new ArrayList<Integer>(list.size());
		// The framing entries 0 and size() from selectPeaks are kept as they are. Only interior
		// peaks must pass the significance test over their own window.
		filtered.add(list.get(0));
		for (int i = 1; i < list.size() - 1; i++) {
			int  current = list.get(i);
			int windowStart = Math.max(0, current - gap);
			int windowEnd = Math.min(current + gap, values.length);
			if (significanceScore(windowStart, current, windowEnd, windowEnd) > threshold) {
				filtered.add(current);
			}
		}
		filtered.add(list.get(list.size() - 1));
		return filtered;
	}

	// Positions whose score is the maximum of the window [pos - minGap, pos + minGap) and above
	// minValue, framed by 0 and values.length.
	static List<Integer> selectPeaks(double[] values, int minGap, double minValue) {
		int currentMaxIndex = -1;
		double currentMax =Double.NEGATIVE_INFINITY;
		List<Integer> list = new ArrayList<Integer>();
		list.add(0);
		for (int i = minGap; i <= values.length - minGap; i++) {
			// The value entering at the window's right edge becomes the maximum if it beats the
			// current one. Otherwise, once the old maximum has left the window on the left, the
			// whole window is rescanned.
			if (values[i + minGap - 1] > currentMax && values[i + minGap - 1] > minValue) {
				currentMaxIndex = i + minGap - 1;
				currentMax = values[i + minGap - 1];
			} else if (currentMaxIndex < i - minGap) {
				currentMax = Double.NEGATIVE_INFINITY;
				for (int index = i - minGap; index < i + minGap; index++) {
					if (values[index] > currentMax && values[index] > minValue) {
						currentMax = values[index];
						currentMaxIndex = index;
					}
				}
			}
			if (i == currentMaxIndex) {
				list.add(i);
			}
		}
		list.add(values.length);
		for (int i = 1; i < list.size(); i++) {
			if (list.get(i - 1) == list.get(i)) {
				throw new IllegalArgumentException("duplicate " + list.get(i));
			}
		}
		return list;
	}

	/**
	 * Matched values count as 1 and others as 0, summed once over the whole array at construction.
	 * update only derives the matched fraction and its Bernoulli variance.
	 */
	private static abstract class ThresholdStats extends PrefixStats {
		double mean;

		public ThresholdStats(double[] values) {
			super(values);
			for (int i = 0; i < values.length; i++) {
				double d = matches(values[i]) ? 1 : 0;
				prefixSums[i + 1] = prefixSums[i] + d;
			}
		}

		@Override
		public void update(int from, int to) {
			int count = countBetween(from, to);
			mean = sumBetween(from, to) / count;
			variance = mean * (1 - mean);
		}

		protected abstract boolean matches(double d);

		@Override
		double cost(int from, int split1, int split2, int to) {
			int midCount = countBetween(split1, split2);
			int outerCount = countBetween(from, split1) + countBetween(split2, to);
			double midSum = sumBetween(split1, split2);
			double outerSum = sumBetween(from, split1) + sumBetween(split2, to);
			return ContingencyTests.pearsonChiSquare(midSum, midCount - midSum, outerSum, outerCount - outerSum);
		}
	}

	private static abstract class RankStats extends PrefixStats {
		double ranks[];
		int[] sortedIdx = new int[values.length];

		RankStats(double[] values) {
			super(values);
			ranks = new double[values.length];
		}

		@Override
		public void update(int from, int to) {
			// Initialize standard ranks over the accepted values.
			int n = 0;
			for (int i = from; i < to; i++) {
				if (prefixCounts[i] != prefixCounts[i + 1]) {
					sortedIdx[n++] = i;
				}
			}
			Sorting.quickSort(sortedIdx, 0, n - 1, Sorting.comparatorFor(values));
			// variance of n evenly spaced ranks
			variance = (n - 1.0) * (n + 1.0) / 12;
			// Ranks are centered at zero: n = 4 gives -1.5, -0.5, 0.5 and 1.5, with variance 15/12
			// = 1.25. Rejected indices keep rank 0 and add nothing to the sums.
			double mid = (n - 1) / 2.0;
			Arrays.fill(ranks, from, to, 0.0);
			for (int i = 0; i < n; i++) {
				ranks[sortedIdx[i]] = i - mid;
			}
			// Prefix sums are rebuilt only for [from, to], so later queries must stay inside the
			// prepared range.
			prefixSums[from] = 0.0;
			for (int i = from; i < to; i++) {
				prefixSums[i + 1] = prefixSums[i] + ranks[i];
			}
		}

		@Override
		double cost(int from, int split1, int split2, int to) {
			int midCount = countBetween(split1, split2);
			int outerCount = countBetween(from, split1) + countBetween(split2, to);
			if (midCount == 0 || outerCount == 0) {
				return 0;
			}
			double midMean = sumBetween(split1, split2) / midCount;
			double outerMean = (sumBetween(from, split1) + sumBetween(split2, to)) / outerCount;
			// With the four ranks above, two high ranks (mean 1) against two low ones (mean -1)
			// give 2*2*4/(4*1.25) = 3.2.
			return (double) midCount * outerCount * (outerMean - midMean) * (outerMean - midMean)
					/ ((midCount + outerCount) * variance);
		}
	}

	/**
	 * Prefix arrays give constant-time range sums and counts. prefixCounts[i] counts the accepted
	 * values among the first i and is fixed at construction, while subclasses fill prefixSums.
	 */
	private static abstract class PrefixStats {
		int[] prefixCounts;
		double[] prefixSums;
		double[] values;
		double variance;

		PrefixStats(double[] values) {
			this.values = values;
			prefixCounts = new int[values.length + 1];
			prefixSums = new double[values.length + 1];
			for (int i = 0; i < values.length; i++) {
				prefixCounts[i + 1] = prefixCounts[i] + (accepts(values[i]) ? 1 : 0);
			}
		}

		public abstract void update(int from, int to);

		abstract boolean accepts(double d);

		abstract double cost(int from, int split1, int split2, int to);

		double sumBetween(int from, int to) {
			return prefixSums[to] - prefixSums[from];
		}

		int countBetween(int from, int to) {
			return prefixCounts[to] - prefixCounts[from];
		}

		int length() {
			return prefixCounts.length - 1;
		}
	}
}

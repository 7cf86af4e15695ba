package app.super_.segment.core;

import bd.cgh.segment.Segment;
import bd.cgh.segment.Segmenter2;
import app.math.ContingencyTests;
import app.util.Numbers;
import app.util.Sorting;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CostSegmenter implements Segmenter2 {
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
		double[] ds2 = new double[positions.length];
		double mid = (lo + hi) / 2;
		for (int i = 0; i < positions.length; i++) {
			double d4 = positions[i];
			if (lo < d4 && d4 < hi) {
				ds2[i] = Math.abs(mid - d4);
			} else {
				ds2[i] = Double.NaN;
			}
		}
		midStats = new RankStats(ds2) {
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

	private double significanceScore(int from, int split1, int split2, int to) {
		return -Math.log(Probability.chiSquareComplemented(2,segmentCost(from, split1, split2, to)));
	}

	public void prepare(int from, int to) {
		leftStats.update(from, to);
		if (from == 2523 && to == 4389) {
			int i =1; 
		}
		midStats.update(from, to);
		rightStats.update(from, to);
	}

	@Override
	public Segment segmentAt(int from, int to, int maxLength) {
		prepare(from, to);
		Segment seg = null;
		double best = Double.NEGATIVE_INFINITY;
		for (int i3 = from; i3 < to; i3++) {
			int min = Math.min(to, i3 + maxLength);
			for (int i4 = i3 + minLength; i4 <= min; i4++) {
				if (i3 == 2807 && i4 == 2818) {
					int i =1; 
				}
				if (i3 == 2810 && i4 == 2817) {
					int i =1; 
				}
				double d1 = segmentCost(from, i3, i4, to);
				if (d1 > best) {
					best = d1;
					seg = new Segment(i3, i4);
				}
			}
		}
		if (seg == null) {
			return new Segment(from, to);
		}
		if (significanceScore(from, seg.start, seg.end, to) > threshold) {
			return seg;
		}
		return new Segment(from, to);
	}

	@Override
	public int countBetween(int from, int to) {
		prepare(from, to);
		double best = Double.NEGATIVE_INFINITY;
		int split = to;
		for (int s = from + minLength; s < to - minLength; s++) {
			double d1 = pairCost(from, s, to);
			if (d1 > best) {
				best = d1;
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
		prepare(0, size());
		double[] ds = new double[size()];
		Arrays.fill(ds, Double.NEGATIVE_INFINITY);
		double d = size() - gap;
		for (int i1 = gap; i1 <= d; i1++) {
			ds[i1] = pairCost(i1 - gap, i1, i1 + gap);
		}
		List list = selectPeaks(ds, gap, 0);
		List list1 = new ArrayList(list.size());
		list1.add(list.get(0));
		for (int i1 = 1; i1 < list.size() - 1; i1++) {
			int  intValue = (Integer)list.get(i1);
			int max = Math.max(0, intValue - gap);
			int min = Math.min(intValue + gap, ds.length);
			if (significanceScore(max, intValue, min, min) > threshold) {
				list1.add(intValue);
			}
		}
		list1.add(list.get(list.size() - 1));
		return list1;
	}

	// Positions whose score is the maximum of the window [pos - i, pos + i) and above d,
	// framed by 0 and ds.length.
	static List<Integer> selectPeaks(double[] ds, int i, double d) {
		int i1 = -1;
		double best =Double.NEGATIVE_INFINITY;
		List list = new ArrayList();
		list.add(0);
		for (int i2 = i; i2 <= ds.length - i; i2++) {
			if (ds[i2 + i - 1] > best && ds[i2 + i - 1] > d) {
				i1 = i2 + i - 1;
				best = ds[i2 + i - 1];
			} else if (i1 < i2 - i) {
				best = Double.NEGATIVE_INFINITY;
				for (int i3 = i2 - i; i3 < i2 + i; i3++) {
					if (ds[i3] > best && ds[i3] > d) {
						best = ds[i3];
						i1 = i3;
					}
				}
			}
			if (i2 == i1) {
				list.add(i2);
			}
		}
		list.add(ds.length);
		for (int i2 = 1; i2 < list.size(); i2++) {
			if (list.get(i2 - 1) == list.get(i2)) {
				throw new IllegalArgumentException("duplicate " + list.get(i2));
			}
		}
		return list;
	}

	private static abstract class ThresholdStats extends PrefixStats {
		double mean;

		public ThresholdStats(double[] ds) {
			super(ds);
			for (int i = 0; i < ds.length; i++) {
				double d = matches(ds[i]) ? 1 : 0;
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

		RankStats(double[] ds) {
			super(ds);
			ranks = new double[ds.length];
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
			double mid = (n - 1) / 2.0;
			Arrays.fill(ranks, from, to, 0.0);
			for (int i = 0; i < n; i++) {
				ranks[sortedIdx[i]] = i - mid;
			}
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
			return (double) midCount * outerCount * (outerMean - midMean) * (outerMean - midMean)
					/ ((midCount + outerCount) * variance);
		}
	}

	private static abstract class PrefixStats {
		int[] prefixCounts;
		double[] prefixSums;
		double[] values;
		double variance;

		PrefixStats(double[] ds) {
			values = ds;
			prefixCounts = new int[ds.length + 1];
			prefixSums = new double[ds.length + 1];
			for (int i = 0; i < ds.length; i++) {
				prefixCounts[i + 1] = prefixCounts[i] + (accepts(ds[i]) ? 1 : 0);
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

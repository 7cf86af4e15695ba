/*
 * Scores candidate change points and segments in a profile of levels paired with bands, and keeps
 * a candidate only when it passes a chi-square threshold. Three scorers share one prefix-sum
 * scheme. Two of them turn values into smoothed normal scores by rank within a bin histogram and
 * compare the mean inside a part with the mean outside it. The third runs a Pearson test on how
 * many bands lie on or outside the bounds. Each search method first calls prepare on its window,
 * which rebuilds that window's sums, and then ranks candidates by the level score plus the larger
 * of the two band scores.
 */
package bd.cgh.segment;

import app.math.ContingencyTests;
import app.math.Convolution;
import app.util.ArrayUtils;
import app.util.Numbers;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SegmentScorer implements SegmentFinder {
	/**
	 * Normal quantiles at 1/1001 through 1000/1001. interpolateQuantile uses them to map rank
	 * fractions to normal scores without reaching the infinite ends.
	 */
	private static final double[] NORMAL_QUANTILES = normalQuantiles(1000);
	
	// scorers for the levels, for the distance of the bands from the center,
	// and for the fraction of bands outside the bounds
	Scorer wholeScorer;

	Scorer distanceScorer;

	Scorer outlierScorer;

	/**
	 * Negative log of alpha. negLogPValue works out to half the combined score, so a candidate
	 * passes when half its score exceeds this value.
	 */
	final double threshold;

	/**
	 * Fewest markers allowed on either side of a split or segment; in segmentAt it is also the
	 * shortest internal segment tried.
	 */
	final int minLength;

	/**
	 * Variance of the Gaussian kernel that smooths the level histogram.
	 */
	final double noiseLevel;

	private static final boolean DEBUG = false;

	public SegmentScorer(double[] values, double[] bands, double lowerBound,
			double upperBound, double alpha, int minLength, double noiseLevel,
			double dyadVariance) {
		this.minLength = minLength;
		this.noiseLevel = noiseLevel;
		// Levels fall into 400 bins from -4 to 4, each 0.02 wide. Values beyond either end are
		// clamped into the end bins, and non-finite levels are left out.
		wholeScorer = new BinnedScorer(values, noiseLevel, -4.0, 4.0, 400) {
			@Override
			boolean isValid(double value) {
				return Numbers.isFinite(value);
			}
		};

		double[] dyads = new double[bands.length];
		// Example: bounds 0.2 and 0.8 give center 0.5 and radius 0.3, so a band of 0.65 becomes a
		// distance of 0.15, while a band of exactly 0.8 sits on a bound and becomes NaN.
		double center = (lowerBound + upperBound) / 2.0;
		double radius = center - lowerBound;
		for (int i = 0; i < bands.length; i++) {
			double value = bands[i];
			if (lowerBound < value && value < upperBound) {
				dyads[i] = Math.abs(center - value);
			} else {
				dyads[i] = Double.NaN;
			}
		}
		// Distances span 0 to radius in 100 bins and are smoothed with a kernel of variance
		// dyadVariance.
		distanceScorer = new BinnedScorer(dyads, dyadVariance, 0.0, radius, 100) {
			@Override
			boolean isValid(double value) {
				return Numbers.isFinite(value);
			}
		};

		// Counts bands on or beyond either bound. A NaN band is never selected, since every
		// comparison with NaN is false.
		outlierScorer = new HypergeometricScorer(bands) {
			@Override
			boolean isValid(double value) {
				return Numbers.isFinite(value);
			}

			@Override
			protected boolean isSelected(double value) {
				return value <= lowerBound || upperBound <= value;
			}
		};
		// Example: alpha 0.01 gives a threshold of about 4.61.
		threshold = -Math.log(alpha);
	}

	@Override
	public int size() {
		return wholeScorer.size();
	}

	private double score(int m, int a, int b, int n) {
		return combinedScore(m, a, b, n, false);
	}

	/**
	 * Takes the level score plus only the larger of the two band scores, so each window is judged
	 * by whichever band signal is stronger.
	 */
	private double combinedScore(int m, int a, int b, int n, boolean convolve) {
		return wholeScorer.score(m, a, b, n)
				+ Math.max(distanceScorer.score(m, a, b, n),
						outlierScorer.score(m, a, b, n));
	}

	/**
	 * Splits the window at a: [m, a) is the inside and [a, n) the outside.
	 */
	private double scoreSplit(int m, int a, int n) {
		return score(m, m, a, n);
	}

	/**
	 * With two degrees of freedom the chi-square upper tail is exp(-x/2), so this returns half the
	 * combined score. A score of 10 gives 5, which passes a threshold of 4.61.
	 */
	private double negLogPValue(int m, int a, int b, int n,
			boolean adjustForScale) {
		return -Math.log(Probability.chiSquareComplemented(2.0,
				combinedScore(m, a, b, n, adjustForScale)));
	}

	/**
	 * Rebuilds every scorer's state for the window [m, n). It must run before any score in that
	 * window is read, because the binned scorers rebuild their prefix sums only from m to n.
	 */
	public void prepare(int m, int n) {
		wholeScorer.update(m, n);
		if (m == 2523 && n == 4389) {
			// no effect
			int stop = 1;
		}
		distanceScorer.update(m, n);
		outlierScorer.update(m, n);
	}

	/**
	 * Finds the best scoring segment that lies entirely between markers <code>m</code> and <code>n</code>.
	 * 
	 * Internal segments of at least <code>minLength</code> and at most <code>length</code> markers
	 * are considered, as well as segments starting at <code>m</code>.
	 * 
	 * <p>The segment is considered positive if the score is greater than the threshold provided 
	 * to the constructor.
	 * 
	 * @return the best positive segment, or a segment from <code>m</code> to <code>n</code>
	 * 	if there is none.
	 */
	@Override
	public Segment segmentAt(int m, int n, int length) {
		prepare(m, n);

		double max = Double.NEGATIVE_INFINITY;
		Segment segment = null;

		// try internal segments
		for (int i = minLength; i <= length; i++) {

			// Start j leaves at least minLength markers before and after [j, j + i). Example: m 0,
			// n 20, minLength 3 and i 5 let j run from 3 to 12, and the last segment is [12, 17).
			for (int j = m + minLength; j <= n - i - minLength; j++) {
				double score = combinedScore(m, j, j + i, n, false);
				// The strict comparison keeps the first of any equal scores, so shorter internal
				// segments win ties over longer ones and over onset segments.
				if (score > max) {
					max = score;
					segment = new Segment(j, j + i);
				}
			}
		}

		// try onset segment
		for (int i = m + minLength; i <= n - minLength; i++) {
			// Onset segments [m, i) end at least minLength after m and at least minLength before
			// n.
			double score = combinedScore(m, m, i, n, false);
			if (score > max) {
				max = score;
				segment = new Segment(m, i);
			}
		}
		// Reached when the window is too short for any candidate, for example when n - m is below
		// 2 * minLength, or when every score is NaN.
		if (segment == null)
			return new Segment(m, n);

		// Only the single best candidate is tested. If it fails, the whole window is returned, not
		// the next best candidate.
		double pValue2 = negLogPValue(m, segment.start, segment.end, n, true);
		if (pValue2 > threshold) {
			return segment;
		} else {
			return new Segment(m, n);
		}
	}

	/**
	 * Finds the position with the best split score that lies strictly between
	 * <code>m</code> and <code>n</code>.
	 * 
	 * <p> Returns <code>m</code> if the split is not significant.
	 */
	@Override
	public int bestSplit(int m, int n) {
		prepare(m, n);
		double max = Double.NEGATIVE_INFINITY;
		// Stays n when the loop below has no candidate, which happens when n - m is at most 2 *
		// minLength.
		int best = n;
		// The left part keeps at least minLength markers, and the right part keeps more than
		// minLength.
		for (int i = m + minLength; i < n - minLength; i++) {
			double value = scoreSplit(m, i, n);
			if (value > max) {
				best = i;
				max = value;
			}
		}
		// Tests [best, n) as the inside against [m, best) as the outside, which is the same pair
		// of parts that scoreSplit compared.
		double pValue2 = negLogPValue(m, best, n, n, false);
		if (pValue2 > threshold) {
			return best;
		} else
			return m;
	}

	@Override
	public List<Integer> positionsOf(final int minGap) {
		// Prepares the whole profile, since every window scored below lies within [0, size].
		prepare(0, size());
		double[] values = new double[size()];
		// Positions closer than minGap to either end keep negative infinity, so selectPeaks never
		// picks them.
		Arrays.fill(values, Double.NEGATIVE_INFINITY);
		double max = size() - minGap;
		for (int i = minGap; i <= max; i++) {
			// Each position is scored as a split of a window reaching minGap to each side.
			// Example: minGap 5 at i 12 compares [7, 12) with [12, 17).
			double score = scoreSplit(i - minGap, i, i + minGap);
			values[i] = score;
		}
		/*
		 * Now select local maxima whose spacing is approximately minGap.
		 */
		List<Integer> list = selectPeaks(values, minGap, 0.0);

		// The first entry, 0, and the last, the profile length, are kept unconditionally; only the
		// inner peaks must pass the significance test.
		List<Integer> filtered = new ArrayList<Integer>(list.size());
		filtered.add(list.get(0));
		for (int i = 1; i < list.size() - 1; i++) {
			int current = list.get(i);
			// The test window reaches minGap to each side and is clipped at the profile ends.
			int m = Math.max(0, current - minGap);
			int n = Math.min(current + minGap, values.length);
			if (negLogPValue(m, current, n, n, false) > threshold) {
				filtered.add(current);
			}
		}
		filtered.add(list.get(list.size() - 1));
		return filtered;
	}

	/**
	 * Finds the maxima of a signal on a grid of spacing <code>minGap</code>.
	 * This method also always returns the positions <code>0</code> and
	 * <code>values.length</code>.
	 */
	static List<Integer> selectPeaks(double[] values, int minGap, double minValue) {
		// currentMax and currentMaxIndex track the best value in a window that reaches from i -
		// minGap up to i + minGap - 1; an index of -1 means none has been found yet. Example:
		// minGap 2 and values 0,0,1,3,1,0,0. At i 2 the max becomes 3 at index 3, at i 3 the scan
		// reaches that index, and the result is 0, 3, 7.
		double currentMax = Double.NEGATIVE_INFINITY;
		int currentMaxIndex = -1;
		List<Integer> list = new ArrayList<Integer>();
		list.add(0);
		for (int i = minGap; i <= values.length - minGap; i++) {
			// The scan's leading edge is i + minGap - 1. A new value counts only if it beats both
			// the running max and minValue.
			if (values[i + minGap - 1] > currentMax
					&& values[i + minGap - 1] > minValue) {
				currentMax = values[i + minGap - 1];
				currentMaxIndex = i + minGap - 1;
			} else if (currentMaxIndex < i - minGap) {
				// The running max has fallen out of the window, so it is recomputed over [i -
				// minGap, i + minGap).
				currentMax = Double.NEGATIVE_INFINITY;
				int m = i - minGap;
				int n = i + minGap;
				/*
				 * Search for max on new interval of width 2*minGap.
				 */
				for (int index = m; index < n; index++) {
					if (values[index] > currentMax && values[index] > minValue) {
						currentMax = values[index];
						currentMaxIndex = index;
					}
				}
			}
			// check after each step to see whether to add index to list
			if (i == currentMaxIndex)
				list.add(i);
		}
		list.add(values.length);
		for (int i = 1; i < list.size(); i++)
			if (list.get(i - 1) == list.get(i))
				throw new IllegalArgumentException("duplicate " + list.get(i));
		return list;
	}

	/**
	 * The quantiles sit at (i + 1) / (size + 1), so they stay strictly between 0 and 1; with size
	 * 1000 the first is at 1/1001.
	 */
	private static double[] normalQuantiles(int size) {
		double[] result = new double[size];
		double k = size + 1;
		for (int i = 0; i < result.length; i++) {
			result[i] = Probability.normalInverse((i + 1) / k);
		}
		return result;
	}

	/**
	 * Interpolates linearly between neighbouring table entries. A fraction below 1/1001 clamps to
	 * the first entry, and one at or above 1000/1001 clamps to the last. Example: alpha 0.5 gives
	 * p 499.5, halfway between entries 499 and 500, which is close to 0.
	 */
	private static double interpolateQuantile(double alpha) {
		int size = NORMAL_QUANTILES.length + 1;
		double p = alpha * size - 1.0;
		int i = (int) Math.floor(p);
		double epsilon = p - i;
		if (i < 0) {
			return NORMAL_QUANTILES[0];
		} else if (i >= NORMAL_QUANTILES.length - 1) {
			return NORMAL_QUANTILES[NORMAL_QUANTILES.length - 1];
		} else
			return (1.0 - epsilon) * NORMAL_QUANTILES[i] + epsilon
					* NORMAL_QUANTILES[i + 1];
	}

	/**
	 * Compares how common selected bands are inside a segment with how common they are outside it.
	 * prefixSum counts selected bands, and prefixCount counts valid ones.
	 */
	private abstract static class HypergeometricScorer extends Scorer {
		double rate;

		public HypergeometricScorer(double[] values) {
			super(values);
			for (int i = 0; i < values.length; i++) {
				double x = isSelected(values[i]) ? 1.0 : 0.0;
				prefixSum[i + 1] = prefixSum[i] + x;
			}
		}

		@Override
		public void update(int m, int n) {
			int count = countRange(m, n);
			rate = sumRange(m, n) / count;
			weight = rate * (1.0 - rate);
		}

		protected abstract boolean isSelected(double value);

		@Override
		double score(int m, int a, int b, int n) {
			int inside = countRange(a, b);
			int outside = countRange(m, a) + countRange(b, n);
			double kInside = sumRange(a, b);
			double kOutside = sumRange(m, a) + sumRange(b, n);
			// With no selected band anywhere the table has an empty row, so a fixed score of 1.0
			// is returned.
			if (kInside + kOutside == 0.0) {
				return 1.0;
			}
			// The two-by-two table holds the selected and unselected counts inside, then the
			// selected and unselected counts outside.
			return ContingencyTests.pearsonChiSquare(kInside, inside - kInside,
					kOutside, outside - kOutside);
		}
	}

	/**
	 * Compares the two sides of a split by how likely each side's signal count is under the rate
	 * pNull versus the rate pAlt.
	 */
	private abstract static class MixtureScorer extends Scorer {
		private final double logP0, logNotP0, logP1, logNotP1;

		public MixtureScorer(double pNull, double pAlt, double[] values) {
			super(values);
			this.logP0 = Math.log(pNull);
			this.logNotP0 = Math.log(1 - pNull);
			this.logP1 = Math.log(pAlt);
			this.logNotP1 = Math.log(1 - pAlt);
			for (int i = 0; i < values.length; i++) {
				double x = isSignal(values[i]) ? 1.0 : 0.0;
				prefixSum[i + 1] = prefixSum[i] + x;
			}
		}

		@Override
		public void update(int start, int end) {
		}

		protected abstract boolean isSignal(double value);

		/**
		 * Returns the null's posterior with equal priors. The second argument is the count of
		 * non-signal values, and subtracting the larger log-likelihood keeps exp from
		 * underflowing.
		 */
		private double posterior(double kInside, double inside) {
			double logL0 = kInside * logP0 + inside * logNotP0;
			double logL1 = kInside * logP1 + inside * logNotP1;
			double k = Math.max(logL0, logL1);
			double l0 = Math.exp(logL0 - k);
			double l1 = Math.exp(logL1 - k);
			return l0 / (l0 + l1);
		}

		@Override
		double score(int m, int a, int b, int n) {
			int inside = countRange(a, b);
			int outside = countRange(m, a) + countRange(b, n);
			double kInside = sumRange(a, b);
			double kOutside = sumRange(m, a) + sumRange(b, n);
			if (kInside + kOutside == 0.0) {
				return 1.0;
			}
			// The halved chance that both sides share one state, floored at 1e-10, is turned into
			// a normal quantile and squared. Agreement gives a score near 0, while full
			// disagreement gives about 41.
			double beta1 = posterior(kInside, inside - kInside);
			double beta2 = posterior(kOutside, outside - kOutside);
			double score = Probability
					.normalInverse(1.0 - Math.max(0.5 * (beta1 * beta2 + (1.0 - beta1)
							* (1.0 - beta2)), 1e-10));
			return score * score;
		}
	}

	/**
	 * Replaces each valid value by a normal score taken from its bin's smoothed rank within the
	 * current window, so range sums compare ranks rather than raw values.
	 */
	private abstract static class BinnedScorer extends Scorer {
		final double[] binCounts;

		final int[] binIndex;

		final double[] kernel;

		BinnedScorer(double[] values, double variance, double lower,
				double upper, int binCount) {
			super(values);
			binIndex = new int[values.length];
			double windowLength = upper - lower;
			double binWeight = windowLength / binCount;
			binCounts = new double[binCount];
			for (int i = 0; i < values.length; i++) {
				if (isValid(values[i])) {
					int bin = (int) Math
							.floor(binCount * (this.values[i] - lower)
									/ windowLength);
					if (bin < 0)
						bin = 0;
					else if (bin >= binCount)
						bin = binCount - 1;
					binIndex[i] = bin;
				} else {
					// Invalid values get bin -1, so update skips them.
					binIndex[i] = -1;
				}
			}
			kernel = gaussianKernel(variance, binWeight);
		}

		@Override
		public void update(int m, int n) {
			// The histogram covers only [m, n), so the scores reflect ranks within this window
			// alone.
			Arrays.fill(binCounts, 0.0);
			for (int i = m; i < n; i++) {
				if (binIndex[i] >= 0)
					binCounts[binIndex[i]] += 1.0;
			}
			double[] expectedBinCounts = Convolution.convolve(kernel, binCounts, false);
			double total = ArrayUtils.sumDoubles(expectedBinCounts);
			// The code reads entry i of the convolved counts as bin i - offset, where offset is
			// half the kernel width.
			int offset = kernel.length / 2;
			double[] binLevels = new double[binCounts.length];
			double k = 0.0;
			for (int i = 0; i < expectedBinCounts.length; i++) {
				double count = expectedBinCounts[i];
				int j = i - offset;
				if (j >= 0 && j < binCounts.length) {
					// Each occupied bin gets the normal score at the middle of its smoothed mass.
					// k is the mass before the bin, so the fraction is (k + count / 2) / total.
					// Empty bins hold no marker from the window and are never read.
					if (binCounts[j] > 0.0)
						binLevels[j] = interpolateQuantile((k + count / 2.0) / total);
				}
				k += count;
			}
			// Sums are rebuilt only from m to n, so sumRange is meaningful only inside the
			// prepared window.
			prefixSum[m] = 0.0;
			for (int i = m; i < n; i++) {
				if (binIndex[i] >= 0)
					prefixSum[i + 1] = prefixSum[i] + binLevels[binIndex[i]];
				else
					prefixSum[i + 1] = prefixSum[i];
			}
		}

		@Override
		double score(int m, int a, int b, int n) {
			int inside = countRange(a, b);
			int outside = countRange(m, a) + countRange(b, n);
			// An empty side has no mean, so a fixed 1.0 is returned.
			if (inside == 0 || outside == 0)
				return 1.0;
			double kInside = sumRange(a, b) / inside;
			double rule = (sumRange(m, a) + sumRange(b, n)) / outside;
			// The squared difference of mean scores is scaled by inside * outside / (inside +
			// outside). Example: 2 inside with mean 1 and 6 outside with mean 0 give 1.5.
			return (double) inside * outside * (rule - kInside) * (rule - kInside) / (inside + outside);
		}

		private static double[] gaussianKernel(double sigma2, double binLength) {
			double sigma = Math.sqrt(sigma2);
			// The kernel spans six standard deviations, rounded up to whole bins and made odd so
			// that it has a middle bin. Example: variance 0.25 with bins 0.5 wide gives width 7,
			// covering -3.5 to 3.5 sigma.
			int width = (int) Math.ceil(6.0 * sigma / binLength);
			if (width % 2 == 0)
				width++;
			double center = width / 2.0;
			double[] cdf = new double[width + 1];
			for (int i = 0; i <= width; i++) {
				cdf[i] = Probability
						.normal((i - center) * binLength / sigma);
			}
			double[] kernel = new double[width];
			for (int i = 0; i < width; i++)
				kernel[i] = cdf[i + 1] - cdf[i];
			return kernel;
		}

	}

	/**
	 * prefixCount counts valid values and each subclass fills prefixSum. Sums and counts over [a,
	 * b) are differences of the two prefix arrays.
	 */
	private abstract static class Scorer {
		double[] values;

		int[] prefixCount;

		double[] prefixSum;

		double weight;

		Scorer(double[] values) {
			this.values = values;
			prefixCount = new int[values.length + 1];
			prefixSum = new double[values.length + 1];
			for (int i = 0; i < values.length; i++) {
				prefixCount[i + 1] = prefixCount[i] + (isValid(values[i]) ? 1 : 0);
			}
		}

		public abstract void update(int m, int n);

		abstract boolean isValid(double value);

		abstract double score(int m, int a, int b, int n);
		
		double sumRange(int a, int b) {
			return prefixSum[b] - prefixSum[a];
		}

		int countRange(int a, int b) {
			return prefixCount[b] - prefixCount[a];
		}

		int size() {
			return prefixCount.length - 1;
		}
	}
}

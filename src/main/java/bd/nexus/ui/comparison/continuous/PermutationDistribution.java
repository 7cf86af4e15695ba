/*
 * Estimates a statistic's null distribution by drawing random groups of groupSize samples and
 * scoring each with the subclass's computeStatistic. The scores are drawn and sorted on the first
 * cumulativeProbability call and then reused, so later lookups are only binary searches. Sampling
 * uses an unseeded Random, so the estimates vary between runs.
 */
package bd.nexus.ui.comparison.continuous;

import java.util.Arrays;
import java.util.Random;

/**
 * The distribution of a statistic over random selections of groupSize out of sampleCount
 * samples. The permutations are drawn on the first lookup.
 */
public abstract class PermutationDistribution {
	protected final int sampleCount;
	protected final int groupSize;
	private final int permutations;
	/**
	 * Null until the first lookup; afterwards sorted ascending and never replaced.
	 */
	private double[] statistics;

	public PermutationDistribution(int sampleCount, int groupSize, int permutations) {
		this.sampleCount = sampleCount;
		this.groupSize = groupSize;
		this.permutations = permutations;
	}

	/**
	 * selection has sampleCount entries, and exactly groupSize of them are true.
	 */
	protected abstract double computeStatistic(boolean[] selection);

	/**
	 * The fraction of the permuted statistics at or below the given value.
	 */
	public synchronized double cumulativeProbability(double statistic) {
		// Lazy sampling under the method's lock, so concurrent first lookups sample only once.
		if (statistics == null) {
			statistics = sample(new Random());
		}
		// Upper-bound binary search: low ends at the count of entries at or below the value.
		// Example: [0.1, 0.4, 0.4, 0.9] and 0.4 give 3 / 4 = 0.75; a value below 0.1 gives 0 and
		// one above 0.9 gives 1.0.
		int low = 0, high = statistics.length;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (statistics[mid] <= statistic) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		// With zero permutations this is 0 / 0, which gives NaN.
		return low / (double) statistics.length;
	}

	private double[] sample(Random random) {
		double[] out = new double[permutations];
		// order is not reset between permutations; each pass reshuffles the previous arrangement,
		// which still yields groupSize distinct samples.
		int[] order = new int[sampleCount];
		for (int i = 0; i < sampleCount; i++) {
			order[i] = i;
		}
		boolean[] selection = new boolean[sampleCount];
		for (int p = 0; p < permutations; p++) {
			Arrays.fill(selection, false);
			// partial shuffle: the first groupSize entries are a random subset
			for (int i = 0; i < groupSize; i++) {
				// j is drawn from i to sampleCount - 1, so groupSize must not exceed sampleCount
				// or nextInt gets zero and throws. Example: 5 samples and group size 2 take j from
				// 0..4, then from 1..4.
				int j = i + random.nextInt(sampleCount - i);
				int t = order[i];
				order[i] = order[j];
				order[j] = t;
				selection[order[i]] = true;
			}
			out[p] = computeStatistic(selection);
		}
		// Sorting is what makes the binary search in cumulativeProbability valid.
		Arrays.sort(out);
		return out;
	}
}

/*
 * Lazily builds and memoizes one PermutationDistribution per group size through the subclass's
 * createDistribution. The permutation count is fixed per cache, so the group size alone is the
 * key. cumulativeProbability is the usual entry point: it fetches or creates the distribution and
 * delegates the lookup to it.
 */
package bd.nexus.ui.comparison.continuous;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one permutation distribution per group size, created on first use, so segments with the
 * same number of samples share it.
 */
public abstract class DistributionCache {
	/**
	 * Kept for subclasses; the base class itself never reads it.
	 */
	protected final int sampleCount;
	protected final int permutationCount;
	/**
	 * Entries are never evicted, so the cache holds one distribution per distinct group size seen.
	 */
	private final Map<Integer, PermutationDistribution> distributions = new HashMap<Integer, PermutationDistribution>();

	public DistributionCache(int sampleCount, int permutationCount) {
		this.sampleCount = sampleCount;
		this.permutationCount = permutationCount;
	}

	protected abstract PermutationDistribution createDistribution(int groupSize, int permutationCount);

	/**
	 * The lock makes concurrent first requests for the same size share a single instance.
	 * createDistribution runs while the lock is held, so it blocks other sizes too.
	 */
	public synchronized PermutationDistribution getDistribution(int groupSize) {
		PermutationDistribution distribution = distributions.get(groupSize);
		if (distribution == null) {
			distribution = createDistribution(groupSize, permutationCount);
			distributions.put(groupSize, distribution);
		}
		return distribution;
	}

	/**
	 * The lookup itself is synchronized separately on the distribution, which samples its
	 * permutations the first time it is used.
	 */
	public double cumulativeProbability(int groupSize, double statistic) {
		return getDistribution(groupSize).cumulativeProbability(statistic);
	}
}

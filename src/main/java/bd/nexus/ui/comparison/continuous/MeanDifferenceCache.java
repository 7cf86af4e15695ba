/*
 * Supplies the cache's distributions from one shared values array: every group size gets a
 * SplitVariance over the same values with the cache's permutation count.
 */
package bd.nexus.ui.comparison.continuous;

/**
 * Distributions of the split variance of the values, the statistic of ContinuousResultImpl.
 */
public class MeanDifferenceCache extends DistributionCache {
	/**
	 * The array is shared by reference with every distribution this cache creates.
	 */
	private final double[] values;

	public MeanDifferenceCache(double[] values, int permutationCount) {
		super(values.length, permutationCount);
		this.values = values;
	}

	@Override
	protected PermutationDistribution createDistribution(int groupSize, int permutationCount) {
		return new SplitVariance(values, groupSize, permutationCount);
	}
}

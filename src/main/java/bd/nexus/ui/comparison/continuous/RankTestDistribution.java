/*
 * Scores a random split of the samples with a rank-sum chi-square, carrying each sample's mask
 * label along with its value into its group.
 */
package bd.nexus.ui.comparison.continuous;

import app.math.RankSumTest;

/**
 * The negated chi-square of the rank test between the selected and unselected samples, the value
 * RankSumResult looks up.
 */
public class RankTestDistribution extends PermutationDistribution {
	private final double[] values;
	/**
	 * Indexed like values, so it needs at least values.length entries.
	 */
	private final boolean[] mask;

	public RankTestDistribution(double[] values, boolean[] mask, int groupSize, int permutations) {
		super(values.length, groupSize, permutations);
		this.values = values;
		this.mask = mask;
	}

	@Override
	protected double computeStatistic(boolean[] selection) {
		// Group 1 gets exactly the selected samples and group 2 the rest; both keep data set
		// order.
		double[] group1 = new double[groupSize];
		boolean[] labels1 = new boolean[groupSize];
		double[] group2 = new double[sampleCount - groupSize];
		boolean[] labels2 = new boolean[sampleCount - groupSize];
		int i1 = 0, i2 = 0;
		for (int i = 0; i < values.length; i++) {
			if (selection[i]) {
				group1[i1] = values[i];
				labels1[i1++] = mask[i];
			} else {
				group2[i2] = values[i];
				labels2[i2++] = mask[i];
			}
		}
		// Negation turns the lower-tail cumulativeProbability into an upper tail on the
		// chi-square: the share of permuted -χ² at or below -x equals the share of χ² at or above
		// x.
		return -new RankSumTest(group1, labels1).chiSquare(new RankSumTest(group2, labels2));
	}
}

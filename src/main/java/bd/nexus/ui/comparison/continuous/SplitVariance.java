/*
 * Defines a permutation statistic over a fixed value array. For each boolean split from the base
 * class, it sums each value's squared deviation from its own group's mean, so tighter splits score
 * lower.
 */
package bd.nexus.ui.comparison.continuous;

public class SplitVariance extends PermutationDistribution{
	
	private final double[] values;

	public SplitVariance(double[] values, int n1, int permutations) {
		super(values.length, n1, permutations);
		this.values = values;
	}

	/**
	 * Example: values 1..4, first two selected, groupSize 2: means 1.5 and 3.5, each deviation
	 * 0.5, total 1.0.
	 */
	@Override
	protected double computeStatistic(boolean[] selection) {
		double s1 = 0, s2 = 0;
		for (int i = 0; i < values.length; i++) {
			if (selection[i]) {
				s1 += values[i];
			} else {
				s2 += values[i];
			}
		}
		
		double m1 = (s1 / groupSize);
		double m2 = (s2 / (sampleCount - groupSize));
		
		double variance = 0;
		for (int i = 0; i < values.length; i++) {
			double m = selection[i] ? m1 : m2;
			variance += (values[i] - m) * (values[i] - m);
		}
		return variance;
	}
	
	/**
	 * Splits nine values with n1 of 4 over 100 permutations and prints cumulative probabilities at
	 * six thresholds.
	 */
	public static void runExample(java.lang.String[] args) {
		double[] values = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		PermutationDistribution h = new SplitVariance(values, 4, 100);
		System.out.println(h.cumulativeProbability(0));
		System.out.println(h.cumulativeProbability(4));
		System.out.println(h.cumulativeProbability(40));
		System.out.println(h.cumulativeProbability(50));
		System.out.println(h.cumulativeProbability(59));
		System.out.println(h.cumulativeProbability(100));
	}
}

/*
 * Two-state continuous-time model with one rate out of each state, fitted by maximum likelihood
 * from observed spells. fit walks each Sequence, flipping group after every spell, to total
 * starts, exits and time per group. estimate turns these totals into closed-form rate candidates
 * and keeps the one logLikelihood scores higher. transientValue and steadyStateProbability give
 * the probability of the state that forwardRate leaves.
 */
package app.math;

import java.util.List;

public class TwoRateModel {
	private double forwardRate;
	private double backwardRate;

	public TwoRateModel(double forwardRate, double backwardRate) {
		this.forwardRate = forwardRate;
		this.backwardRate = backwardRate;
	}

	/**
	 * Solves dp/dt = -forwardRate·p + backwardRate·(1−p), so p relaxes from initialProbability
	 * toward steadyStateProbability. With both rates 1, initialProbability 1 and time ln 2, this
	 * gives 0.5·0.75 + 0.25 = 0.625.
	 */
	public double transientValue(double initialProbability, double time) {
		double expTimeRate = Math.exp(-(forwardRate + backwardRate) * time);
		return (backwardRate - backwardRate * expTimeRate) / (forwardRate + backwardRate)
				+ initialProbability * expTimeRate;
	}

	public double steadyStateProbability() {
		return backwardRate / (forwardRate + backwardRate);
	}

	public static TwoRateModel fit(List<Sequence> sequences) {
		int[] startCounts = new int[2];
		int[] forwardCounts = new int[2];
		double[] forwardDurationSums = new double[2];
		double[] uncensoredBackwardDurationSums = new double[2];
		// Each time is one spell in currentGroup. A spell counts one exit from its group, except
		// the last spell of a censored sequence, which adds only its duration. Starting in group
		// true with times [2, 3] uncensored gives one exit from each index, with durations 3 for
		// index 0 and 2 for index 1.
		for (Sequence sequence : sequences) {
			int currentGroup = toIndex(sequence.group);
			startCounts[currentGroup]++;
			for (int transitionIndex = 0; transitionIndex < sequence.times.length; ++transitionIndex) {
				boolean lastBackwardSpell =
						sequence.censored && transitionIndex == sequence.times.length - 1;
				if (lastBackwardSpell) {
					uncensoredBackwardDurationSums[currentGroup] += sequence.times[transitionIndex];
				} else {
					forwardCounts[currentGroup]++;
					forwardDurationSums[currentGroup] += sequence.times[transitionIndex];
				}
				currentGroup = 1 - currentGroup;
			}
		}
		return estimate(startCounts, forwardCounts, forwardDurationSums, uncensoredBackwardDurationSums);
	}

	private static int toIndex(boolean value) {
		return value ? 1 : 0;
	}

	// Picks the pair of rates with the higher log-likelihood among the closed-form candidates
	private static TwoRateModel estimate(int[] startCounts, int[] forwardCounts,
			double[] forwardDurationSums, double[] uncensoredBackwardDurationSums) {
		double initialCount = startCounts[0] + startCounts[1];
		// forwardCount is exits from index 0 plus starts in index 1, and backwardCount mirrors it;
		// each duration sum gathers all time spent in one index.
		double forwardCount = startCounts[1] + forwardCounts[0];
		double backwardCount = startCounts[0] + forwardCounts[1];
		double forwardDurationSum = forwardDurationSums[0] + uncensoredBackwardDurationSums[0];
		double backwardDurationSum = forwardDurationSums[1] + uncensoredBackwardDurationSums[1];
		double a, b;
		// The general formulas divide by backwardDurationSum − forwardDurationSum, so equal sums
		// are solved apart with a = r·forwardCount and b = r·backwardCount. With counts 3 and 2,
		// one start and sums of 4: r = 4/(5·4) = 0.2, so a = 0.6 and b = 0.4.
		if (backwardDurationSum == forwardDurationSum) {
			double rate = (forwardCount + backwardCount - initialCount)
					/ ((forwardCount + backwardCount) * forwardDurationSum);
			a = rate * forwardCount;
			b = rate * backwardCount;
		} else {
			double preSquareSqrMatrixCoeff = forwardDurationSum * initialCount
					- backwardDurationSum * initialCount
					+ backwardDurationSum * forwardCount
					- forwardDurationSum * backwardCount;
			// The two candidates differ only in the sign of squareRoot. logLikelihood gives
			// negative infinity to any non-positive rate, so an invalid candidate loses to a valid
			// one, and a tie picks the second.
			double squareRoot = Math.sqrt(preSquareSqrMatrixCoeff * preSquareSqrMatrixCoeff
					+ 4 * backwardDurationSum * forwardDurationSum * forwardCount * backwardCount);
			double a1 = (preSquareSqrMatrixCoeff - 2 * forwardDurationSum * forwardCount + squareRoot)
					/ (2 * forwardDurationSum * (backwardDurationSum - forwardDurationSum));
			double b1 = (preSquareSqrMatrixCoeff + 2 * backwardDurationSum * backwardCount - squareRoot)
					/ (2 * backwardDurationSum * (backwardDurationSum - forwardDurationSum));
			double a2 = (preSquareSqrMatrixCoeff - 2 * forwardDurationSum * forwardCount - squareRoot)
					/ (2 * forwardDurationSum * (backwardDurationSum - forwardDurationSum));
			double b2 = (preSquareSqrMatrixCoeff + 2 * backwardDurationSum * backwardCount + squareRoot)
					/ (2 * backwardDurationSum * (backwardDurationSum - forwardDurationSum));
			if (logLikelihood(initialCount, forwardCount, backwardCount,
					forwardDurationSum, backwardDurationSum, a1, b1)
					> logLikelihood(initialCount, forwardCount, backwardCount,
					forwardDurationSum, backwardDurationSum, a2, b2)) {
				a = a1;
				b = b1;
			} else {
				a = a2;
				b = b2;
			}
		}
		double piX = b / (a + b);
		double piY = a / (a + b);
		return new TwoRateModel(a, b);
	}

	private static double logLikelihood(double initialCount, double forwardCount, double backwardCount,
			double forwardDurationSum, double backwardDurationSum, double a, double b) {
		if (a <= 0 || b <= 0) {
			return Double.NEGATIVE_INFINITY;
		}
		return -initialCount * Math.log(a + b) + forwardCount * Math.log(a) + backwardCount * Math.log(b)
				- forwardDurationSum * a - backwardDurationSum * b;
	}

	/**
	 * group is the starting group, with true mapping to index 1; times are the spell lengths in
	 * order; censored makes fit add the last spell's time without counting an exit.
	 */
	public static class Sequence {
		boolean group;
		double[] times;
		boolean censored;

		public Sequence(boolean group, double[] times, boolean censored) {
			this.group = group;
			this.times = times;
			this.censored = censored;
		}
	}
}

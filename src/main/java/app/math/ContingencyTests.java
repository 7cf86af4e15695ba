/*
 * Static statistical helpers: chi-square statistics and p-values for 2x2 tables, exact
 * hypergeometric probabilities, Fisher's combination of p-values, two-sided Student t p-values,
 * and the distribution of the success count over independent Bernoulli trials with differing
 * probabilities. Every hypergeometric method goes through hypergeometricPmf, which reads a static
 * log-factorial cache via logBinomial; that cache grows on demand and is shared by all callers.
 */
package app.math;

import cern.jet.stat.Probability;

import java.util.Arrays;

public class ContingencyTests {

	/**
	 * Fisher's method: minus twice the summed log p-values is compared with a chi-square of 2n
	 * degrees of freedom, whose Colt upper tail is the combined p-value.
	 */
	public static double fisherCombine(double... pValues) {
		int n = pValues.length;
		double statistic = 0.0D;
		for (double p : pValues) {
			statistic += Math.log(p);
		}
		return Probability.chiSquareComplemented(2*n, -2*statistic);
	}
	
	public static double pearsonChiSquare(double aCount, double bCount,
			double cCount, double dCount) {
		double n = aCount + bCount + cCount + dCount;
		double abTot = aCount + bCount;
		double cdTot = cCount + dCount;
		double acTot = aCount + cCount;
		double bdTot = bCount + dCount;
		// A zero margin would make an expected count zero and divide by it, so 0 is returned
		// instead.
		if (abTot == 0 || cdTot == 0 || acTot == 0 || bdTot == 0) {
			return 0.0D;
		}
		double expectA = abTot*acTot/n;
		double expectB = abTot*bdTot/n;
		double expectC = cdTot*acTot/n;
		double expectD = cdTot*bdTot/n;
		// Example: a=10, b=0, c=0, d=10 gives n=20 and all margins 10, so every expected count is
		// 5 and the statistic is 4*25/5 = 20.
		double statistic = (expectA - aCount)*(expectA - aCount)/expectA +
				(expectB - bCount)*(expectB - bCount)/expectB +
				(expectC - cCount)*(expectC - cCount)/expectC +
				(expectD - dCount)*(expectD - dCount)/expectD;
		return statistic;
	}
	
	public static double yatesChiSquare(double aCount, double bCount,
			double cCount, double dCount) {
		/* default input shape is
		 *   a b
		 *   c d
		 * listed as counts of occurrence where a ~ b & c ~ d
		 * and a ~ c & b ~ d
		 */
		double n = aCount + bCount + cCount + dCount;
		double abTot = aCount + bCount;
		double cdTot = cCount + dCount;
		double acTot = aCount + cCount;
		double bdTot = bCount + dCount;
		if (abTot == 0 || cdTot == 0 || acTot == 0 || bdTot == 0) {
			return 0.0D;
		}
		/*
		 * chi-square = SUM_i (|observed_i -
		 * 	expected_i| - 0.5)^2 / expected_i
		 */
		double expectA = abTot*acTot/n;
		double expectB = abTot*bdTot/n;
		double expectC = cdTot*acTot/n;
		double expectD = cdTot*bdTot/n;
		// Each absolute deviation is reduced by 0.5 before squaring; the same table a=10, b=0,
		// c=0, d=10 gives four terms of 4.5*4.5/5, so 16.2 instead of 20.
		double statistic = (Math.abs(expectA - aCount) - 0.5D)*
				(Math.abs(expectA - aCount) - 0.5D)/expectA +
				(Math.abs(expectB - bCount) - 0.5D)*
				(Math.abs(expectB - bCount) - 0.5D)/expectB +
				(Math.abs(expectC - cCount) - 0.5D)*
				(Math.abs(expectC - cCount) - 0.5D)/expectC +
				(Math.abs(expectD - dCount) - 0.5D)*
				(Math.abs(expectD - dCount) - 0.5D)/expectD;
		return statistic;
	}
	
	public static double pearsonPValue(double aCount, double bCount,
			double cCount, double dCount) {
		double test = pearsonChiSquare(aCount, bCount, cCount, dCount);
		// A 2x2 table has one degree of freedom; the complemented chi-square is the upper-tail
		// probability.
		double p = Probability.chiSquareComplemented(1.0D, test);
		return p;
	}
	
	/**
	 * PDF(#good-in-sample-chosen = kSucc) = 
	 * 	choose(n, kSucc)*choose(nPop - n, k - kSucc)/choose(nPop, k)
	 * #choose(nPop, k) = #ways to pick k items from nPop
	 * #choose(n, kSucc) = #ways to choose kSucc good items from n good
	 * #choose(nPop - n, k - kSucc) = #ways to choose (k - kSucc) items from
	 * 	(nPop - n) bad items
	 */
	public static double hypergeometricPmf(int nPop, int k, int n, int kSucc) {
		if (kSucc > n || (k - kSucc) > (nPop - n) || k > nPop) {
			return 0.0D;
		}
		// Log space keeps large factorials from overflowing a double; the three log-binomials are
		// combined and exponentiated once.
		return Math.exp(logBinomial(n, kSucc) + logBinomial(nPop - n, k - kSucc) -
				logBinomial(nPop, k));
	}
	
	/**
	 * @return probabilities for kSucc = 0..k
	 */
	public static double[] hypergeometricPmfs(int nPop, int k, int n) {
		double[] pmfs = new double[k + 1];
		for (int kSucc = 0; kSucc <= k; kSucc++) {
			pmfs[kSucc] = hypergeometricPmf(nPop, k, n, kSucc);
		}
		return pmfs;
	}
	
	public static double[] hypergeometricCumulative(int nPop, int k, int n) {
		double[] pdfs = hypergeometricPmfs(nPop, k, n);
		double[] ordered = pdfs.clone();
		Arrays.sort(ordered);
		double sum = 0.0D;
		int orderedInd = 0;
		//each entry gets the total of all probabilities no larger than itself,
		// first along the rising left part, then from the right end
		double[] cumul = new double[ordered.length];
		int left;
		// The body always runs for left = 0 and continues while probabilities rise, so left stops
		// just past the rising part. Example: pdfs {0.1, 0.3, 0.4, 0.2} fills cumul with 0.1, 0.6,
		// 1.0 and stops at left = 3.
		for (left = 0; left == 0 || (left < pdfs.length && pdfs[left - 1] <= pdfs[left]); left++) {
			while (orderedInd < ordered.length && ordered[orderedInd] <= pdfs[left]) {
				sum += ordered[orderedInd];
				orderedInd++;
			}
			cumul[left] = sum;
		}
		// The right side is walked from the end toward the peak over rising values, so the sum
		// restarts from the smallest; in the example pdfs[3] = 0.2 collects 0.1 + 0.2 = 0.3.
		sum = 0.0D;
		orderedInd = 0;
		for (int right = ordered.length - 1; right >= left; right--) {
			while (orderedInd < ordered.length && ordered[orderedInd] <= pdfs[right]) {
				sum += ordered[orderedInd];
				orderedInd++;
			}
			cumul[right] = sum;
		}
		return cumul;
	}
	
	/**
	 * Entry i holds ln(i!); starts empty and is replaced whenever a larger argument is asked for.
	 */
	private static double[] logFactorials = new double[]{};
	
	public static double logFactorial(int i) {
		if (i < logFactorials.length) {
			return logFactorials[i];
		}
		// Example: asking for 5 builds entries 0..10, so later calls up to 10 are lookups; each
		// growth recomputes the table from ln(0!) = 0.
		logFactorials = new double[2*i + 1]; //overshoot up to make only a few
		// reallocations over a long time range
		logFactorials[0] = 0.0D;
		for (int ind = 1; ind < logFactorials.length; ind++) {
			logFactorials[ind] = logFactorials[ind - 1] + Math.log(
					ind);
		}
		return logFactorials[i];
	}
	
	public static double logBinomial(int n, int k) {
		// Expects 0 <= k <= n so every table index is valid.
		return logFactorial(n) - logFactorial(k) - logFactorial(n - k);
	}

	/**
	 * @return p-values for kSucc = 0..k
	 */
	public static double[] hypergeometricSurvival(int nPop, int k, int n) {
		double[] pmfs = hypergeometricPmfs(nPop, k, n);
		double[] survival = new double[pmfs.length];
		double sum = 0.0D;
		// Summing from the top makes survival[i] the probability of at least i successes.
		for (int i = survival.length - 1; i >= 0; i--) {
			sum += pmfs[i];
			survival[i] = sum;
		}
		return survival;
	}
	
	public static double hypergeometricTail(int nPop, int k, int n, int xHi) {
		double sum = 0.0D;
		// Adds P(X = i) for i from k down to xHi, the upper tail at or above xHi.
		for (int i = Math.max(k, xHi); i >= xHi; i--) {
			sum += hypergeometricPmf(nPop, k, n, i);
		}
		return sum;
	}
	
	public static double studentTPValue(double degFree, double stat) {
		if (Double.isNaN(stat)) {
			return Double.NaN;
		}
		if (degFree <= 0.0D) {
			return 1.0D;
		}
		// Colt's studentT is the lower-tail distribution; doubling it at -|stat| gives the
		// two-sided p-value.
		return 2.0D*Probability.studentT(degFree, -Math.abs(stat));
	}
	
	/**
	 * 
	 * @param ps array of bernoulli process probabilities
	 * @return array of probability of n successes (
	 * 	n = index)
	 */
	public static double[] bernoulliSumDistribution(double[] ps) {
		double[] dist = new double[ps.length + 1];
		dist[0] = 1.0;
		for (int i = 0; i < ps.length; i++) {
			double p = ps[i];
			double qProd = 1.0 - p;
			// j runs downward so dist[j] feeds dist[j+1] before being scaled by 1 - p. Example: ps
			// {0.5, 0.5} gives {0.5, 0.5, 0}, then {0.25, 0.5, 0.25}.
			for (int j = i; j >= 0; j--) {
				dist[j + 1] += p*dist[j];
				dist[j] *= qProd;
			}
		}
		return dist;
	}
	
	public static double[] logBernoulliSumDistribution(double[] ps) {
		double[] dist = new double[ps.length + 1];
		Arrays.fill(dist, Double.NEGATIVE_INFINITY);
		dist[0] = 0.0;
		for (int i = 0; i < ps.length; i++) {
			double logP = Math.log(ps[i]);
			double logQ = Math.log(1.0 - ps[i]);
			for (int j = i; j >= 0; j--) {
				dist[j + 1] = logSumExp(dist[j + 1], logP + dist[j]);
				dist[j] += logQ;
			}
		}
		return dist;
	}
	
	public static double logSumExp(double logA, double logB) {
		// ln(0) terms pass the other value through, avoiding the NaN of -infinity minus -infinity
		// below.
		if (Double.isInfinite(logA) && logA < 0.0) {
			return logB;
		}
		else if (Double.isInfinite(logB) && logB < 0.0) {
			return logA;
		}
		// Shifting both exponents by their midpoint keeps exp from overflowing; the offset is
		// added back after the log.
		double offset = 0.5*(logA + logB);
		return offset + Math.log(Math.exp(logA - offset) +
				Math.exp(logB - offset));
	}
	
	public static double bennettExponent(double t, double stDev, double sigma,
			double n) {
		double r = t*sigma*n/(sigma*stDev);
		double var = sigma*stDev;
		double b = var*((1 + r)*Math.log(1 + r) - r)/(n*n);
		return -b;
	}
	
	public static void main(String[] args) {
		double[] sig = new double[1000];
		Arrays.fill(sig, 1/3D);
		double[] dist = bernoulliSumDistribution(sig);
		double[] logDist = logBernoulliSumDistribution(sig);
		for (int i = 0; i < dist.length; i++) {
			System.out.println(i + "\t" + dist[i] + "\t" + Math.exp(logDist[i]) +
					"\t" + logDist[i]);
		}
	}
	
}

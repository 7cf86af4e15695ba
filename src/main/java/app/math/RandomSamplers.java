/*
 * Draws random integer splits and random real vectors with a fixed sum from one shared Random
 * seeded with 0, so every run gives the same sequence. randomPartition fills parts from last to
 * first, subtracting each drawn part from what remains, so the first part takes the remainder and
 * parts sum to n.
 */
package app.math;

import java.util.Random;

/**
 * Random samplers
 *
 */
public class RandomSamplers {

	private static Random random = new Random(0);
	
	public static int[] randomPartition(int n, int k) {
		int[] ans = new int[k];
		for (int m=k-1; m>=0; m--) {
			ans[m] = randomPart(n, m+1);
			n -= ans[m];
		}
		return ans;
	}
	
	/** Random size, between 0 and n, of the last part when splitting n into k parts
	 */
	private static int randomPart(int n, int k) {
		if (k==1) {
			return n;
		} else {
			double u = random.nextDouble();
			double total=1;
			int i=n;
			while (total > u && i >= 0) {
				total *= i / (i+k-1.0);
				i--;
			}
			return n - (i+1);
		}
	}

	public static double[] randomSimplex(int k, double sum) {
		double[] ans = new double[k];
		double sumk = sum;
		for (int i=k-1; i>0; i--) {
			double xi = sumk * powerRoot(random.nextDouble(), i);
			ans[i] = sumk - xi;
			sumk = xi;
		}
		ans[0] = sumk;
		return ans;
	}

	private static double powerRoot(double nextDouble, double i) {
		return Math.pow(nextDouble, 1.0/i);
	}
}

package app.math;

import app.util.Sorting;

public class MathUtil {

	public static double[] benjaminiHochberg(double[] pValues){
		
		int[] order = Sorting.argsort(pValues);
		
		int N = pValues.length;
		double[] dest = new double[N];
		double min = Double.POSITIVE_INFINITY;
		
		for(int i = N - 1; i >= 0; i--){
			// Scanning from the largest p, each result is p*N/rank capped by the running minimum,
			// which keeps results monotone. N = 4, rank 1, p 0.01 gives 0.04. Values are not
			// capped at 1.
			dest[order[i]] = Math.min(min, pValues[order[i]] * N / (i + 1.0));
			min = dest[order[i]];
		}
		
		return dest;
	}
	
	public static double[] benjaminiYekutieli(double[] pValues){
		double[] dest =benjaminiHochberg(pValues);
		double sum = 0;
		for(int i = pValues.length; i >= 1; i--){
			// Harmonic sum 1 + 1/2 + ... + 1/N.
			sum += 1. / i;
		}
		for(int i = 0; i < dest.length; i++){
			dest[i] = Math.min(1, dest[i] * sum);
		}
		return dest;
	}
	
	/**
	 * Holm's method for adjusting statistical significance levels. Destructive version.
	 */
	public static void holm(double[] pValues){
		double m = pValues.length;
		int[] order = Sorting.argsort(pValues);
		
		double v = 0;
		for(int i = 0; i < order.length; i++){
			double value = pValues[order[i]];
			if(!Double.isNaN(value)){
				// The running maximum from the smallest p keeps results monotone; each term is
				// capped at 1. NaN entries stay unchanged but still take a rank.
				v = Math.max(v, Math.min(1, (m - i) * value));
				pValues[order[i]] = v;
			}
		}
	}
	
	public static void hochberg(double[] pValues){
		double m = pValues.length;
		int[] order = Sorting.argsort(pValues);
		
		double v = 1;
		for(int i = order.length - 1; i >= 0; i--){
			double value = pValues[order[i]];
			if(!Double.isNaN(value)){
				// Uses (m - rank + 1)*p, as Holm does, with a running minimum from the top.
				v = Math.min(v, (m - i) * value);
				pValues[order[i]] = v;
			}
		}
	}
}

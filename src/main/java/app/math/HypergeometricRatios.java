/*
 * Computes hypergeometric probabilities as exact BigInteger fractions and, for each success count,
 * the total of all probabilities no larger than it. binomialCoefficient supplies the three counts
 * in hypergeometricRatio, and descendingProduct builds both its numerator and denominator.
 */
package app.math;

import app.util.StringString;

import java.math.BigInteger;

public class HypergeometricRatios {

	public static Fraction hypergeometricRatio(int total, int kTot, int kFav, int kPicked) {
		BigInteger successCountWays = binomialCoefficient(kFav, kPicked);
		BigInteger nonfavCountWays = binomialCoefficient(total - kFav, kTot - kPicked);
		BigInteger biggie = binomialCoefficient(total, kTot);
		return new Fraction(successCountWays.multiply(nonfavCountWays), biggie).normalize();
	}
	
	public static Fraction[] hypergeometricRatios(int total, int kTot, int kFav) {
		Fraction[] arr = new Fraction[kTot + 1];
		for (int k = 0; k <= kTot; k++) {
			arr[k] = hypergeometricRatio(total, kTot, kFav, k);
		}
		return arr;
	}
	
	public static Fraction[] cumulativeHypergeometricRatios(int total, int kTot, int kFav) {
		Fraction[] unnorm = hypergeometricRatios(total, kTot, kFav);
		int[] inds = StringString.comparableIndices(unnorm);
		Fraction[] norm = new Fraction[unnorm.length];
		
		Fraction sum = new Fraction(0);
		int sortInd = 0;
		for (int i = 0; i < inds.length; i++) {
			// Relies on inds listing positions in ascending order of value, so sortInd only moves
			// forward and all equal values join the sum before the first of them is stored.
			while (sortInd < inds.length && unnorm[inds[sortInd]].compareTo(unnorm[inds[i]]) <= 0) {
				sum = sum.add(unnorm[inds[sortInd]]);
				sortInd++;
			}
			sum.normalize();
			norm[inds[i]] = sum;
		}
		return norm;
	}
	
	/**
	 * calculates choose(n, k) = n!/k!(n - k)!
	 */
	public static BigInteger binomialCoefficient(int n, int k) {
		if (k > n) {
			return BigInteger.ZERO;
		}
		// Takes the smaller of k and n - k. Example: choose(5, 3) uses 2, giving 5*4/(2*1) = 10.
		int sym = Math.min(k, n - k);
		BigInteger numer = descendingProduct(n, sym);
		BigInteger denom = descendingProduct(sym, sym);
		return numer.divide(denom);
	}
	
	/**
	 * calculates n!/(n - k)! = (n - k + 1)*...*(n - 1)*n
	 */
	public static BigInteger descendingProduct(int n, int k) {
		BigInteger product = BigInteger.ONE;
		long smallProd = 1L; //kept below Integer.MAX_VALUE between factors,
		// so multiplying by an int factor cannot overflow the long
		for (int i = n; i > n - k; i--) {
			smallProd = smallProd*i;
			if (smallProd >= Integer.MAX_VALUE) {
				product = product.multiply(BigInteger.valueOf(smallProd));
				smallProd = 1L;
			}
		}
		product = product.multiply(BigInteger.valueOf(smallProd));
		return product;
	}
	
	
	
	
}

package app.nexus.io.affycel;

import app.util.ArrayUtils;
import app.util.Pair;
import app.util.SortUtils;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.RealMatrix;

/**
 * Calls one of three codes per sample by fitting three segments to the sorted signal contrasts.
 */
public class GenotypeCaller {
	
	final private static double scaleFactor = 2;
	final private static double asinhTwo = asinh(scaleFactor);
	final double bound = 20d;
	/**
	 * Prior covariance of the three levels: independent, each with variance 0.05.
	 */
	final RealMatrix noiseMatrix = new Array2DRowRealMatrix(new double[][] {{1,0,0},{0,1,0},{0,0,1}}).scalarMultiply(0.05);
	final double[] levels = new double[]{-0.65, 0, 0.65};
	final RidgeSolver model = new RidgeSolver(noiseMatrix, new ArrayRealVector(levels));
	
	public byte[] callGenotypes(float[] sigA, float[] sigB) {
		float[] haplotype = contrasts(sigA, sigB);
		int[] lookupTable = SortUtils.argsort(haplotype);
		// all samples, ordered by their contrast
		float[] sortedHaplotype = ArrayUtils.takeFloats(haplotype, lookupTable);
		// fit three contiguous segments to the sorted contrasts
		FitResult fit = segmentProfile(sortedHaplotype);
		// map each sorted position back to its original index and assign the code of its segment
		byte[] genotypesInLookupOrder = new byte[sigA.length];
		// Sorted positions are mapped back through the lookup table, so the output follows the
		// input sample order. Low, middle and high segments get 6, 8 and 7.
		for(int i = 0; i < fit.start; ++i)
			genotypesInLookupOrder[lookupTable[i]] = 6;
		for(int i = fit.start; i < fit.end; ++i)
			genotypesInLookupOrder[lookupTable[i]] = 8;
		for(int i = fit.end; i < genotypesInLookupOrder.length; ++i)
			genotypesInLookupOrder[lookupTable[i]] = 7;
		return genotypesInLookupOrder;
	}

	/**
	 * Computes the contrast (b - a) / (a + b) of each element pair, transformed by a scaled asinh.
	 */
	float[] contrasts(float[] a, float[] b) {
		float[] logit = new float[a.length];
		for(int i = 0; i < logit.length; ++i)
			logit[i] = contrast(a[i], b[i]);
		return logit;
	}

	float contrast(float a, float b) {
		// For non-negative a and b the ratio lies in [-1,1], and normalizedAsinh maps -1, 0 and 1
		// to -1, 0 and 1.
		return (float)normalizedAsinh((b-a)/(a+b));
	}
	
	double normalizedAsinh(double x) {
		return asinh(x*scaleFactor)/asinhTwo;
	}
	
	static double asinh(double x) {
		return Math.log(x + Math.sqrt(x*x + 1));
	}
	
	/**
	 * Fits three contiguous segments to the values, starting from breakpoints derived from the prior levels,
	 * then repeatedly deriving new breakpoints from the latest fit for as long as the cost increases.
	 * This method assumes input is sorted.
	 */
	FitResult segmentProfile(float[] values) {
		SegmentFitter f = new SegmentFitter(model, values);
		// zero-size segments yield the prior variance
		Pair<Integer,Integer> index_edges = f.indexRange(levels, f.shrinkEstimate(new int[]{0,0,0}, new double[]{0,0,0}));
		// The first breakpoints come from the prior levels -0.65, 0 and 0.65.
		FitResult current = f.fitSegment(index_edges.first, index_edges.second);
		while(true) {
			index_edges = f.indexRange(current.estimate, current.shrink);
			FitResult challenger = f.fitSegment(index_edges.first, index_edges.second);
			// Cost must rise strictly and fitSegment depends only on (min,max), so no split
			// repeats and the loop ends.
			if(challenger.cost > current.cost)
				current = challenger;
			else break;
		}
		return current;
	}

}

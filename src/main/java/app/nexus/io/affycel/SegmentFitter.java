/*
 * Scores a split of sorted values into three contiguous segments [0,min), [min,max) and [max,n)
 * using prefix sums, so each fit costs a few lookups plus one RidgeSolver call. Segment means come
 * from the solver, spreads are shrunk toward a fixed prior, and the cost is a Gaussian
 * log-likelihood. indexRange turns means and spreads back into breakpoints at the crossings of
 * neighbouring densities; values must be sorted ascending for both the binary search and
 * contiguous segments.
 */
package app.nexus.io.affycel;

import app.util.Pair;

import java.util.Arrays;

class SegmentFitter {
	
	RidgeSolver solver;
	float[] values;
	/**
	 * values_sum[i] is the total of the first i values, so entry 0 is 0 and any segment total is
	 * one subtraction.
	 */
	double[] values_sum, values_sum_sq;
	
	SegmentFitter(RidgeSolver solver, float[] values) {
		this.solver = solver;
		this.values = values;

		// prefix sums of the values and of their squares
		this.values_sum = new double[values.length+1];
		this.values_sum_sq = new double[values.length+1];
		for(int i = 0; i < values.length; ++i) {
			double v = values[i];
			values_sum[i+1] = values_sum[i] + v;
			values_sum_sq[i+1] = values_sum_sq[i] + v*v;
		}
	}

	/**
	 * Requires 0 <= min <= max <= values.length: with 10 values, min 3 and max 7 give segment
	 * sizes 3, 4 and 3.
	 */
	FitResult fitSegment(int min, int max) {
		int[] segment_size = new int[]{min, max-min, values.length - max};
		double[] sums = new double[]{
			values_sum[min], 
			values_sum[max] - values_sum[min], 
			values_sum[values_sum.length-1] - values_sum[max]
		};
		double[] sqrs = new double[]{
			values_sum_sq[min], 
			values_sum_sq[max] - values_sum_sq[min], 
			values_sum_sq[values_sum_sq.length-1] - values_sum_sq[max]
		};
		double[] estimate = solver.solveDiagonal(segment_size, sums);
		double[] variance = new double[3];
		for(int i = 0; i < 3; ++i)
			variance[i] = segment_size[i]*estimate[i]*estimate[i] - 2*estimate[i]*sums[i] + sqrs[i];
		double[] shrink = shrinkEstimate(segment_size, variance);
		double cost = segmentCost(segment_size, shrink, variance);
		return new FitResult(cost, min, max, estimate.clone(), shrink.clone());
	}

	/**
	 * Sum over segments of the Gaussian log-likelihood using the shrunk variance; larger values
	 * mean a better fit.
	 */
	double segmentCost(int[] size, double[] var, double[] sqr_diff) {
		double sum = 0;
		for(int i = 0; i < size.length; ++i)
			sum += - size[i]*Math.log(2*Math.PI*var[i])/2 - sqr_diff[i]/(2*var[i]);
		return sum;
	}

	/**
	 * Shrinks the per-segment variance toward a fixed prior variance, weighted by the segment size.
	 */
	double[] shrinkEstimate(int[] size, double[] variance) {
		// With the prior weight 80 and variance 0.030, an empty segment gives 2.4/80 = 0.030, and
		// a 20-item segment with residual 0.5 gives 2.9/100 = 0.029.
		int sigma_prior = 80;
		double var_prior = 0.030;
		double[] shrink = new double[3];
		for(int i = 0; i < 3; ++i) {
			double sample_shrink = sigma_prior + size[i];
			shrink[i] = (sigma_prior*var_prior + variance[i])/sample_shrink;
		}
		return shrink;
	}

	Pair<Integer,Integer> indexRange(double[] values, double[] var) {
		Pair<Double,Double> edges = quadraticRoots(values, var);
		int min = insertionIndex(edges.first);
		int max = insertionIndex(edges.second);
		return Pair.of(min,max);
	}

	/**
	 * Finds the intersections between the probability density functions of the posterior estimates of the distribution of values.
	 * Note this method only finds intersections between probability density functions which represent neighboring elements
	 *  from the estimate array.
	 */
	Pair<Double,Double> quadraticRoots(double[] means, double[] sigma) {
		double[] a = new double[sigma.length];
		double[] c = new double[sigma.length];
		for(int i = 0; i < sigma.length; ++i) {
			// a is 1/(2v) and c is half the log of 2v, so a*x^2 - 2*a*m*x + a*m^2 + c is a
			// negative log density up to a constant common to all three.
			a[i] = 1/(2*sigma[i]);
			c[i] = -0.5*Math.log(a[i]);
		}
		Pair<Double,Double> low_edge = QuadraticSolver.solveShifted(
				a[0], -2*a[0]*means[0], a[0]*means[0]*means[0] + c[0], 
				a[1], -2*a[1]*means[1], a[1]*means[1]*means[1] + c[1]);
		Pair<Double,Double> high_edge = QuadraticSolver.solveShifted(
				a[2], -2*a[2]*means[2], a[2]*means[2]*means[2] + c[2], 
				a[1], -2*a[1]*means[1], a[1]*means[1]*means[1] + c[1]);
		// Each boundary must lie between the two neighbouring means; a null result or a root
		// outside that range falls back to their midpoint.
		double min_edge = clampRoot(low_edge, means[0], means[1]);
		double max_edge = clampRoot(high_edge, means[1], means[2]);
		return Pair.of(min_edge, max_edge);
	}
	
	private double clampRoot(Pair<Double, Double> seg, double rangeMin, double rangeMax) {
		if(seg == null)
			return (rangeMin + rangeMax)/2;
		double chosen;
		double a = seg.first;
		double b = seg.second;
		if(rangeMin <= a && a <= rangeMax)
			chosen = a;
		else if(rangeMin <= b && b <= rangeMax)
			chosen = b;
		else
			chosen = (rangeMin + rangeMax)/2;
		return chosen;
	}

	private int insertionIndex(double value) {
		// An absent value yields the insertion point; among equal values binarySearch may return
		// any matching index.
		int i = Arrays.binarySearch(values, (float)value);
		if(i<0) i = -i-1;
		return i;
	}

}

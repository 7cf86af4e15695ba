/*
 * Averages quantile curves over many arrays and maps arrays onto a reference curve. accumulate
 * samples evenly spaced quantiles of each array's finite values by linear interpolation, adds them
 * to sums and counts the array; average divides by that count. mapToQuantiles replaces each finite
 * value by the reference quantile at its rank, while mapSubsetToQuantiles anchors the curve on a
 * subset of indices and maps every finite value piecewise linearly between those anchors.
 */
package app.math;

import app.util.Numbers;
import app.util.Sorting;

public class QuantileMapper {

	/**
	 * Running total per quantile position, index 0 the minimum and the last index the maximum.
	 */
	final double[] sums;
	/**
	 * Number of arrays that had at least one finite value.
	 */
	int count = 0;
	
	public QuantileMapper(int n) {
		sums = new double[n];
	}
	
	public void accumulateDoubles(double[] arr) {
		float[] outArr = new float[arr.length];
		for (int i=0; i < arr.length; i++) {
			outArr[i] = (float)arr[i];
		}
		accumulate(outArr);
	}
	
	public void accumulate(float[] arr) {
		int[] inds = Sorting.argsort(arr);
		int subsetEnd = inds.length;
		// Non-finite entries are trimmed from both ends of the sorted order, leaving the run of
		// finite values between them.
		while (subsetEnd > 0 && !Numbers.isFinite(arr[inds[subsetEnd - 1]])) {
			subsetEnd--;
		}
		int subsetStart = 0;
		while (subsetStart < subsetEnd && !Numbers.isFinite(arr[inds[subsetStart]])) {
			subsetStart++;
		}
		double subsetSize = subsetEnd - subsetStart;
		if (subsetSize <= 0) {
			return;
		}
		else if (subsetSize == 1) {
			for (int i=0; i < sums.length; i++) {
				sums[i] += arr[inds[subsetStart]];
			}
		}
		else {
			sums[0] += arr[inds[subsetStart]];
			// Example: 5 quantiles over 10 finite values give scale 9/4 = 2.25, so quantile 1
			// takes 0.75 of the third smallest value plus 0.25 of the fourth.
			double scale = (subsetSize - 1.0)/(sums.length - 1.0);
			for (int i=1; i < sums.length - 1; i++) {
				double ind = subsetStart + scale*i;
				int low = (int)Math.floor(ind);
				int high = low + 1;
				double mix = ind - low;
				sums[i] += (1.0 - mix)*arr[inds[low]] + mix*arr[inds[high]];
			}
			sums[sums.length - 1] += arr[inds[subsetEnd - 1]];
		}
		count++;
	}

	public float[] average() {
		float[] arr = new float[sums.length];
		for (int i = 0; i < arr.length; i++) {
			// With nothing accumulated count is 0 and every entry becomes NaN.
			arr[i] = (float)(sums[i]/count);
		}
		return arr;
	}
	
	public static void mapToQuantiles(float[] referenceQuants, float[] outValues) {
		int[] inds = Sorting.argsort(outValues);
		int subsetStart = 0;
		while (subsetStart < inds.length && !Numbers.isFinite(outValues[inds[subsetStart]])) {
			subsetStart++;
		}
		int subsetEnd = inds.length;
		while (subsetEnd > 0 && !Numbers.isFinite(outValues[inds[subsetEnd - 1]])) {
			subsetEnd--;
		}
		if (subsetEnd <= subsetStart) {
			return;
		}
		// Example: 3 finite values and 5 reference quantiles give scale 2, so ranks 0 and 1 take
		// entries 0 and 2 and the largest takes entry 4. A single finite value skips the loop and
		// takes the top entry.
		double scale = (referenceQuants.length - 1.0)/(subsetEnd - subsetStart - 1);
		for (int ind = subsetStart; ind < subsetEnd - 1; ind++){
			double log = scale*(ind - subsetStart);
			int low = (int)Math.floor(log);
			int high = low + 1;
			double mix = log - low;
			float outV = (float)((1.0 - mix)*referenceQuants[low] +
					mix*referenceQuants[high]);
			outValues[inds[ind]] = outV;
		}
		outValues[inds[subsetEnd - 1]] = referenceQuants[referenceQuants.length
		                                                 - 1];
	}
	
	public static void mapSubsetToQuantiles(float[] referenceQuants,
			float[] values, int[] subsetInds) {
		int[] subInds;
		{
			int[] inds = subsetInds;
			// The copy is sorted, so the caller's subsetInds is left as it was.
			inds = inds.clone();
			Sorting.sort(inds, Sorting.comparatorFor(values));
			subInds = inds;
		}
		int subsetStart = 0;
		while (subsetStart < subInds.length && !Numbers.isFinite(values[subInds[subsetStart]])) {
			subsetStart++;
		}
		int subsetEnd = subInds.length;
		while (subsetEnd > 0 && !Numbers.isFinite(values[subInds[subsetEnd - 1]])) {
			subsetEnd--;
		}
		/*
		 * each run of subset values is mapped linearly onto the matching
		 * segment of the reference quantiles
		 */
		double scale = (referenceQuants.length - 1.0)/(subsetEnd - subsetStart - 1.0);
		
		int[] inds = Sorting.argsort(values);
		int outValuesStart = 0;
		while (outValuesStart < inds.length && !Numbers.isFinite(values[inds[outValuesStart]])) {
			outValuesStart++;
		}
		int outValuesEnd = inds.length;
		while (outValuesEnd > 0 && !Numbers.isFinite(values[inds[outValuesEnd - 1]])) {
			outValuesEnd--;
		}
		float prevInPoint = Float.NaN;
		float prevOutPoint = Float.NaN;
		int outValueInd = outValuesStart;
		for (int ind = subsetStart; ind < subsetEnd - 1; ind++) {
			// A run of equal subset values collapses to its last position, so each distinct value
			// gives one anchor.
			while (ind < subsetEnd - 2 && values[subInds[ind]] == values[subInds[ind + 1]]) {
				ind++;
			}
			float inPoint = values[subInds[ind]];
			double log = scale*(ind - subsetStart);
			int low = (int)Math.floor(log);
			// Prints the interpolation state to standard error when the position reaches the last
			// reference entry.
			if (low >= referenceQuants.length - 1) {
				System.err.println("subInd  = " + ind);
				System.err.println("subsetStart = " + subsetStart);
				System.err.println("subsetEnd = " + subsetEnd);
				System.err.println("scale = " + scale);
				System.err.println("log = " + log);
				System.err.println("low = " + low);
			}
			int high = low + 1;
			double mix = log - low;
			float outPoint = (float)((1.0 - mix)*referenceQuants[low] +
					mix*referenceQuants[high]);
			// On the first anchor previous and current points are equal, so slope gives 0 and
			// intercept the anchor's output: every value up to the smallest subset value maps to
			// that output.
			if (Float.isNaN(prevInPoint)) {
				prevInPoint = inPoint;
				prevOutPoint = outPoint;
			}
			int outValueEnd = outValueInd;
			// inds walks all finite values in ascending order; unmapped values at or below the
			// current anchor take the line from the previous anchor to this one.
			while (outValueEnd < outValuesEnd &&
					values[inds[outValueEnd]] <= inPoint) {
				outValueEnd++;
			}
			//convert the range of values to the new range [prevOutPoint, outPoint)
			double slope = slope(prevInPoint, inPoint, prevOutPoint, outPoint);
			double intercept = intercept(prevInPoint, inPoint, prevOutPoint, outPoint);
			while (outValueInd < outValueEnd) {
				values[inds[outValueInd]] = (float)(slope*values[inds[outValueInd]] +
						intercept);
				outValueInd++;
			}
			prevInPoint = inPoint;
			prevOutPoint = outPoint;
		}
		// The loop stops before the largest subset value, so values above the last anchor it
		// handled remain.
		if (outValueInd < outValuesEnd) {
			//map the values up to the largest subset value onto the last segment,
			// then set everything above it to the top reference quantile
			double inPoint = values[subInds[subsetEnd - 1]];
			double outPoint = referenceQuants[referenceQuants.length - 1];
			double slope = slope(prevInPoint, inPoint, prevOutPoint, outPoint);
			double intercept = intercept(prevInPoint, inPoint, prevOutPoint, outPoint);
			while (outValueInd < outValuesEnd && values[inds[outValueInd]] <= inPoint) {
				values[inds[outValueInd]] = (float)(slope*values[inds[outValueInd]] +
						intercept);
				outValueInd++;
			}
			while (outValueInd < outValuesEnd) {
				values[inds[outValueInd]] = (float)outPoint;
				outValueInd++;
			}
		}
		
		
		
	}
	
	/**
	 * Example: the line through (1, 10) and (3, 20) has slope 5 and intercept (10*3 - 1*20)/2 = 5.
	 */
	private static double slope(double lowIn, double highIn, double lowOut, double highOut) {
		if (lowIn == highIn) {
			return 0.0D;
		}
		return (highOut - lowOut)/(highIn - lowIn);
	}

	
	private static double intercept(double lowIn, double highIn, double lowOut, double highOut) {
		// Equal inputs collapse the line to a constant at the midpoint of the two outputs.
		if (lowIn == highIn) {
			return 0.5D*(lowOut + highOut);
		}
		return (lowOut*highIn - lowIn*highOut)/(highIn - lowIn);
	}
}

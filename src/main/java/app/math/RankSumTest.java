package app.math;

import app.util.Sorting;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cumulative estimate over sorted, labeled scores, with a chi-square test comparing two
 * such estimates.
 */
public class RankSumTest {

	/**
	 * One group of equal scores, in ascending score order.
	 */
	public static class Bucket{
		//previousCumulative is the cumulative probability for elements before this bucket's rank.
		public final double previousCumulative;
		//total is the number of elements at this rank or after it.
		public final int total;
		//the value of this rank
		public final double value;
		//the number of true tests in this rank.
		public final int trueCount;
		//the number of false tests in this rank.
		public final int falseCount;
		
		public final double falseFraction;
		
		/**
		 * cumulative is the cumulative probability for this and preceding elements
		 * in the ranking of the population represented by the buckets.
		 * defined recursively cumulative = previousCumulative * (1 - falseFraction)
		 */
		public final double cumulative;
		
		/**
		 * The number of elements whose values come (strictly) after this value.
		 */
		public final int remaining;
		
		private Bucket(double previousCumulative, int total, double value, int trueCount, int falseCount){
			this.previousCumulative = previousCumulative;
			this.total = total;
			this.value = value;
			this.trueCount = trueCount;
			this.falseCount = falseCount;
			// total is never 0 from the constructor, since each bucket holds at least one element.
			this.falseFraction = (falseCount / (1. * total));
			this.cumulative = previousCumulative * (1 - falseFraction);
			this.remaining = total - trueCount - falseCount;
		}
	}
	
	public final List<Bucket> buckets;
	
	/**
	 * Initialize from a list of sampled scores and label
	 */
	public RankSumTest(double[] scores, boolean[] labels){
		if(scores == null || labels == null || scores.length == 0 || 
				labels.length != scores.length) throw new IllegalArgumentException();
		
		int[] order = Sorting.argsort(scores);
		
		int remaining = scores.length;
		double sum = 1;
		List<Bucket> list = new ArrayList<Bucket>(scores.length);
		
		for(int i = 0; i < order.length;){
			double value = scores[order[i]];
			int trueCount = 0, falseCount = 0;
			
			// Groups ties by exact equality, so all equal scores share one bucket.
			while( i < order.length && scores[order[i]] == value){
				if(labels[order[i]]) trueCount++;
				else falseCount++;
				i++;
			}
			
			// Scores 1, 1, 2 labelled false, true, false give cumulative 2/3 with remaining 1,
			// then cumulative 0.
			Bucket bucket = new Bucket(sum, remaining, value, trueCount, falseCount);
			list.add(bucket);
			sum = bucket.cumulative;
			remaining = bucket.remaining;
		}
		this.buckets = Collections.unmodifiableList(list);
	}
	
	public Bucket bucket(int index){ return buckets.get(index); }
	
	public Bucket lastBucket(){ return buckets.get(buckets.size() - 1); }
	
	/**
	 * Merges both bucket lists by value. It sums this list's observed false counts against their
	 * expected share, with hypergeometric variance.
	 */
	public double chiSquare(RankSumTest that){
		List<Bucket> bucketsV = this.buckets;
		List<Bucket> bucketsW = that.buckets;
		
		if(bucketsV.size() == 0 || bucketsW.size() == 0) return 1;
		
		int bucketVIndex = 0;
		int bucketWIndex = 0;
		
		double observedCount = 0;
		double expectedCount = 0;
		
		//variance
		double varSum = 0;
		
		while(bucketVIndex < bucketsV.size() && bucketWIndex < bucketsW.size()){
			Bucket bucketV = bucketsV.get(bucketVIndex);
			Bucket bucketW = bucketsW.get(bucketWIndex);
			double currentValue = Math.min(bucketV.value, bucketW.value);
			
			double countV =0, countW = 0;
			// On equal values both lists advance together.
			if(bucketV.value == currentValue){
				countV = bucketV.falseCount;
				bucketVIndex++;
			}
			if(bucketW.value == currentValue){
				countW = bucketW.falseCount;
				bucketWIndex++;
			}

			// Uses the totals of both current buckets even when only one holds currentValue.
			double totes = bucketV.total + bucketW.total;
			double totesFalse = countV + countW;
			
			expectedCount += bucketV.total * (totesFalse / totes);
			observedCount += countV;
			
			// Skips the variance term when totes is 1, which would divide by zero.
			if(totes > 1){
				varSum += totesFalse * (bucketV.total / totes) * (bucketW.total / totes) * (totes - totesFalse) / (totes - 1);
			}
		}
		
		// Leftover buckets add equal amounts to observed and expected, so the difference is
		// unchanged.
		for(int i = bucketVIndex; i < bucketsV.size(); i++){
			expectedCount += bucketsV.get(i).falseCount;
			observedCount += bucketsV.get(i).falseCount;
		}
		// A zero varSum yields an infinite or NaN statistic.
		return (observedCount - expectedCount) * (observedCount - expectedCount) / varSum;
	}
	
	public double pValue(RankSumTest that){
		return chiSquarePValue(this.chiSquare(that));
	}
	
	public static double chiSquarePValue(double chi){
		// Upper tail of chi-square with one degree of freedom.
		return Probability.chiSquareComplemented(1, chi);
	}
	
	public double median(){
		for(Bucket bucket : buckets){
			// Returns the first value where the estimate drops to 0.5 or below, or infinity if it
			// never does.
			if(bucket.cumulative <= 0.5) return bucket.value;
		}
		return Double.POSITIVE_INFINITY;
	}
	
}

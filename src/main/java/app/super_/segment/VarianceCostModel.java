/*
 * Splits a series with a penalty-based segmenter and replaces each value by its segment's median.
 * It also derives a noise-scaled variance threshold from differences between neighboring values.
 */
package app.super_.segment;

import app.segmentation.MeanAggregator;
import genome.model.RegionList;
import genome.model.SegmentStats;
import bd.cgh.segment.Segmenter;
import app.util.Sorting;

import cern.jet.stat.Probability;

import java.util.Arrays;

public class VarianceCostModel extends MeanAggregator {
   private final double penalty;

   public VarianceCostModel(double scale, int minLength, double penalty) {
      super(scale, minLength);
      this.penalty = penalty;
   }

   @Override
   protected double[] toValues(RegionList<Double> series) {
      double[] values = SegmentStats.toValues(series);
      return segmentMeans(values, Segmenter.segmentByPenalty(values, penalty));
   }

   /**
    * Half the mean squared neighbor difference estimates the noise variance, which is then scaled
    * by the squared two-sided normal quantile. For example, alpha 0.05 gives z near 1.96, so the
    * result is about 3.84 times that variance.
    */
   public static double segmentVariance(RegionList<Double> series, double alpha) {
      double noiseVariance = meanSquaredDiff(series) / 2;
      double z = Math.abs(Probability.normalInverse(alpha / 2));
      return noiseVariance * z * z;
   }

   private static double meanSquaredDiff(RegionList<Double> series) {
      double sum = 0;
      int pairs = 0;
      // Pairs (0,1) and (2,3) never overlap, and an odd last element is skipped. With fewer than
      // two elements, pairs stays zero and the result is NaN.
      for (int i = 0; i < series.size() - 1; i += 2) {
         double diff = series.get(i + 1).getValue() - series.get(i).getValue();
         sum += diff * diff;
         pairs++;
      }
      return sum / pairs;
   }

   /**
    * Each pair of consecutive breakpoints bounds a half-open segment. Breakpoints {0,3,5} over
    * values {1,2,9,4,4} give {2,2,2,4,4}; positions before the first or after the last breakpoint
    * stay 0.
    */
   private double[] segmentMeans(double[] values, int[] breakpoints) {
      // estimate the center of each segment
      double[] centers = new double[values.length];
      for (int i = 1; i < breakpoints.length; i++) {
         double median = rangeMedian(values, breakpoints[i - 1], breakpoints[i]);
         Arrays.fill(centers, breakpoints[i - 1], breakpoints[i], median); // [i-1,i)
      }
      return centers;
   }

   private double rangeMedian(double[] values, int from, int to) {
      double[] range = new double[to - from];
      System.arraycopy(values, from, range, 0, to - from);
      return Sorting.median(range);
   }
}

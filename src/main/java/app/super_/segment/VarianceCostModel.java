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
      double[] ds = SegmentStats.toValues(series);
      return segmentMeans(ds, Segmenter.segmentByPenalty(ds, penalty));
   }

   public static double segmentVariance(RegionList<Double> series, double alpha) {
      double d1 = meanSquaredDiff(series) / 2;
      double abs = Math.abs(Probability.normalInverse(alpha / 2));
      return d1 * abs * abs;
   }

   private static double meanSquaredDiff(RegionList<Double> series) {
      double d = 0;
      int i = 0;
      for (int i1 = 0; i1 < series.size() - 1; i1 += 2) {
         double d1 = series.get(i1 + 1).getValue() - series.get(i1).getValue();
         d += d1 * d1;
         i++;
      }
      return d / i;
   }

   private double[] segmentMeans(double[] ds, int[] is) {
      // estimate the center of each segment
      double[] ds1 = new double[ds.length];
      for (int i = 1; i < is.length; i++) {
         double median = rangeMedian(ds, is[i - 1], is[i]);
         Arrays.fill(ds1, is[i - 1], is[i], median); // [i-1,i)
      }
      return ds1;
   }

   private double rangeMedian(double[] ds, int i, int i1) {
      double[] ds1 = new double[i1 - i];
      System.arraycopy(ds, i, ds1, 0, i1 - i);
      return Sorting.median(ds1);
   }
}

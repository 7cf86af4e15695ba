/*
 * Computes two-group statistics for one split of sample values: the mean of the samples in the
 * given set, the mean of the remaining samples, and a spread from each value's squared distance to
 * its own group's mean. The p-value comes from the supplied distribution cache. All work happens
 * in the constructor, and the accessors only return stored fields. qValue returns whatever was
 * last passed to setQValue, or 0 before any call.
 */
package bd.nexus.ui.comparison.continuous;

import java.util.Map;
import java.util.Set;

import nexus.data.Sample;

public class ContinuousResultImpl implements ContinuousResult {
   double inMean;
   double outMean;
   int inCount;
   int outCount;
   double stdDev;
   private double pValue;
   private double cutoff;
   
   ContinuousResultImpl(Set<Sample> in, Map<Sample, Double> values, DistributionCache mannWhitney) {
      inCount = in.size();
      // Assumes every member of in is also a key of values; with 10 values and 4 samples in the
      // set, outCount is 6.
      outCount = values.size() - inCount;
      
      double inSum = 0;
      double outSum = 0;
      for (Sample sample : values.keySet()) {
         if (in.contains(sample)) {
            inSum += values.get(sample);
         }
         else {
            outSum += values.get(sample);
         }
      }
      inMean = inSum / in.size();
      // When every sample is in the set this is 0/0, giving NaN, which min and max test for; an
      // empty set makes inMean NaN the same way.
      outMean = outSum / (values.size() - in.size());
      
      // Squared distances of each value from the mean of its own group
      double distances = 0;
      for (Sample sample : values.keySet()) {
         double mean = in.contains(sample) ? inMean : outMean;
         double value = values.get(sample);
         distances += (mean - value) * (mean - value);
      }
      // Divides by the total sample count, not per group: squared distances summing to 8 over 8
      // samples give a stdDev of 1.
      stdDev = Math.sqrt(distances / values.size());
      pValue = mannWhitney.cumulativeProbability(in.size(), distances);
   }
   
   @Override
   public double min() {
      // outMean is NaN when every sample is in the group
      if (Double.isNaN(outMean)) {
         return inMean - stdDev;
      }
      else {
         // Spans both means widened by one stdDev: with inMean 2, outMean 5 and stdDev 1, min is 1
         // and max is 6.
         return Math.min(inMean, outMean) - stdDev; 
      }
   }
   
   @Override
   public double max() {
      if (Double.isNaN(outMean)) {
         return inMean + stdDev; 
      }
      else {
         return Math.max(inMean, outMean) + stdDev;
      }
   }
   
   @Override
   public double pValue() {
      return pValue;
   }

   @Override
   public void setQValue(double cutoff) {
      this.cutoff = cutoff;
   }
   
   @Override
   public double qValue() {
      return cutoff;
   }
   
   @Override
   public double meanIn() {
      return inMean;
   }

   @Override
   public double meanOut() {
      return outMean;
   }

   @Override
   public int inCount() {
      return inCount;
   }

   @Override
   public int outCount() {
      return outCount;
   }

   @Override
   public double stdDev() {
      return stdDev;
   }
}

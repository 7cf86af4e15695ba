/*
 * Assigns each strand region a p-value by testing the mean of the values inside it against zero
 * under a Gaussian assumption. Noise variance is estimated once from moving-average-detrended
 * values per chromosome. A forward-only scanner maps each strand region to a range of the value
 * series. The tail probability is then scaled by the count of same-length windows and capped at 1.
 */
package bd.nexus.significance;

import app.util.ArrayUtils;
import app.util.IntArrayList2;
import app.util.Numbers;
import app.util.Pair;
import genome.model.SegmentStats;
import genome.model.RegionList;
import genome.valregs.ArrayValue;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;

import cern.jet.stat.Probability;

/**
 * Gaussian p-value zero based
 */
public class GaussianSignificance implements SignificanceMethod {

    @Override
    public String getName() { return "Zero based Gaussian"; }

    @Override
    public double[] compute(RegionMap<Integer> strands, RegionMap<ArrayValue> values) {

        RegionList<Double> valueSeries = SegmentStats.toDoubleRegions(values.allRegions());

        final double meanSquaredDetrended = meanSquaredDetrended(valueSeries);
        final double stdev = Math.sqrt(meanSquaredDetrended);

        RegionList strandRegions = strands.allRegions();
        double[] p = new double[strandRegions.size()];

        RangeScanner scan = new RangeScanner(valueSeries);

        int[] chomLength = new int[values.maxChromosome() + 1];
        for (int i = 0; i < chomLength.length; i++)
            chomLength[i] = values.regionsOf(i).size();

        for (int i = 0; i < strandRegions.size(); i++) {
            Region reg = strandRegions.get(i);
            // The half-open index range [first, second) still counts NaN values that extractValues
            // later drops.
            Pair<Integer, Integer> range = scan.scanRange(reg.getRange());
            int length = range.second - range.first;

            double[] ratios = extractValues(valueSeries, range.first, range.second);

            double mean = ArrayUtils.mean(ratios);

            if (!Numbers.isFinite(mean)) {
                p[i] = 1.;
                continue;
            }

            //conversion of average ratio to p-value using gaussian distribution assumption
            double Zscore = mean / Math.sqrt(meanSquaredDetrended / ratios.length);

            // A positive strand value tests the upper tail, Phi(-Z); any other value tests the
            // lower tail, Phi(Z).
            double sign = ((Integer) reg.getValue()).intValue() > 0 ? -1 : 1;

            double len = 0; // accumulate expected number of occurrences of the pattern

            // Counts the windows of this length on each chromosome; for example, 10 regions with
            // length 3 add 8.
            for (int j = 0; j < chomLength.length; j++)
                if (chomLength[j] >= length)
                    len += 1 + (chomLength[j] - length);

            // make sure the value is not greater than 1
            p[i] = Math.min(1., len * Probability.normal(sign * Zscore));

        }

        return p;
    }


    /**
     * Pools squared residuals across chromosome segments and divides by the total NaN-free count.
     * A segment shorter than the window adds no squares but is still counted, and an empty series
     * yields 0/0.
     */
    private double meanSquaredDetrended(RegionList<Double> valueSeries) {
        /// find all chromosome breakpoints
        IntArrayList2 afterChromosome = findBreakpoints(valueSeries);

        double meanSquared = 0;
        double length = 0;

        for (int i = 1; i < afterChromosome.size(); i++) {
            double[] ratios = extractValues(valueSeries, afterChromosome.get(i - 1), afterChromosome.get(i));

            double[] detrended = movingAverageDetrend(ratios, 25);

            double sumOfSquares = sumOfSquares(detrended);

            meanSquared += sumOfSquares;
            length += ratios.length;
        }


        return meanSquared / length;
    }


    private static double[] extractValues(RegionList<Double> valueSeries, int start, int end) {

        double[] data = new double[end - start];
        for (int i = start; i < end; i++)
            data[i - start] = valueSeries.get(i).getValue();

        return ArrayUtils.dropNaNDoubles(data);
    }

    public static double sumOfSquares(double[] array) {
        double sum = 0;
        for (double v : array)
            sum += v * v;
        return sum;
    }

    /**
     * Subtracts the width-wide window mean from each window's centre element, giving array.length
     * - width + 1 results; for example, width 3 over [1,2,6] gives 2 - 3 = -1.
     */
    public static double[] movingAverageDetrend(double[] array, int width) {

        if (array.length - width < 0) {
            return new double[0];
        }

        double[] result = new double[array.length - width + 1];

        int offset = width / 2;

        double acc = 0;
        for (int i = 0; i < width; i++) acc += array[i];

        result[0] = array[offset] - acc / width;

        for (int i = 1; i < result.length; i++) {
            // Slides the window by adding the entering element and removing the leaving one.
            acc += array[i + width - 1] - array[i - 1];
            result[i] = array[i + offset] - acc / width;
        }

        return result;
    }


    /**
     * Boundaries are 0, each index whose chromosome differs from the previous one, then size, so
     * each consecutive pair delimits one chromosome's run.
     */
    private IntArrayList2 findBreakpoints(RegionList<Double> valueSeries) {
        IntArrayList2 afterChromosome = new IntArrayList2();

        afterChromosome.append(0);
        for (int i = 1; i < valueSeries.size(); i++)
            if (valueSeries.get(i - 1).getChromosome() != valueSeries.get(i).getChromosome())
                afterChromosome.append(i);

        afterChromosome.append(valueSeries.size());
        return afterChromosome;
    }

    private static class RangeScanner {

        int position = 0;

        RegionList series;


        public RangeScanner(RegionList series) {
            this.series = series;
            this.position = 0;
        }

        /**
         * Skips regions before the start, then regions before the end. Because position persists
         * between calls, each call must ask for a region further along.
         */
        public Pair<Integer, Integer> scanRange(GenomicRange region) {
            while (position < series.size() && series.get(position).getRange().isBefore(region.getChromosome(), region.getStart()))
                position++;

            int start = position;

            while (position < series.size() && series.get(position).getRange().isBefore(region.getChromosome(), region.getEnd()))
                position++;

            int end = position;

            return Pair.of(start, end);
        }


    }

}

/*
 * Turns ratio regions into per-segment value pairs through the hooks of PairAggregator.
 * onSegmentsReady sees all segments first and fits a SegmentModel from per-chromosome density
 * estimates and a noise estimate. segmentGroup then uses that model to fold each group's values
 * and passes them to buildRegions, while summarizeRun reduces one run from begin up to end into a
 * pair. The model is set only in onSegmentsReady, so segmentGroup on non-empty input relies on
 * that hook having run first.
 */
package app.nexus.process;

import genome.model.RegionList;
import app.segmentation.PairAggregator;
import app.util.ArrayUtils;
import app.util.DoubleList;
import app.util.Numbers;
import app.util.Pair;
import genome.model.RegionSet;
import genome.model.SegmentStats;
import genome.valregs.RegionMap;
import bd.cgh.segment.ValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Summarizes segments into value pairs using a segment model fitted to the data.
 */
public class SegmentSummarizer extends PairAggregator
{
    private final SegmentContext config;
    private SegmentModel model;

    public SegmentSummarizer(SegmentContext config) {
        super(1000.0 * config.region.frequency, config.region.count);
        this.config = config;
    }

    @Override
    protected void onSegmentsReady(RegionMap<ValuePair> ratios) {
        Pair densities = DensityProfiler.estimateDensity(toValueLists(ratios), 100);
        // The noise estimate uses only values above minorFrequency; see meanSquaredJump.
        double minVariance = meanSquaredJump(ratios, config.region.minorFrequency);
        model = new SegmentModel(config, densities, minVariance);
    }

    private static List<List<Double>> toValueLists(RegionMap<ValuePair> map) {
        final List<List<Double>> chromo = new ArrayList<>();
            for (Integer id: map.chromosomeIds()) {  // each chromosome
                chromo.add(ValuePair.toList(map.regionsOf(id)));
            }
        return chromo;
    }

    @Override
    protected RegionList<ValuePair> segmentGroup(RegionList<ValuePair> ratios, double minSize, double maxSize) {
        // Empty input returns before the model is touched.
        if (ratios.size() == 0) return SegmentStats.newEmpty();
        final List<ValuePair> avg = model.foldFrequency(ratios);
        // An empty fold yields no regions.
        return  avg.size() > 0
                ? buildRegions(ratios, avg, minSize, maxSize)
                : SegmentStats.newEmpty();
    }

    @Override
    protected ValuePair summarizeRun(RegionList<ValuePair> ratios, List<ValuePair> avg, int begin, int end) {
        int informativeCount = 0;
        int frequencyCount = 0;
        int outsideCount = 0;
        for (int i = begin; i < end; ++i) {
            final ValuePair ss = ratios.get(i).getValue();
            if (Numbers.isFinite(ss.first)) {
                ++informativeCount;  // count informative bins for MinSize filter
            }
            if (Numbers.isFinite(ss.second)) {
                ++frequencyCount;
                // Both bounds are inclusive here, and the unfolded value is tested, unlike the
                // in-range filter below.
                if (ss.second <= config.region.minorFrequency || config.region.majorFrequency <= ss.second) {
                    ++outsideCount;
                }
            }
        }

        // compute consensus values where the filter passes
        final double consensus = informativeCount >= minSize  ?  avg.get(begin).first
                : Double.NaN;
        // minSize is not declared in this class; it is the inherited PairAggregator member. Both
        // values are taken from avg at begin, so one folded pair stands for the whole run, or NaN
        // when too few bins are finite.
        final double minor = frequencyCount >= minSize  ?  avg.get(begin).second
                : Double.NaN;

        // a zero value becomes the median of the folded in-range values,
        // unless enough bins lie outside the thresholds
        double minorValue = minor;
        if (minorValue == 0.0) {
            // Example: frequencyCount 10 and offset 0.5 need at least 5 outside bins to keep the
            // zero; with 4, the median replaces it. A NaN minor never equals 0.0, so it skips this
            // step.
            if (!(outsideCount >= frequencyCount * config.region.offset)) {
                DoubleList inRange = new DoubleList();
                for (int i = begin; i < end; ++i) {
                    // fold values above 0.5 and keep those strictly between the thresholds
                    double value = ratios.get(i).getValue().second;
                    // Folding maps 0.7 to 0.3, so frequencies on both sides of one half are
                    // compared on the same scale.
                    if (value > .5) value = 1 - value;
                    if (config.region.minorFrequency < value && value < config.region.majorFrequency) {
                        inRange.appendValue(value);
                    }
                }
                minorValue = ArrayUtils.median(inRange.copyData());
            }
        }

        return new ValuePair(consensus, minorValue);
    }

    /**
     * @return half the mean squared difference between consecutive values
     *         above the threshold
     */
    private static double meanSquaredJump(RegionMap<ValuePair> ratios, double maxThreshold) {
        // Squared jumps and their count build up over all chromosomes, but prev restarts on each
        // chromosome, so no jump spans two chromosomes.
        double variance = 0;
        double count = 0;
        for (Integer id: ratios.chromosomeIds()) {  // each chromosome
            final List<Double> chromo = ValuePair.toSortedList(ratios.regionsOf(id));

            // find the first value above the threshold
            int index = 0;
            for (; index < chromo.size(); ++index) {
                if (maxThreshold < chromo.get(index)) {
                    break;
                }
            }

            if (index < chromo.size()) {
                double prev = chromo.get(index);
                ++index;
                for (; index < chromo.size(); ++index) {
                    final double next = chromo.get(index);
                    // Values at or below the threshold are skipped without updating prev, so each
                    // jump links the nearest pair of values above it.
                    if (maxThreshold < next) {
                        final double jump = prev - next;
                        variance += jump * jump;
                        count += 1;
                        // now prepare the right side of the next jump
                        prev = next;
                    }
                }
            }
        }

        // Example: values 0.3, 0.4 and 0.6 above the threshold give jumps of size 0.1 and 0.2,
        // squares summing to 0.05 over count 2, so 0.05/4 = 0.0125. With no jumps, 0/0 in double
        // arithmetic gives NaN.
        return variance / (2 * count);
    }
}

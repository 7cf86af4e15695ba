/*
 * Builds shuffle-based exceedance tables for every chromosome of a build, counting how many
 * samples' events overlap, split at the centromere end. The constructor walks the chromosomes in
 * order and calls computeSite. computeSite filters each sample's regions to that chromosome with
 * regionsOn, splits them by sign and side with splitRegions and addDistance, and builds four
 * ShuffleDistribution objects, one per sign and side. Results are stored under the chromosome's
 * array position: positive-value tables in the left map, negative-value ones in the right.
 * ThresholdDistribution.evaluate picks the side for a queried interval.
 */
package bd.nexus.significance;

import genome.model.SegmentStats;
import genome.model.RegionCollection;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import nexus.data.BuildSource;
import app.ui.UiException;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per chromosome, estimates how likely a number of overlapping events is by
 * shuffling each sample's events on either side of the centromere, separately
 * for positive and negative region values.
 */
public class SiteSignificance {
    
    public static class ThresholdDistribution {
        
        /**
         * Position splitting the chromosome; lower was shuffled within a span of this length and
         * upper within the remaining length.
         */
        double threshold;
        ShuffleDistribution lower;
        ShuffleDistribution upper;
        
        public ThresholdDistribution(
            double threshold,
            ShuffleDistribution lower,
            ShuffleDistribution upper
        ) {
            this.threshold = threshold;
            this.lower = lower;
            this.upper = upper;
        }
        
        /**
         * Uses the distribution of the side the interval lies on, or the
         * smaller of both if it spans the threshold.
         */
        public double evaluate(double start, double end, int numEvents) {
            // An interval that touches the threshold only with its end still counts as lower; one
            // that starts exactly there counts as upper.
            if (end <= threshold) {
                return lower.getValue(numEvents);
            }
            else if (start >= threshold) {
                return upper.getValue(numEvents);
            }
            else {
                // Spanning intervals take the smaller exceedance value of the two sides.
                return Math.min(lower.getValue(numEvents), upper.getValue(numEvents));
            }
        }
    }
    
    /**
     * Keyed by position in build.getChromosomes(); the left map holds positive-value distributions
     * and the right map negative-value ones, both filled together for each chromosome.
     */
    Map<Integer, ThresholdDistribution> leftByIndex = new HashMap<>();
    Map<Integer, ThresholdDistribution> rightByIndex = new HashMap<>();
    
    public SiteSignificance(
            BuildSource build,
            Collection<RegionList> samples,
            int numSamples,
            InputField feedback
    ) throws UiException {
        double progress = 0;
        double totalWork = build.getChromosomes().length;
        ChromosomeInfo[] chromosomes = build.getChromosomes();
        for (int i = 0; i < chromosomes.length; ++i) {
            // Each chromosome gets an equal slice of overall progress, starting at
            // progress/totalWork with width 1/totalWork, so computeSite's setValue call reports
            // within that slice.
            SubProgress nextStage = new SubProgress(feedback, progress/totalWork, 1/totalWork);
            ChromosomeInfo h = chromosomes[i];
            Pair<ThresholdDistribution, ThresholdDistribution> pair = computeSite(h, samples, numSamples, nextStage);
            leftByIndex.put(i, pair.first);
            rightByIndex.put(i, pair.second);
            progress += 1;
            feedback.setValue(progress / totalWork);
            // Stops with UiException between chromosomes when the feedback field reports editable,
            // so the partly built object is never returned.
            if (feedback.isEditable()) {
                throw new UiException();
            }
        }
    }
    
    public ThresholdDistribution getLeft(int i) {
        return leftByIndex.get(i);
    }
    
    public Map<Integer, ThresholdDistribution> getLeftMap() {
        return leftByIndex;
    }
    
    public ThresholdDistribution getRight(int i) {
        return rightByIndex.get(i);
    }
    
    public Map<Integer, ThresholdDistribution> getRightMap() {
        return rightByIndex;
    }
    
    private static Pair<ThresholdDistribution, ThresholdDistribution> computeSite(
        ChromosomeInfo h,
        Collection<RegionList> samples,
        int numSamples,
        InputField feedback
    ) throws UiException {
        // Without a centromere the threshold is the chromosome end, so every region counts as
        // lower and the upper side's domain is zero, leaving all its gaps at zero.
        double threshold = h.getCentromereEnd();
        if (Double.isNaN(threshold)) {
            threshold = h.size;
        }
        
        List<List<Double>> pmList = new ArrayList<>(samples.size());
        List<List<Double>> pmIntervals = new ArrayList<>(samples.size());
        List<List<Double>> qList = new ArrayList<>(samples.size());
        List<List<Double>> qIntervals = new ArrayList<>(samples.size());
        
        // The chromosome number compared against each region comes from the current BuildSource
        // instance, looked up by name.
        int chromosome = BuildSource.getCurrentInstance().indexOf(h.name);
        // Each sample adds one group to each of the four lists, even an empty one, so every
        // ShuffleDistribution sees one group per sample and its table runs from 0 to the sample
        // count.
        for (RegionList s : samples) {
            Pair<Pair<List<Double>, List<Double>>, Pair<List<Double>, List<Double>>>
            split = splitRegions(regionsOn(s, chromosome), threshold);
            pmList.add(split.first.first);
            pmIntervals.add(split.first.second);
            qList.add(split.second.first);
            qIntervals.add(split.second.second);
        }
        
        ThresholdDistribution pm = new ThresholdDistribution(
            threshold,
            new ShuffleDistribution(pmList, numSamples, threshold, feedback),
            new ShuffleDistribution(pmIntervals, numSamples, h.size-threshold, feedback)
        );
        // Marks the positive-value half as done within this chromosome's progress slice.
        feedback.setValue(0.5);
        ThresholdDistribution q = new ThresholdDistribution(
            threshold,
            new ShuffleDistribution(qList, numSamples, threshold, feedback),
            new ShuffleDistribution(qIntervals, numSamples, h.size-threshold, feedback)
        );
        
        return Pair.of(pm, q);
    }
    
    
    
    /** The sample's regions on the given chromosome, in list order. */
    private static RegionList<Integer> regionsOn(RegionList<Integer> sample, int chromosome) {
        RegionCollection<Integer> onChromosome = SegmentStats.newList();
        for (Region<Integer> region : sample)
            if (region.getChromosome() == chromosome)
                onChromosome.add(region);
        return onChromosome.build();
    }

    private static Pair<Pair<List<Double>, List<Double>>, Pair<List<Double>, List<Double>>> splitRegions(RegionList<Integer> chromosome, double threshold) {
        List<Double> ps = new ArrayList<>(chromosome.size());
        List<Double> pi = new ArrayList<>(chromosome.size());
        List<Double> qs = new ArrayList<>(chromosome.size());
        List<Double> qi = new ArrayList<>(chromosome.size());
        for (Region<Integer> r : chromosome) {
            // Regions whose value is exactly zero join neither sign and are dropped.
            if (r.getValue() > 0) {
                addDistance(r, ps, pi, threshold);
            }
            else if (r.getValue() < 0) {
                addDistance(r, qs, qi, threshold);
            }
        }
        // The outer first holds positive values and second negative ones; each inner pair is
        // below-threshold lengths, then above-threshold lengths.
        return Pair.of(Pair.of(ps, pi), Pair.of(qs, qi));
    }

    /**
     * Adds the region's length below the threshold to the first list and
     * its length above it to the second, splitting regions that span it.
     */
    private static void addDistance(Region<Integer> r, List<Double> distances, List<Double> intervals, double threshold) {
        // Example with threshold 100: [20,60] adds 40 below, [120,150] adds 30 above, and [80,130]
        // adds 20 below and 30 above.
        GenomicRange p = r.getRange();
        if (p.getEnd() <= threshold) {
            distances.add(Double.valueOf(p.getEnd() - p.getStart()));
        }
        else if (p.getStart() >= threshold) {
            intervals.add(Double.valueOf(p.getEnd() - p.getStart()));
        }
        else {
            distances.add(Double.valueOf(threshold - p.getStart()));
            intervals.add(Double.valueOf(p.getEnd() - threshold));
        }
    }
}

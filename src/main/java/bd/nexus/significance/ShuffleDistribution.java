/*
 * Builds an empirical exceedance table for the largest overlap count among randomly placed
 * intervals. The constructor calls shuffleAndCount repeatedly. Each call reorders each group's
 * lengths, lays them out left to right with random gaps through placeIntervals, and sweeps the
 * sorted endpoints to count coverage. computeGaps fixes each group's free space once, and
 * countPoints sizes the scratch arrays that every round reuses. The sorted maxima become
 * cumulative, which getValue reads.
 */
package bd.nexus.significance;

import app.math.RandomSamplers;
import app.nexus.ui.ValueInterval;
import app.ui.UiException;
import app.ui.InputField;
import app.util.IntArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Distribution of the highest overlap count when each group's intervals are
 * shuffled and placed at random within the domain.
 */
public class ShuffleDistribution {
    
    /**
     * Entry k is the fraction of rounds whose largest count was at least k, for k from 0 to the
     * number of groups.
     */
    double[] cumulative;
    
    public ShuffleDistribution(
        List<List<Double>> groups,
        int numSamples,
        double domain,
        InputField feedback
    ) throws UiException {
        // Computed once, since shuffling never changes a group's total length.
        double[] gaps = computeGaps(groups, domain);
        int[] samples = new int[numSamples];
        
        int totalPoints = countPoints(groups);
        double[] placement = new double[totalPoints];
        int[] counts = new int[totalPoints];
        
        for (int iter = 0; iter < numSamples; ++iter) {
            samples[iter] = shuffleAndCount(groups, gaps, placement, counts);
            // Checked after every round, so a long run stops with UiException as soon as the
            // feedback field reports editable.
            if (feedback.isEditable()) {
                throw new UiException();
            }
        }
        
        Arrays.sort(samples);
        
        // Exceedance probability distribution
        double scale = numSamples;
        cumulative = new double[groups.size()+1];
        int pos = samples.length - 1;
        // Thresholds are walked downward while pos only moves left, so the sorted samples are
        // scanned once. Example with four rounds sorted as 0,1,1,2: max 2 leaves pos at 2, giving
        // 0.25; max 1 leaves pos at 0, giving 0.75; max 0 leaves pos at -1, giving 1.
        for (int max = cumulative.length-1; max >= 0; --max) {
            while (pos >= 0 && samples[pos] >= max) {
                --pos;
            }
            cumulative[max] = (scale - pos - 1)/scale;
        }
    }

    /**
     * Two endpoints per interval plus one extra slot; after sorting, that slot's infinity stops
     * both sweep loops in shuffleAndCount.
     */
    private static int countPoints(List<List<Double>> groups) {
        int totalPoints = 1; // One extra slot stays infinite as a sentinel
        for (List<Double> group : groups) {
            totalPoints += 2 * group.size();
        }
        return totalPoints;
    }

    private static int shuffleAndCount(List<List<Double>> groups, double[] gaps, double[] placement, int[] counts) {
        Arrays.fill(counts, 0);
        Arrays.fill(placement, Double.POSITIVE_INFINITY);
        
        List<List<ValueInterval>> placedGroups = new ArrayList<>(groups.size());
        int index = 0;
        int seq = 0;
        for (List<Double> group : groups) {
            // Shuffles the caller's own list in place, so group order keeps changing across rounds
            // and after construction.
            Collections.shuffle(group);
            double[] separations = RandomSamplers.randomSimplex(group.size()+1, gaps[seq]);
            ++seq;
            List<ValueInterval> intervals = placeIntervals(group, separations);
            placedGroups.add(intervals);
            for (ValueInterval f : intervals) {
                placement[index++] = f.start;
                placement[index++] = f.end;
            }
        }
        Arrays.sort(placement);
                
        for (List<ValueInterval> seqIntervals : placedGroups) {
            int start = 0;
            for (ValueInterval f : seqIntervals) {
                // counts[k] counts the intervals covering the stretch that begins at endpoint k;
                // the index carries over from one interval of a group to the next instead of
                // restarting.
                while (placement[start] < f.start) {
                    ++start;
                }
                while (placement[start] < f.end) {
                    ++counts[start];
                    ++start;
                }
            }
        }
        
        return IntArrays.maxInt(counts);
    }
    
    /**
     * coverage must lie between 0 and the number of groups, the index range of cumulative.
     */
    public double getValue(int coverage) {
        return cumulative[coverage];
    }
    
    private static List<ValueInterval> placeIntervals(List<Double> lengths, double[] gaps) {
        List<ValueInterval> intervals = new ArrayList<>(lengths.size());
        double position = 0;
        for (int i = 0; i < lengths.size(); ++i) {
            // Each interval starts its gap past the previous end; lengths 2,3 with gaps 1,4 give
            // [1,3] and [7,10]. Only the first lengths.size() gaps are read.
            double start = position + gaps[i];
            double end = start + lengths.get(i);
            intervals.add(new ValueInterval(start, end, 1));
            position = end;
        }
        return intervals;
    }

    private static double[] computeGaps(List<List<Double>> groups, double totalSpace) {
        double[] gaps = new double[groups.size()];
        int index = 0;
        for (List<Double> group : groups) {
            double totalLength = 0;
            for (double len : group) {
                totalLength += len;
            }
            double gapSpace = totalSpace - totalLength;
            // A domain of 10 with lengths 2 and 3 leaves 5; lengths exceeding the domain leave 0
            // rather than a negative gap.
            gaps[index++] = gapSpace >= 0 ? gapSpace : 0;
        }
        return gaps;
    }
}

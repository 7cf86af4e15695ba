/*
 * Segments a sample's per-region values by replacing each value with a centered rank, running a
 * variance cost model over those ranks with a penalty derived from the threshold, and then giving
 * each resulting segment the median of the original values it covers. segment drives the flow:
 * rankValues builds the rank list through rankOf and sortIndices, VarianceCostModel produces the
 * segments, and mergeSegments walks the original data alongside them. Tied values get distinct
 * ranks in an order fixed by a seeded shuffle, so repeated runs give the same ranks.
 */
package app.core.String.penalty;

import genome.valregs.RegionFactory;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.SegmentStats;
import genome.model.RegionCollection;
import genome.model.RegionList;
import nexus.data.Sample;
import nexus.data.Project;
import nexus.data.BuildSource;
import app.super_.segment.VarianceCostModel;
import app.nexus.process.SegmentCaller;
import app.nexus.process.Segmenter;
import app.ui.UiException;
import app.ui.InputField;
import app.util.Sorting;
import app.util.ArrayUtils;

import java.util.Random;

public class PenaltyFunction implements Segmenter {
    private final double threshold;
    private final double scale;
    private final int order;

    public PenaltyFunction(double threshold, double scale, int order) {
        this.threshold = threshold;
        this.scale = scale;
        this.order = order;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PenaltyFunction) {
            PenaltyFunction other = (PenaltyFunction) o;
            return threshold == other.threshold && scale == other.scale && order == other.order;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only threshold, which stays consistent with equals because equal instances share
        // the same threshold.
        return new Double(threshold).hashCode();
    }


    @Override
    public RegionList<Double> segment(Sample sample, RegionList<Double> data, InputField field) throws UiException {
        boolean flag = true;
        final RegionList<Double> values;
        if (flag) {
            values = rankValues(data);
        } else {
            values = data;
        }
        // The penalty is computed from the ranked values rather than the raw data, then printed to
        // standard error.
        double penalty = VarianceCostModel.segmentVariance(values, threshold);
        System.err.println("penalty = "+penalty);
        // The current project's build source is passed to the cost model together with scale,
        // order and the penalty.
        BuildSource buildSource = Project.getCurrent().getOrganism();
        RegionList<Double> variance = new VarianceCostModel(scale, order, penalty).computeSegments(buildSource, values, field);
        if (flag) {
            // We ran the function over ranks, but now want to assign median level values to those ranges
            return mergeSegments(data, variance);
        } else {
            return variance;
        }
    }

    /**
     * Both lists are walked in one forward pass and i never moves back, so data and variance must
     * be in the same genomic order.
     */
    private RegionList<Double> mergeSegments(RegionList<Double> data, RegionList<Double> variance) {
        int i = 0;
        RegionCollection regions = SegmentStats.newListWithCapacity(data.size());
        for (Region region : variance) {
            GenomicRange range = region.getRange();
            // Skips data regions on the same chromosome that end before this segment starts.
            while (i < data.size() && data.get(i).getEnd() < range.getStart() &&
                    data.get(i).getChromosome() == range.getChromosome()) {
                i++;
            }
            int end = i;
            // Collects data regions ending within the segment; for data ending at 100, 200 and 300
            // and a segment spanning 150 to 250, i lands on the 200 region and end stops before
            // 300, so levels holds one value.
            while (end < data.size() && data.get(end).getEnd() <= range.getEnd() &&
                    data.get(end).getChromosome() == range.getChromosome()) {
                end++;
            }
            double[] levels = new double[end - i];
            for (int k = 0; k < levels.length; k++) {
                levels[k] = data.get(k + i).getValue();
            }
            // When no data region falls inside the segment, levels is empty and a message is
            // printed before the median is taken.
            if (levels.length == 0) {
                System.err.println("empty");
            }
            regions.add(RegionFactory.createDoubleRegion(range, Sorting.median(levels)));
            i = end;
        }
        return regions.build();
    }

    // Ranks centered around zero; ties are ordered by a shuffle with a fixed seed.
    private static double[] rankOf(double[] values) {
        double[] ranks = new double[values.length];
        int[] indices = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            indices[i] = i;
        }
        Sorting.quickSort(indices, 0, values.length - 1, Sorting.comparatorFor(values));
        // Ties are reordered after sorting, so equal values get distinct ranks in a repeatable
        // order.
        sortIndices(values, indices, 0, values.length);
        // For four values half is 2, so sorted positions 0 to 3 get ranks -2, -1, 0 and 1.
        double half = values.length/2.0;
        for (int i = 0; i < values.length; i++) {
            ranks[indices[i]] = i-half;
        }
        return ranks;
    }

    private static RegionList<Double> rankValues(RegionList<Double> data) {
        double[] ranks = rankOf(SegmentStats.toValues(data));
        RegionCollection regions = SegmentStats.newListWithCapacity(data.size());
        for (int i = 0; i < data.size(); i++) {
            regions.add(RegionFactory.createDoubleRegion(data.get(i).getRange(), ranks[i]));
        }
        return regions.build();
    }

    // Shuffles each run of equal values in the sorted indices, reseeding for every run.
    private static void sortIndices(double[] values, int[] indices, int from, int to) {
        int seed = 10;
        Random random = new Random(seed);
        int runStart = from;
        while (runStart < to) {
            int runEnd = runStart+1;
            while (runEnd < to && values[indices[runEnd]] == values[indices[runStart]]) {
                runEnd++;
            }
            if (runEnd-runStart > 1) {
                // Reseeding before each run makes a run's shuffle depend only on its length and
                // position, not on earlier runs.
                random.setSeed(seed);
                ArrayUtils.shuffleRangeInts(indices, runStart, runEnd, random);
            }
            runStart = runEnd;
        }
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public void setSegmentCaller(SegmentCaller caller) {
        // This segmenter takes no segment caller, and any attempt to set one fails.
        throw new UnsupportedOperationException();
    }
}

/*
 * Segments a track of Double values: a subclass turns the track into a value array that feeds
 * buildRegions. Each group's value is the mean of its finite entries, and each run takes the
 * smoothed value at its first index.
 */
package app.segmentation;

import genome.model.SegmentStats;
import genome.model.RegionList;
import app.util.DoubleList;

import java.util.List;

public abstract class MeanAggregator extends RegionSegmenter<Double, Double> {
    public MeanAggregator(double width, int minSize) {
        super(width, minSize);
    }

    @Override
    protected Double computeGroup(RegionList<Double> data, int start, int end) {
        // Sums only the finite values over [start, end), so 2, NaN and 4 give 6 / 2 = 3. With no
        // finite value this is 0 / 0, which gives NaN, so null is returned.
        double v = 0.0;
        double count = 0.0;
        for (int i = start; i < end; i++) {
            Double value = data.get(i).getValue();
            if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                v += value;
                count++;
            }
        }
        v = v / count;
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return null;
        }
        else {
            return v;
        }
    }

    protected abstract double[] toValues(RegionList<Double> data);

    @Override
    protected RegionList<Double> segmentGroup(RegionList<Double> data, double start, double end) {
        double[] values = toValues(data);
        // An empty array skips buildRegions and yields an empty list instead.
        if (values.length > 0) {
            return buildRegions(data, new DoubleList(values), start, end);
        }
        else {
            return SegmentStats.newEmpty();
        }
    }

    @Override
    protected Double summarizeRun(RegionList<Double> data, List<Double> smoothed, int start, int end) {
        return smoothed.get(start);
    }
}

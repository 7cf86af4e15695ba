/*
 * Supplies MeanAggregator with values from Smoothing.smooth over the track's raw values, passing
 * the window given at construction, minSize and the sliding flag.
 */
package app.segmentation;

import genome.model.SegmentStats;
import genome.model.RegionList;

public class SmoothedSeries extends MeanAggregator {
    private final double width;
    private final boolean smoothFlag;

    public SmoothedSeries(double width, int minSize, double windowInKb, boolean sliding) {
        super(width, minSize);
        this.width = windowInKb;
        this.smoothFlag = sliding;
    }

    @Override
    protected double[] toValues(RegionList<Double> data) {
        return Smoothing.smooth(SegmentStats.toValues(data), width, minSize, smoothFlag);
    }
}

/*
 * Segments a track of value pairs and treats the two components independently. Each component gets
 * its own mean and its own count of finite entries, so one component can be missing while the
 * other holds a value.
 */
package app.segmentation;

import genome.model.RegionList;
import bd.cgh.segment.ValuePair;
import app.util.Numbers;

import java.util.List;

public abstract class PairAggregator extends RegionSegmenter<ValuePair, ValuePair> {
    public PairAggregator(double width, int minSize) {
        super(width, minSize);
    }

    @Override
    protected ValuePair summarizeRun(RegionList<ValuePair> track, List<ValuePair> smoothed, int start, int end) {
        // Counts the finite entries of each component across [start, end). A component with fewer
        // than minSize finite entries in the run becomes NaN; otherwise it takes the smoothed pair
        // at the run's first index.
        int count1 = 0;
        int count2 = 0;
        double v1 = 0.0;
        double v2 = 0.0;
        for (int i = start; i < end; i++) {
            ValuePair value = track.get(i).getValue();
            if (Numbers.isFinite(value.first)) {
                count1++;
            }
            if (Numbers.isFinite(value.second)) {
                count2++;
            }
        }
        if (count1 >= minSize) {
            v1 = smoothed.get(start).first;
        }
        else {
            v1 = Double.NaN;
        }
        if (count2 >= minSize) {
            v2 = smoothed.get(start).second;
        }
        else {
            v2 = Double.NaN;
        }

        return new ValuePair(v1, v2);
    }

    @Override
    protected ValuePair computeGroup(RegionList<ValuePair> data, int start, int end) {
        if (start == end + 1) {
            return data.get(start).getValue();
        }

        double v1 = 0.0;
        double v2 = 0.0;
        int count1 = 0;
        int count2 = 0;
        for (int i = start; i < end; i++) {
            ValuePair value = data.get(i).getValue();
            if (Numbers.isFinite(value.first)) {
                v1 += value.first;
                count1++;
            }
            if (Numbers.isFinite(value.second)) {
                v2 += value.second;
                count2++;
            }
        }
        v1 = v1 / count1;
        v2 = v2 / count2;
        // Returns null only when both means are non-finite. For example, (1, NaN) and (3, NaN)
        // give (2, NaN), because the second component's count of zero makes 0 / 0.
        if (!Numbers.isFinite(v1) && !Numbers.isFinite(v2)) {
            return null;
        }
        else {
            return new ValuePair(v1, v2);
        }
    }
}

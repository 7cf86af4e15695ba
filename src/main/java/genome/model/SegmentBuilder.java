package genome.model;

import app.util.Pair;

import java.util.Arrays;
import java.util.Collection;

/**
 * Turns a set of intervals into a step function of how many intervals overlap each position.
 */
public class SegmentBuilder {

    private double[] levels;
    private int[] weights;

    private double[] starts, ends;

    private int top, pointCount;
    private String name;
    private int segmentCount;

    public SegmentBuilder(String name, Collection<double[]> segmentData) {
        this.name = name;

        segmentCount = segmentData.size();
        // segmentData contains pairs of values for start and end
        pointCount = 0;
        for (double[] seg : segmentData) {
            pointCount += seg.length;
        }
        // Each array holds start/end pairs, so the number of values halved is the interval count.
        pointCount /= 2;

        starts = new double[pointCount];
        ends = new double[pointCount];
        int pointIndex = 0;
        for (double[] seg : segmentData) {
            for (int i=0 ; i<seg.length ; i+=2) {
                starts[pointIndex] = seg[i];
                ends[pointIndex++] = seg[i+1];
            }
        }

        // Starts and ends are sorted independently; coverage counting only needs the two sorted
        // position lists.
        Arrays.sort(starts);
        Arrays.sort(ends);
        
    }

    private Pair<double[], int[]> compact() {

        double[] pointsCopy = null;
        int[] weightsCopy = null;
        // When every slot was used the arrays are handed over as they are; otherwise they are
        // trimmed to top+1 entries.
        if (top == levels.length) {
            pointsCopy = levels;
            weightsCopy = weights;
        } else {
            pointsCopy = new double[top+1];
            System.arraycopy(levels, 0, pointsCopy, 0, top+1);
            levels = null;
            weightsCopy = new int[top+1];
            System.arraycopy(weights, 0, weightsCopy, 0, top+1);
        }

        levels = null;
        weights = null;
        return Pair.of(pointsCopy, weightsCopy);
    }

    public SegmentSet toSegments() {

        // At most one level per start and per end.
        levels = new double[2*pointCount];
        weights = new int[2*pointCount];
        top = -1;

        int startIndex = 0, endIndex = 0;
        // On a tie the start is processed before the end, so touching intervals [0,5] and [5,9]
        // give levels 0:1, 5:1, 9:0 and never drop to zero at 5. Each start must be no greater
        // than its end, so an end never arrives with an empty stack.
        while (endIndex < pointCount) {
            // starts[] and ends[] are sorted arrays of all segment start and end positions
            if (startIndex < pointCount && starts[startIndex] <= ends[endIndex]) {
                // check if top value is the same as current start
                // if it is then adjust the multiplicity count
                // if not then push a new level with the previous multiplicity plus one
                if (top < 0 || levels[top] != starts[startIndex]) {
                    // Repeated positions merge into the top level instead of pushing a duplicate.
                    int newTopWeight = (top >= 0 ? weights[top] : 0);
                    levels[++top] = starts[startIndex];
                    weights[top] = (newTopWeight + 1); // prevTop multiplicity + 1
                }
                else {
                    weights[top]++;
                }
                // Increment start pointer
                startIndex++;
            }
            else {
                // check if top value is the same as the current end
                // if it is then adjust the multiplicity count
                // if not then push a new level with the previous multiplicity minus one
                if (levels[top] != ends[endIndex]) {
                    levels[++top] = ends[endIndex];
                    weights[top] = (weights[top-1] - 1); // prevTop multiplicity - 1
                }
                else {
                    weights[top]--;
                }
                // Increment end pointer
                endIndex++;
            }
        }

        // compact clears the working arrays; a later call reallocates them.
        Pair<double[], int[]> ps = compact();
        return new SegmentSet(name, segmentCount, ps.first, ps.second);
    }

}

package bd.cgh.segment;

import java.util.List;

/**
 * Finds segments within intervals of marker indices.
 */
public interface SegmentFinder {
    /** Number of markers */
    int size();

    /**
     * @param from Start index of the interval
     * @param to End index of the interval
     * @param maxLength Longest segment to try
     * @return The significant segment within the interval, or the whole interval when there is none
     */
    Segment segmentAt(int from, int to, int maxLength);

    /**
     * @param from Start index of the interval
     * @param to End index of the interval
     * @return The best split strictly inside the interval, or from when it is not significant
     */
    int bestSplit(int from, int to);

    /**
     * @param gap Spacing of the candidate positions
     * @return Candidate breakpoints, first 0 and last size()
     */
    List<Integer> positionsOf(int gap);
}

package bd.cgh.segment;

import java.util.List;

/**
 * Access intervals by numeric interval index.
 */
public interface SegmentFinder {
    /** Number of intervals */
    int size();

    /**
     * @param chrom Chromosome index
     * @param offset Start position offset
     * @param length Interval length
     * @return The segment for the specified interval
     */
    Segment segmentAt(int chrom, int offset, int length);

    /**
     * @param chrom Chromosome index
     * @param minSize Minimum size of intervals to count
     * @return Number of matching intervals
     */
    int countBetween(int chrom, int minSize);

    /**
     * @param chrom Chromosome index
     * @return Start positions on the given chromosome
     */
    List<Integer> positionsOf(int chrom);
}

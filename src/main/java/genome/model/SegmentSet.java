/*
 * Holds, for one chromosome, the sorted positions where segment overlap changes and the overlap
 * count from each position onward.
 */
package genome.model;

public class SegmentSet {

    public final String chromosome;
    public final int segmentCount;

    public final double[] starts;
    public final int[] counts;

    public SegmentSet(String chromosome, int segmentCount, double[] starts, int[] counts) {
        this.chromosome = chromosome;
        this.segmentCount = segmentCount;

        this.starts = starts;
        this.counts = counts;
    }

}

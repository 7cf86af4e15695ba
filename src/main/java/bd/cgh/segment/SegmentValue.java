package bd.cgh.segment;

/**
 * The value of one segment found by BreakpointSegmenter: the mean signal over its probes, the
 * weight of its allelic split and the number of probes it spans.
 */
public class SegmentValue {

    public final double signalLevel;
    public final double weight;
    public final int length;

    public SegmentValue(double signalLevel, double weight, int length) {
        this.signalLevel = signalLevel;
        this.weight = weight;
        this.length = length;
    }
}

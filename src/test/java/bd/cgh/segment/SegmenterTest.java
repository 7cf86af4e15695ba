package bd.cgh.segment;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SegmenterTest {

    private static double[] step() {
        double[] values = new double[20];
        for (int i = 0; i < values.length; i++) {
            values[i] = (i < 12 ? 0.0 : 1.0) + (i % 2 == 0 ? 0.05 : -0.05);
        }
        return values;
    }

    @Test
    public void aLevelChangeSplitsTheProfileWhereItHappens() {
        assertArrayEquals(new int[] {0, 12, 20}, Segmenter.segmentByPenalty(step(), 0.5));
    }

    @Test
    public void aPenaltyAboveTheGainKeepsOneSegment() {
        // Splitting at 12 lowers the squared error by 12*8/20 = 4.8, less than the penalty.
        assertArrayEquals(new int[] {0, 20}, Segmenter.segmentByPenalty(step(), 10));
    }

    @Test
    public void alphaWeighsTheLevelsAgainstTheAlleleFrequencies() {
        double[] flat = new double[20];
        // Only the allele frequencies change, so they alone can place the split at 12.
        assertArrayEquals(new int[] {0, 12, 20}, Segmenter.segmentWithPenalty(flat, step(), 0.0, 0.5));
        assertArrayEquals(new int[] {0, 20}, Segmenter.segmentWithPenalty(flat, step(), 1.0, 0.5));
    }
}

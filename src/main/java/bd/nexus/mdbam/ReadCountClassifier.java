/*
 * Adds up, per record on a reference named in BuildSource.MITOCHONDRIAL_NAMES, how many bases
 * overlap each of five fixed windows. classify turns each window's count into a per-base density
 * and compares windows 1 to 3 against window 0 as log2 ratios; window 4 is judged on its own log2
 * density. Each ratio over its threshold is one vote, and classify returns true at three or more
 * of the four votes. isFinished always returns false.
 */
package bd.nexus.mdbam;

import nexus.data.BuildSource;
import app.util.AppException;

import htsjdk.samtools.SAMRecord;

/**
Classifies a sample by voting on coverage ratios between fixed windows. Must process the full .bam.
*/
public class ReadCountClassifier extends AbstractSink {

    static final double LN2 = Math.log(2);

    private static final int INDEX_0 = 0;
    private static final int INDEX_1 = 1;
    private static final int INDEX_2 = 2;
    private static final int INDEX_3 = 3;
    private static final int INDEX_4 = 4;

    private static final int[] WINDOW_STARTS = new int[] {850, 4320, 11365, 14817, 16200};
    private static final double[] WINDOW_SIZES = new double[] {1000, 200, 400, 200, 200};

    private int[] counts = {0, 0, 0, 0, 0};

    @Override
    public boolean accept(SAMRecord rec, int currPos) {
        if (BuildSource.MITOCHONDRIAL_NAMES.contains(rec.getReferenceName()))
            for (int i = 0; i < WINDOW_STARTS.length; i++)
                counts[i] += overlapLength(rec, WINDOW_STARTS[i], WINDOW_SIZES[i]);
        return true;
    }

    /**
     * The window is centred on the given value with half its size on each side; e.g. centre 4320,
     * size 200 gives 4220 to 4420, and a record from 4400 to 4500 overlaps by 4420 - 4400 = 20,
     * while no overlap yields 0.
     */
    private double overlapLength(SAMRecord rec, int centre, double windowSize) {
        final int recordStart = rec.getAlignmentStart();
        final double recordEnd = rec.getAlignmentEnd();
        
        final double windowStart = centre - (windowSize/2);
        final double windowEnd = centre + (windowSize/2);
        
        return Math.max(0, Math.min(windowEnd, recordEnd) - Math.max(windowStart, recordStart));
    }

    public boolean classify(String name) {
        int votesMale = 0;

        // log2 of a density ratio; e.g. 400 bases over 200 against 1000 over 1000 gives log2(2 /
        // 1) = 1.
        final double ratio1 = logRatio(normalizedCount(INDEX_1), normalizedCount(INDEX_0));
        final double ratio2 = logRatio(normalizedCount(INDEX_2), normalizedCount(INDEX_0));
        final double ratio3 = logRatio(normalizedCount(INDEX_3), normalizedCount(INDEX_0));
        final double ratio4 = Math.log(normalizedCount(INDEX_4)) / LN2;

        // Any overlap counted in window 0 is needed; otherwise the sample is rejected with an
        // exception.
        if (counts[INDEX_0] > 0)
            votesMale += (ratio1 > 1.5 ? 1 : 0) + (ratio2 > 2.0 ? 1 : 0) + (ratio3 > 1.5 ? 1 : 0) + (ratio4 > 0.2 ? 1 : 0);
        else throw new AppException("Sample " + name + " could not be processed due to low read count.");

        return votesMale >= 3;
    }

    private double normalizedCount(int index) {
        return counts[index] / WINDOW_SIZES[index];
    }

    private double logRatio(double a, double b) {
        return (Math.log(a) - Math.log(b)) / LN2;
    }

    @Override
    public boolean isFinished() {
        return false;
    }
}

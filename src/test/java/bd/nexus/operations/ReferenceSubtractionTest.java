/*
 * Checks ReferenceSubtraction.subtractReference, which pairs test and reference values at the same
 * probe positions and keeps only the probes that both sides share. The series helper builds
 * regions on chromosome index 0 from numbers given as alternating start and value. The ValuePair
 * form corrects ratios and also filters SNPs by their reference frequency, while the single-series
 * form only subtracts.
 */
package bd.nexus.operations;

import static org.junit.Assert.assertEquals;

import app.nexus.process.ValuePair;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;

import org.junit.Test;

public class ReferenceSubtractionTest {

    /**
     * Reads the arguments in pairs, so series(100, 1.5, 200, 0.25) gives a probe at 100 holding
     * 1.5 and a probe at 200 holding 0.25, each ending at start + 9.
     */
    private static RegionList<Double> series(double... startValuePairs) {
        RegionCollection<Double> regions = SegmentStats.newList();
        for (int i = 0; i < startValuePairs.length; i += 2) {
            int start = (int) startValuePairs[i];
            regions.add(RegionFactory.createDoubleRegion(0, start, start + 9, startValuePairs[i + 1]));
        }
        return regions.build();
    }

    @Test
    public void ratiosAreCorrectedByTheMatchedReferenceAtTheSameProbes() {
        ValuePair test = new ValuePair(series(100, 1.5, 200, 0.25, 300, 2.0), series(100, 0.5, 200, 0.9));
        ValuePair reference = new ValuePair(series(100, 0.5, 200, 0.25), series(100, 0.4, 200, 0.8));

        ValuePair result = ReferenceSubtraction.subtractReference(test, reference);

        // the probe at 300 has no reference and is dropped
        assertEquals(2, result.first.size());
        // At 100 the result is 1.5 - 0.5 = 1.0, and at 200 it is 0.25 - 0.25 = 0.
        assertEquals(1.0, result.first.get(0).getValue(), 1e-12);
        assertEquals(0.0, result.first.get(1).getValue(), 1e-12);
        // only SNPs whose reference allele frequency is strictly between 0.2 and 0.8 are kept
        assertEquals(1, result.second.size());
        // The reference frequencies are 0.4 and 0.8, so only the probe at 100 passes, and it keeps
        // the test frequency 0.5 unchanged rather than a difference.
        assertEquals(0.5, result.second.get(0).getValue(), 0);
    }

    @Test
    public void aSingleSeriesIsCorrectedByTheReferenceAtTheSameProbes() {
        // as used for the paired GFF channels: green minus red at matching probes
        RegionList<Double> result = ReferenceSubtraction.subtractReference(
                series(100, 2.0, 200, 1.0, 300, 4.0), series(100, 0.5, 300, Double.NaN));

        // 200 has no reference, and 300 gives a non-finite difference
        assertEquals(1, result.size());
        assertEquals(100.0, result.get(0).getStart(), 0);
        // At 100 the difference is 2.0 - 0.5 = 1.5, while at 300, 4.0 minus NaN is NaN and that
        // probe is left out.
        assertEquals(1.5, result.get(0).getValue(), 1e-12);
    }
}

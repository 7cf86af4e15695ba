/*
 * Handles drags on the genome-wide profile by taking the drag x as a position across the whole
 * build. It splits that position into a bin index and an offset inside the bin, then passes both
 * to the inherited computeScores.
 */
package bd.nexus.ui.profiles;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import nexus.data.SampleResults;
import bd.nexus.significance.GisticScorer;
import app.nexus.ui.GenomeViewPanel;
import app.ui.BoundedDoubleModel;

import java.util.Set;

/**
 * Profile tab covering the whole genome.
 */
public class GenomeProfileTab extends SampleProfilePanel {

    public GenomeProfileTab(GisticScorer results, SampleResults sampleResults, BoundedDoubleModel qBoundModel, BoundedDoubleModel gThresholdModel, Set<String> names) {
        super(results, sampleResults, qBoundModel, gThresholdModel, names);
    }

    @Override
    protected GenomeViewPanel.PositionHandler createPositionHandler() {
        return new GenomeViewPanel.NoOpPositionHandler() {
            @Override
            public void onDrag(double x, double y, GenomicRange posRange, int width, int height) {
                int bin = BuildSource.getCurrentInstance().indexAt(x);
                // The offset is x minus the bin's cumulative start, truncated by the int cast. For
                // example, a bin starting at 1000 with x = 1250.7 gives offset 250.
                int offset = (int)(x - BuildSource.getCurrentInstance().getCumulativeLength(bin));
                // The flag is true only for y strictly above zero; y = 0 gives false.
                computeScores(bin, offset, y > 0);
            }
        };
    }
}

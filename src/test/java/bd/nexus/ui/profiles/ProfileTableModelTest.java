/*
 * Tests the profile view's regions table, fed with the GISTIC peaks of five samples and two bound
 * models, one for q-values and one for scores. Each sample gets flat probes and six segments, and
 * the scorer's peaks for gains and losses go into the table. Changing either bound model refilters
 * the rows, and raising the q bound sends one header-row event.
 */
package bd.nexus.ui.profiles;

import static org.junit.Assert.assertEquals;

import app.nexus.ProjectFixture;
import app.ui.BoundedDoubleModel;
import app.ui.NullTaskMonitor;
import bd.nexus.significance.GisticScorer;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.Sample;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The regions table of the profile view, from the GISTIC scores of five project samples: four
 * share a gain on chr1 at 500-750 kb, three a loss on chr2 at 250-600 kb.
 */
public class ProfileTableModelTest {

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture().withProject();

    @Test
    public void peaksBelowTheQBoundAndAboveTheScoreAreListed() throws Exception {
        List<Sample> samples = new ArrayList<Sample>();
        for (int k = 0; k < 5; k++) {
            // Five samples, s0 to s4, each given its own probe and segment data below.
            Sample sample = fixture.addSample("s" + k, new String[0], new int[] {0, 500000, 750000, 1});
            RegionCollection probes = SegmentStats.newList();
            // 100 probes per chromosome, 60 long and 10,000 apart, all at 0; chromosomes 0 and 1
            // appear as chr1 and chr2.
            for (int chr = 0; chr < 2; chr++)
                for (int i = 0; i < 100; i++)
                    probes.add(RegionFactory.createDoubleRegion(chr, i * 10000, i * 10000 + 60, 0.0));
            sample.writeDoubles(new RegionMap<Double>(probes.build()), "probes");
            RegionCollection segments = SegmentStats.newList();
            segments.add(RegionFactory.createDoubleRegion(0, 0, 500000, 0.0));
            // Samples 0 to 3 gain 0.8 on chr1; s4 stays flat.
            segments.add(RegionFactory.createDoubleRegion(0, 500000, 750000, k < 4 ? 0.8 : 0.0));
            segments.add(RegionFactory.createDoubleRegion(0, 750000, 1000000, 0.0));
            segments.add(RegionFactory.createDoubleRegion(1, 0, 250000, 0.0));
            // Samples 0 to 2 lose 0.9 on chr2.
            segments.add(RegionFactory.createDoubleRegion(1, 250000, 600000, k < 3 ? -0.9 : 0.0));
            segments.add(RegionFactory.createDoubleRegion(1, 600000, 1000000, 0.0));
            sample.writeDoubles(new RegionMap<Double>(segments.build()), "segments");
            samples.add(sample);
        }
        // Segments between -0.01 and 0.01 count as neither gain nor loss.
        GisticScorer scores = new GisticScorer(samples, -0.01, 0.01, new NullTaskMonitor());
        // The q bound starts at 0.05 within 0 to 1; the score bound starts at 1.0.
        BoundedDoubleModel qBound = new BoundedDoubleModel(0.05, 0.0, 1.0);
        BoundedDoubleModel gScore = new BoundedDoubleModel(1.0);
        ProfileTableModel model = new ProfileTableModel(scores.amplifications.peaks, scores.deletions.peaks, qBound, gScore);
        final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
        model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                events.add(e);
            }
        });

        // At first only the gain passes the q bound, so the loss is absent.
        assertEquals(1, model.getRowCount());
        assertEquals("chr1:500,000-750,000", model.getValueAt(0, 0).toString());
        assertEquals("CN Gain", model.getValueAt(0, 2));
        // The expected 3.2 equals four gain samples at 0.8; the loss's 2.7 equals three at 0.9.
        assertEquals(3.2, ((Number) model.getValueAt(0, 4)).doubleValue(), 1e-6);

        double lossQ = scores.deletions.peaks.get(0).qValue;
        // Doubling the loss's q-value lets it pass, capped at 1 to stay within the model's bounds.
        qBound.setValue(Math.min(1, lossQ * 2));
        assertEquals(1, events.size());
        // The change arrives as one header-row event rather than row inserts.
        assertEquals(TableModelEvent.HEADER_ROW, events.get(0).getFirstRow());
        assertEquals(2, model.getRowCount());
        assertEquals("chr2:250,000-600,000", model.getValueAt(1, 0).toString());
        assertEquals("CN Loss", model.getValueAt(1, 2));

        // the loss scores 2.7, the gain 3.2
        gScore.setValue(3.0);
        // At 3.0 only the gain, scoring 3.2, stays above the bound.
        assertEquals(1, model.getRowCount());
        assertEquals("CN Gain", model.getValueAt(0, 2));
    }
}

package bd.nexus.ui.profiles;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import nexus.data.SampleResults;
import bd.nexus.significance.GisticScorer;
import app.ui.BoundedDoubleModel;

import java.util.Set;

/**
 * Shows a summary of all regions detected by the significance testing.
 */
public class ProfileSelectionPanel extends SampleProfilePanel {
    /**
     * Creates a new plot panel using the given parameters.
     *
     * @param significance the significance test results.
     * @param results      the CNV information.
     * @param gainFilter   a view-only double model that indicates the current gain filter cutoff.
     * @param lossFilter   a view-only double model that indicates the current loss filter cutoff.
     */
    public ProfileSelectionPanel(GisticScorer significance, SampleResults results,
            BoundedDoubleModel gainFilter, BoundedDoubleModel lossFilter,
            Set<String> selectedSamples) {
        super(significance, results, gainFilter, lossFilter, selectedSamples);
    }

    /**
     * Creates a position handler that computes the scores for the dragged range.
     */
    @Override
    protected PositionHandler createPositionHandler() {
        return new ComboPositionHandler() {
            public void onDrag(double startPos, double endPos, GenomicRange selection, int button,
                    int dragCount) {
                // The chromosome index is looked up from the label currently selected in the
                // panel, not from the drag selection.
                int chromosome = BuildSource.getCurrentInstance().indexOf(getSelectedLabel());
                // startPos is truncated to an int, and only whether endPos is positive is passed
                // on.
                ProfileSelectionPanel.this.computeScores(chromosome, (int) startPos, endPos > 0);
            }
        };
    }

    public void showProbe(GenomicRange range) {
        // The chromosome is selected before the view range is set, so the start and end apply to
        // that chromosome.
        itemSelector.setSelectedItem(range.getChromosomeName());
        setViewRange(range.getStart(), range.getEnd());
    }
}

/*
 * Runs one ASCAT correction pass over a sample: loads probe and matched series, normalizes the
 * probes, merges them into regions for the analyzer, then applies the transform.
 */
package nexus.ascat;

import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.Sample;
import nexus.io.probeloader.TextProbeLoader;
import bd.nexus.operations.Normalizer;
import bd.nexus.operations.ValueTransform;
import app.nexus.process.AbstractCorrectionStep;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;

/**
 *
 * Correction step that loads the probes, corrects them and passes the merged
 * regions to an ASCAT analyzer.
 *
 */
public class AscatProcess extends AbstractCorrectionStep {

    private AscatAnalyzer analyzer;

    public AscatProcess(AscatAnalyzer analyzer, Normalizer normalizer, ValueTransform transform) {
        super(normalizer, transform);
        this.analyzer = analyzer;
    }

    @Override
    public void run(final Sample sample, InputField statusBar) {
        final String message = "ASCAT: ";
        statusBar.setText(message + "loading probes");
        final ResultSeries resultSeries = new TextProbeLoader().load(sample, statusBar);
        // Index 0 holds the sample's probes and index 1 the matched-file probes, null when the
        // sample has none.
        final ValuePair loadedProbes = resultSeries.get(0);
        final ValuePair matchedProbes = resultSeries.get(1);
        final int originalProbes = loadedProbes.first.size();
        statusBar.setText("performing correction");
        final ValuePair normalizedValues = correction.normalize(loadedProbes);
        // Compares probe counts before and after normalization, so originalProbes must be read
        // first.
        checkDroppedProbes(sample, originalProbes, normalizedValues.first.size());

        RegionList<Double> bafValues
                = matchedProbes == null ? SegmentStats.emptySeries : matchedProbes.second;

        // Runs after loading and normalization, so a missing required matched file fails only once
        // that work is done; otherwise an absent match reaches the analyzer as the empty series.
        if (analyzer.requiresMatchedFile() && matchedProbes == null) {
            throw new AppException("Sample " + sample.getLabel()
                    + " doesn't have required " + "Matched File"
                    + " entry in it's descriptor.");
        }
        statusBar.setText(message + "analysis");

        // Merges the two normalized series into one region map and passes all its regions.
        analyzer.analyze(sample, RegionMap.merge(normalizedValues.first, normalizedValues.second).allRegions(),
                bafValues, statusBar);

        statusBar.setText("performing QC");
        applyTransform(sample, normalizedValues.first);
    }
}

/*
 * Runs an ASCAT step on CEL data from AffyCelLoader. The first pair of the loaded series holds the
 * sample's probe values, and the second holds matched values or null. The probe pair is
 * normalized, checked for dropped probes and merged into one region map. That map goes to the
 * analyzer with the matched values, and applyTransform then runs on the normalized first series.
 */
package nexus.ascat;

import genome.valregs.RegionMap;
import genome.model.SegmentStats;
import genome.model.RegionList;
import nexus.data.Sample;
import nexus.io.probeloader.AffyCelLoader;
import bd.nexus.operations.Normalizer;
import bd.nexus.operations.ValueTransform;
import app.nexus.process.AbstractCorrectionStep;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;

public class AffyAscatAnalysis extends AbstractCorrectionStep {

    private AscatAnalyzer analyzer;

    public AffyAscatAnalysis(AscatAnalyzer analyzer, Normalizer normalizer, ValueTransform transform) {
        super(normalizer, transform);
        this.analyzer = analyzer;
    }

    @Override
    public void run(Sample s, InputField x) {
        String prefix = "Affy ASCAT: ";
        x.setText(prefix + "exp");
        ResultSeries resultSeries = new AffyCelLoader().load(s, x);
        ValuePair probeValues = resultSeries.get(0);
        ValuePair matchedProbeValues = resultSeries.get(1);
        // The size before correction, which checkDroppedProbes compares with the normalized size
        // to detect probes the correction removed.
        int initialDataSize = probeValues.first.size();
        x.setText("performing correction");
        ValuePair result = correction.normalize(probeValues);
        checkDroppedProbes(s, initialDataSize, result.first.size());
        // A missing matched pair becomes the shared empty series, so analyze never gets null. The
        // required-file check below runs only after normalization has already been done.
        RegionList matchedBLValues = matchedProbeValues == null ? SegmentStats.emptySeries : matchedProbeValues.second;
        if (analyzer.requiresMatchedFile() && matchedProbeValues == null) {
            throw new AppException("Sample " + s.getLabel() + " doesn't have required " + "Matched File" + " entry in it's descriptor.");
        }
        x.setText(prefix + "analysis");
        analyzer.analyze(s, RegionMap.merge(result.first, result.second).allRegions(), matchedBLValues, x);
        x.setText("performing QC");
        applyTransform(s, result.first);
    }
}

/*
 * Runs ASCAT on raw probe and SNP data that RawProbeLoader pairs. The sample pair from
 * "raw"/"raw_snps" is normalized, checked for dropped probes and merged into one region map. The
 * analyzer then gets the merged regions with the second series of the
 * "matched_raw"/"matched_raw_snps" pair. This step makes no requiresMatchedFile check.
 */
package nexus.ascat;

import genome.valregs.RegionMap;
import nexus.data.Sample;
import nexus.io.probeloader.RawProbeLoader;
import bd.nexus.operations.Normalizer;
import bd.nexus.operations.ValueTransform;
import app.nexus.process.AbstractCorrectionStep;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.ui.UiException;

public class AscatProbeAnalysis extends AbstractCorrectionStep {

    private AscatAnalyzer analyzer;

    public AscatProbeAnalysis(AscatAnalyzer analyzer, Normalizer normalizer, ValueTransform transform) {
        super(normalizer, transform);
        this.analyzer = analyzer;
    }

    @Override
    public void run(Sample s, InputField x) {
        // A UiException from any step ends run early and is not rethrown.
        try {
            x.setText("loading probes");
            ValuePair noSexProbes = RawProbeLoader.loadRawPair(s, "raw", "raw_snps");
            // The size before correction, which checkDroppedProbes compares with the normalized
            // count.
            int initialDataSize = noSexProbes.first.size();
            x.setText("performing correction");
            ValuePair result = correction.normalize(noSexProbes);
            checkDroppedProbes(s, initialDataSize, result.first.size());
            x.setText("merging probes");
            RegionMap merged = RegionMap.<Double>merge(result.first, result.second);
            x.setText("loading matching probes");
            ValuePair matchingSnps = RawProbeLoader.loadRawPair(s,"matched_raw","matched_raw_snps");
            x.setText("running ASCAT");
            analyzer.analyze(s, merged.allRegions(), matchingSnps.second, x);
            x.setText("performing QC");
            applyTransform(s, result.first);
        } catch (UiException e) {
        }
    }
}

/*
 * Runs ASCAT on raw probe data read through MipRawProbeLoader. The "raw" values become floored
 * log2 ratios, which are then normalized, checked for dropped probes and merged with the second
 * series into one region map. Matched values come from the "matched_raw" entry when the sample has
 * one. The analyzer gets the merged regions plus those values, and applyTransform runs on the
 * normalized first series. A UiException from any step ends run early and is not rethrown.
 */
package nexus.ascat;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.model.RegionList;
import nexus.data.Sample;
import nexus.io.probeloader.MipRawProbeLoader;
import bd.nexus.operations.Normalizer;
import bd.nexus.operations.ValueTransform;
import app.nexus.process.AbstractCorrectionStep;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.ui.UiException;
import app.util.AppException;

public class AscatMatchedAnalysis extends AbstractCorrectionStep {

    private MipRawProbeLoader loader;
    private AscatAnalyzer analyzer;

    public AscatMatchedAnalysis(MipRawProbeLoader loader, AscatAnalyzer analyzer, Normalizer normalizer, ValueTransform transform) {
        super(normalizer, transform);
        this.loader = loader;
        this.analyzer = analyzer;
    }

    @Override
    public void run(Sample s, InputField x) {
        //load raw raw data
        ValuePair raw;
        try {
            raw = loader.readProbes(s, "raw", x).get(0);
            int initialDataSize = raw.first.size();
            x.setText("transforming log");
            raw = new ValuePair(toLogRatios(raw.first), raw.second);
            x.setText("performing correction");
            ValuePair result = correction.normalize(raw);
            // The size compared here was taken after the log conversion, which keeps every row, so
            // only rows dropped by the correction count.
            checkDroppedProbes(s, initialDataSize, result.first.size());
            RegionMap valueMap = RegionMap.merge(result.first, result.second);
            // Stays empty when the sample has no matched entry and the analyzer does not require
            // one.
            RegionList matchedBLValues = SegmentStats.newListWithCapacity(0).build();
            boolean hasMatched = s.hasData("matched_raw");
            // A required but missing matched entry fails here, before any matched data is read.
            if (analyzer.requiresMatchedFile() && !hasMatched) {
                throw new AppException("Sample " + s.getLabel() + " doesn't have required " + "Matched File" + " entry in it's descriptor.");
            }
            // Both halves reduce to hasMatched, so matched values are read whenever the entry
            // exists, whether or not the analyzer requires them.
            if (analyzer.requiresMatchedFile() && hasMatched || !analyzer.requiresMatchedFile() && hasMatched) {
                matchedBLValues = loader.readProbes(s, "matched_raw", x).get(0).second;
            }
            analyzer.analyze(s, valueMap.allRegions(), matchedBLValues, x);
            x.setText("performing QC");
            applyTransform(s, result.first);
        } catch (UiException e) {
        }
    }

    public static RegionList<Double> toLogRatios(RegionList<Double> baselineProbeSeries) {
        RegionCollection result = SegmentStats.newListWithCapacity(baselineProbeSeries.size());
        double log2 = Math.log(2);
        for (Region<Double> row : baselineProbeSeries) {
            // Takes log2 of the value minus one, floored at -5. A value of 2 gives 0 and 8 gives
            // 2. Zero or a negative value gives -5, because log(0) is -Infinity. A NaN value stays
            // NaN.
            double nLogR = Math.max(-5d, Math.log(Math.max(0, row.getValue())) / log2 - 1d);
            Region newRow = RegionFactory.createDoubleRegion(row.getRegion(), nLogR);
            result.add(newRow);
        }
        return result.build();
    }
}

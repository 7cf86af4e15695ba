/*
 * Reads the sample's raw probe table, and an optional matched table, through ProbeTableBuilder
 * with the configured data-type and spot filters. load subtracts each matched series from the raw
 * series with the same key. loadProbes resolves a probe-to-position mapping only when the filter
 * recognises no location columns in the file headers.
 */
package nexus.io.probeloader;

import app.io.FileRowSource;
import app.io.RowSource;
import bd.bratetix.operations.SpotFilter;
import nexus.data.Sample;
import bd.nexus.data.organsim.MappingSource;
import bd.nexus.operations.ReferenceSubtraction;
import app.nexus.process.CustomDataType;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;
import app.util.Numbers;
import app.util.ProbeFormatException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the sample's "raw" text file and, if a "matched_raw" file exists, subtracts it series by
 * series.
 */
public class ReversedProbeLoader extends AbstractProbeFilter {

    /**
     * Decides from the file headers whether positions come from the file itself or from a mapping,
     * and is passed on to ProbeTableBuilder.
     */
    final CustomDataType filter;
    final SpotFilter spotFilter;

    public ReversedProbeLoader(CustomDataType filter, SpotFilter spotFilter) {
        this.filter = filter;
        this.spotFilter = spotFilter;
    }

    @Override
    public boolean isSameKind(ProbeLoader other) {
        // Only the spot filter decides sameness; the data-type filter is not compared.
        return other instanceof ReversedProbeLoader
                && Numbers.equalsNullSafe(((ReversedProbeLoader) other).spotFilter, spotFilter);
    }

    @Override
    public ResultSeries load(Sample source, InputField p) {
        File matched = source.getTxtFile("matched_raw");

        p.setText("Loading probes of sample " + source.getLabel());
        ResultSeries result = loadProbes(source, source.getTxtFile("raw"), p);

        // The matched file is optional. Without it, the raw result is returned unchanged.
        if(matched.exists()) {
            p.setText("Loading matched probes of sample " + source.getLabel());
            // The matched read uses the same progress field and filters as the raw read.
            ResultSeries matches = loadProbes(source, matched, p);

            p.setText("Prerforming paired normalization");
            Map<Integer, ValuePair> series = new HashMap<>();
            // Only raw keys are iterated: matched series without a raw counterpart are dropped,
            // and raw series without a match are kept as loaded.
            for(Integer i : result.keys()) {
                ValuePair match = matches.get(i);
                if(match != null) {
                    series.put(i, ReferenceSubtraction.subtractReference(result.get(i), match));
                } else {
                    series.put(i, result.get(i));
                }
            }
            return new ResultSeries(series);
        }
        return result;
    }

    public ResultSeries loadProbes(Sample sample, File file, InputField progress) {
        // One row source per file. It is reset in the finally block below.
        RowSource source = new FileRowSource(file);

        MappingSource mapping = null;
        try {
            if(!filter.matchesFullLocation(source.getHeaders())
                    && !filter.matchesChromosomeBp(source.getHeaders())) {
                // A mapping is resolved only when neither header check on the filter matches.
                // Otherwise null is passed.
                mapping = ProbeFiles.resolveMapping(sample.getReference(), sample.getSettings());
            }
            // mapping is null here when the headers already supply locations.
            return new ResultSeries(ProbeTableBuilder.readProbeSet(sample.getLabel(), source, filter, spotFilter, mapping));
        } catch(ProbeFormatException e) {
            // Only the message of the format error is kept.
            throw new AppException(e.getMessage());
        } finally {
            // The reset runs whether reading succeeds or fails.
            source.reset();
        }
    }

    @Override
    public boolean isSupported(Sample sample) {
        // Same requirement as the other loaders in this package: the raw file must exist.
        return sample.getTxtFile("raw").exists();
    }
}

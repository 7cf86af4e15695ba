/*
 * Collects everything the drill-down of one sample needs into one SampleData. The sample's call
 * regions are first filtered with the options, and the filtered counts are written to the sample's
 * QC metrics. Then each optional kind of data is read only if the sample holds it, and left null,
 * or empty where noted, if it does not. The results go to the SampleData constructor in the order
 * it takes them. readRows copies a text table into a list of rows and always resets the reader
 * afterwards.
 */
package app.nexus.ui.sampledrilldown;

import genome.io.RegionMapper;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.LabeledRegion;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import nexus.data.Sample;
import nexus.data.SampleData;
import nexus.data.SampleDetail;
import nexus.data.SampleResults;
import nexus.settings.mutation.MutationProcessing;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.OptionsManager;
import app.io.RowSource;
import app.nexus.io.TableFileIo;
import app.nexus.process.expresults.ExpResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads everything the drill-down of one sample shows: the probe and SNP values, the segments,
 * the thresholds and the calls, the calls passed through the filter options.
 */
public class DrilldownDataLoader {

    /**
     * Loads with the shared mutation filter options.
     */
    public SampleData load(BuildSource source, Sample sample) throws IOException {
        // The mutation options come from the shared OptionsManager, so a change there reaches the
        // next load.
        return loadWithFilter(source, sample, OptionsManager.getInstance().getMutationOptions());
    }

    /**
     * The call positions are null when the sample holds no calls of any kind, so callers can tell
     * there is nothing to drill into.
     */
    public SampleData loadWithFilter(BuildSource source, Sample sample, FilterOptions filter) throws IOException {
        // applyOptions gives the filtered call, zygosity, mutation and value regions used below.
        SampleDetail detail = SampleResults.applyOptions(sample, filter);
        // The counts of the calls as filtered here, for the Sample Info, as View hands them.
        sample.getQcMetrics().setCopyNumberData(sample.hasProcessingType() ? detail.callRegions : null, sample.hasProcessingType() ? detail.zygosityRegions : null, sample.hasAnalysis() ? detail.mutationRegions : null);
        // Any one of the three call kinds is enough for the filtered call regions to be passed on.
        boolean hasCalls = sample.hasData("calls") || sample.hasData("zygosity") || sample.hasData("calls-mutation");

        // Without probe data the segment data stands in for the probes, and without either there
        // are no probes; SNP values fall back to SNP segments the same way.
        RegionMap<ArrayValue> probes = sample.hasData("probes") ? sample.loadCalls("probes")
                : sample.hasData("segments") ? sample.loadCalls("segments") : null;
        RegionMap<ArrayValue> snps = sample.hasData("snps") ? sample.loadCalls("snps")
                : sample.hasData("snpsegments") ? sample.loadCalls("snpsegments") : null;
        RegionMap<ArrayValue> alleles = sample.hasData("snps_allele_peaks") ? sample.loadCalls("snps_allele_peaks") : null;
        RegionMap<Double> segments = sample.hasData("segments") ? sample.readDoubles("segments") : null;
        RegionMap<Double> snpSegments = sample.hasData("snpsegments") ? sample.readDoubles("snpsegments") : null;
        // Read whatever the sample holds; unlike the others this one is not guarded by a hasData
        // check.
        RegionList<String> labels = sample.loadRecords("segments-tooltip", RegionMapper.STRING_VALUE_MAP);
        // Without analysis this is an empty list rather than null.
        RegionList<MutationProcessing.AnnotatedEffect> mutations = sample.hasAnalysis()
                ? sample.loadRecords("mutation notes", MutationProcessing.reader)
                : SegmentStats.<MutationProcessing.AnnotatedEffect>newEmpty();
        // Expression results are wrapped in a region map only when they exist, otherwise null.
        RegionMap<LabeledRegion> expression = ExpResults.resultsExists(sample)
                ? new RegionMap<LabeledRegion>(ExpResults.readAll(sample)) : null;

        // The arguments are matched by position, so their order must follow the SampleData
        // constructor.
        return new SampleData(sample, source,
                hasCalls ? detail.callRegions : null,
                segments,
                labels,
                probes,
                snps,
                alleles,
                snpSegments,
                // Empty, not null, without zygosity data: the summary's allelic grid is always built.
                detail.zygosityRegions,
                readRows(sample, "callthresholds"),
                sample.loadMap("zygositythresholds"),
                sample.getDisplayName(),
                sample.getProcessingType(),
                filter,
                sample.hasData("calls-mutation") ? detail.mutationRegions : null,
                detail.valueRegions,
                mutations,
                expression);
    }

    /**
     * The rows of the text table key, or null when the sample has none.
     */
    public static List<Map<String, String>> readRows(Sample sample, String key) {
        // A missing table gives no reader, and null is returned rather than an empty list, so a
        // missing table can be told apart from an empty one.
        RowSource source = TableFileIo.openReader(sample.getTxtFile(key));
        if (source == null) {
            return null;
        }
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        try {
            // Every row is copied in reading order, so the list outlives the reader.
            for (Map<String, String> row : source) {
                rows.add(row);
            }
        } finally {
            // The reader is reset even when reading fails partway.
            source.reset();
        }
        return rows;
    }
}

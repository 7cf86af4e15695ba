package nexus.data;

import genome.valregs.RegionMap;

/**
 * The filtered results of one sample, as the current filter options leave them, with its QC
 * summary.
 */
public class SampleDetail {
    /** Copy-number calls. */
    public final RegionMap<Integer> callRegions;
    /** Zygosity (allelic) calls. */
    public final RegionMap<Integer> zygosityRegions;
    /** Segments carried in the sample's results. */
    public final RegionMap<Integer> segmentRegions;
    /** Segments derived from the sample's values. */
    public final RegionMap<Integer> valueRegions;
    /** Calls of the mutation analysis. */
    public final RegionMap<Integer> mutationRegions;
    public final SampleQcMetrics summary;

    public SampleDetail(RegionMap<Integer> callRegions, RegionMap<Integer> zygosityRegions,
                        RegionMap<Integer> segmentRegions, RegionMap<Integer> valueRegions,
                        RegionMap<Integer> mutationRegions, SampleQcMetrics summary) {
        this.callRegions = callRegions;
        this.zygosityRegions = zygosityRegions;
        this.segmentRegions = segmentRegions;
        this.valueRegions = valueRegions;
        this.mutationRegions = mutationRegions;
        this.summary = summary;
    }
}

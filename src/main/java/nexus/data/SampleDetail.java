/*
 * Bundles one sample's filtered region maps with its QC summary in a single immutable holder, so
 * callers can pass them on together. The constructor only stores the six references it is given
 * and neither copies nor checks them.
 */
package nexus.data;

import genome.valregs.ExpressionValue;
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
    /** Expression changes of the sample's genes. */
    public final RegionMap<ExpressionValue> expressionRegions;
    /** Mutation effect codes of the sample's mutation notes. */
    public final RegionMap<Integer> valueRegions;
    /** Calls of the mutation analysis. */
    public final RegionMap<Integer> mutationRegions;
    /**
     * Summary statistics of the sample. It holds whatever the caller passed, null included, since
     * the constructor does no check.
     */
    public final SampleQcMetrics summary;

    public SampleDetail(RegionMap<Integer> callRegions, RegionMap<Integer> zygosityRegions,
                        RegionMap<ExpressionValue> expressionRegions, RegionMap<Integer> valueRegions,
                        RegionMap<Integer> mutationRegions, SampleQcMetrics summary) {
        this.callRegions = callRegions;
        this.zygosityRegions = zygosityRegions;
        this.expressionRegions = expressionRegions;
        this.valueRegions = valueRegions;
        this.mutationRegions = mutationRegions;
        this.summary = summary;
    }
}

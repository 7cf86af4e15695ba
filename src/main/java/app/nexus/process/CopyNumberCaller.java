package app.nexus.process;

import app.util.Pair;
import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.model.Sex;
import genome.valregs.GenomicLocation;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import bd.cgh.segment.ValuePair;

import java.util.List;
import java.util.Map;

/**
 * Call amplifications and losses from log2-ratio data.
 * @see LogRatioCaller
 */
public class CopyNumberCaller {

    public final LogRatioCaller model;
    public final double lossThreshold, minorFraction, minSize;

    /**
     * @param cnMin      minimum copy number to differentiate homozygous low
     *                   from heterozygous low
     * @param cnMax      maximum copy number to differentiate homozygous high
     *                   from heterozygous high
     * @param cnGain     minimum copy number to differentiate gain from neutral
     * @param cnLoss     maximum copy number to differentiate loss from neutral
     * @param cnHigh     log-ratio threshold to differentiate gain from high-gain
     * @param rule       correction rule for defective data ratios
     * @param purity     fraction (0 to 1); the smaller of it and its complement
     *                   is the minor fraction
     * @param deep       log-ratio threshold to differentiate loss from big-loss
     * @param amp        log-ratio threshold to differentiate gain from amplification
     * @param intensity  limit segments called with small data ratios
     * @param lossLimit  length above which minor-allele calls with code 1 are kept
     * @param minSizeKb  minimum number of informative bins per megabase
     */
    public CopyNumberCaller(
            double cnMin,
            double cnMax,
            double cnGain,
            double cnLoss,
            double cnHigh,
            double purity,
            double deep,
            double amp,
            double intensity,
            double lossLimit,
            double minSizeKb,
            LogRatioCaller.CopyNumberRule rule
    ) {
        model = new LogRatioCaller(cnMin, cnMax, cnGain, cnLoss, cnHigh, deep, amp, intensity, rule);
        // For example, a purity of 0.7 or 0.3 both give 0.3.
        this.minorFraction = Math.min(purity, 1 -purity);  // minor SNP allele frequency
        this.lossThreshold = lossLimit;
        // Turns a per-megabase count into a per-base density, the unit passesSizeFilter compares
        // against. For example, 5 gives 5e-6, so a 2,000,000-base segment needs at least 10 bins.
        this.minSize = minSizeKb /1E06;
    }

    /**
     * Doubles are compared with ==, so a NaN field makes two callers unequal.
     */
    @Override
    public boolean equals(Object o1) {
        if (o1 instanceof CopyNumberCaller) {
            final CopyNumberCaller c = (CopyNumberCaller) o1;
            return c.model.equals(model)
                    && c.minorFraction == minorFraction
                    && c.lossThreshold == lossThreshold
                    && c.minSize == minSize;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only the model is hashed, so equal callers still get equal hashes as long as the model's
        // hashCode agrees with its equals.
        return model.hashCode();
    }

    /**
     * Calls copy-number changes and minor-allele events for each segment.
     *
     * @return the copy-number calls and the filtered minor-allele calls
     */
    public Pair<RegionList<Integer>, RegionList<Integer>> callSegments(
            RegionList<ValuePair> ratios,
            RegionMap<Double> baf,
            Sex male, Sex female
    ) {
        RegionCollection<Integer> calls = SegmentStats.newListWithCapacity(ratios.size());
        RegionCollection<Integer> losses = SegmentStats.newListWithCapacity(ratios.size());
        for (Region r: ratios) {
            final ValuePair ss = (ValuePair) r.getValue();
            final GenomicRange tag = r.getRange();
            // Only the first value of the pair drives the copy-number call.
            final int callRatio = model.callCopyNumber(ss.first, tag.getChromosomeName(), male, female);
            final int callMinor = classifySegment(ss, callRatio);
            // A call of 0 is not recorded, so only nonzero calls reach the result.
            if (callRatio != 0) {
                calls.add(RegionFactory.createIntegerRegion(tag, callRatio));
            }
            // Code 2 means no minor-allele event. Any other code is kept only if the segment has
            // enough BAF regions on its chromosome.
            if (callMinor != 2 && passesSizeFilter(tag, baf.regionsOf(tag.getChromosome()))) {
                losses.add(RegionFactory.createIntegerRegion(tag, callMinor));
            }
        }
        // Only the minor-allele calls go through filterRegions; copy-number calls are returned
        // unfiltered.
        return Pair.of(calls.build(), filterRegions(losses.build(), male));
    }

    private boolean passesSizeFilter(GenomicRange tag, RegionList<Double> baf) {
        final Pair<Integer, Integer> ab = SegmentStats.indexRange(baf, (GenomicLocation) tag);
        // The index span of the BAF regions matching the segment, divided by the segment length.
        final double dnp = (ab.second - ab.first) / tag.getLength();
        return dnp >= minSize;
    }

    /**
     * Since && binds tighter than ||, a region is dropped if it is a code-1 call no longer than
     * lossThreshold (equal length is dropped), or if it lies on chrX or chrY while the sex is
     * Male.
     */
    private RegionList<Integer> filterRegions(RegionList<Integer> losses, Sex male) {
        final RegionCollection<Integer> filtered = SegmentStats.newListWithCapacity(losses.size());
        for (Region r: losses) {
            if (r.getValue().equals(1) && !(r.getRange().getLength() > lossThreshold)
                    || ("chrX".equalsIgnoreCase(r.getRange().getChromosomeName())
                    ||  "chrY".equalsIgnoreCase(r.getRange().getChromosomeName()))
                    &&  Sex.Male == male
            ) {
                continue;
            }
            filtered.add(r);
        }
        return filtered.build();
    }

    /**
     * The order matters: the -2 check must come before the 0.02 cut. With minorFraction 0.3, a
     * value of 0.01 gives 1, 0.1 gives 3 and 0.4 gives 2, but any value above 0.02 under a -2 call
     * gives 0. A NaN value always gives 2.
     */
    private int classifySegment(ValuePair ss, int callRatio) {
        if (Double.isNaN(ss.second)) {
            return 2;
        }
        if (callRatio == -2 && ss.second > 0.02) {
            return 0;
        }
        return  ss.second <= 0.02  ?  1
                : ss.second < minorFraction  ?  3
                : 2;
    }

    /**
     * Delegates per-chromosome copy number calling to the model.
     */
    public List<Map<String,String>> callCopyNumbers(
            BuildSource source,
            Sex male, Sex female
    ) {
        return model.tableFor(source, male, female);
    }
}

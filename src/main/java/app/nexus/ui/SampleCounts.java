/*
 * Builds, for each kind of call, a per-chromosome map of how many samples have that call over each
 * stretch of positions. The constructor gathers every sample's call, zygosity and mutation maps
 * into three lists, then runs count over them with different sets of call values, reporting
 * progress in quarters. count turns each sample's matching regions into +1/-1 steps, merges a
 * sample's overlapping calls so it adds at most one, sums the steps across samples, then sweeps
 * them to emit regions carrying the running depth. The genome field must be set before count runs,
 * because count reads the chromosome count from it.
 */
package app.nexus.ui;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import nexus.data.CnvStates;
import nexus.data.SampleDetail;
import app.ui.ProgressHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts, at every position of the genome, how many samples have a call there.
 * Gains are the main counts and losses the secondary ones of the threshold and p-value maps;
 * the count map uses the samples with any copy-number call (default) or any allelic event
 * (alternate).
 */
public class SampleCounts {

    /** Number of samples counted. */
    public final int totalSamples;
    /** Samples with a copy-number call (gain or loss). */
    public final RegionMap<Integer> defaultCounts;
    /** Samples with an allelic event (imbalance or LOH). */
    public final RegionMap<Integer> alternateCounts;
    /** Samples with a gain, for the threshold map. */
    public final RegionMap<Integer> thresholdCounts;
    /** Samples with a loss, for the threshold map. */
    public final RegionMap<Integer> thresholdSecondaryCounts;
    /** Samples with a gain, tested against the p-values. */
    public final RegionMap<Integer> pValueCounts;
    /** Samples with a loss, tested against the p-values. */
    public final RegionMap<Integer> pValueSecondaryCounts;
    /** Samples with an allelic imbalance. */
    public final RegionMap<Integer> imbalanceCounts;
    /** Samples with a loss of heterozygosity. */
    public final RegionMap<Integer> lohCounts;
    /** Samples with a mutation call. */
    public final RegionMap<Integer> mutationCounts;

    private static final int[] GAIN_CODES = {CnvStates.HIGH_GAIN_CODE, CnvStates.CN_GAIN_CODE};
    private static final int[] LOSS_CODES = {CnvStates.CN_LOSS_CODE, CnvStates.HOMOZYGOUS_LOSS_CODE};
    // allelic call values, as the region-probe table reads them
    private static final int[] IMBALANCE_CODES = {3};
    private static final int[] LOH_CODES = {0, 1};
    /**
     * Holds the imbalance values together with the LOH values, so alternateCounts covers a sample
     * wherever either kind of allelic event applies.
     */
    private static final int[] ALLELIC_CODES = {3, 0, 1};

    /**
     * Read only for its chromosome count; it is assigned first in the constructor because every
     * count call below depends on it.
     */
    private final BuildSource genome;

    public SampleCounts(BuildSource genome, Collection<SampleDetail> details, ProgressHandler monitor) {
        this.genome = genome;
        // Every detail is counted here, including those whose maps turn out to be null and add
        // nothing to the per-position counts.
        this.totalSamples = details.size();
        monitor.setMessage("Counting sample calls");
        List<RegionMap<Integer>> calls = new ArrayList<RegionMap<Integer>>(details.size());
        List<RegionMap<Integer>> allelic = new ArrayList<RegionMap<Integer>>(details.size());
        List<RegionMap<Integer>> mutations = new ArrayList<RegionMap<Integer>>(details.size());
        for (SampleDetail detail : details) {
            calls.add(detail.callRegions);
            allelic.add(detail.zygosityRegions);
            mutations.add(detail.mutationRegions);
        }
        // Passing null codes counts any nonzero call value, so gains and losses both count.
        defaultCounts = count(calls, null);
        alternateCounts = count(allelic, ALLELIC_CODES);
        monitor.setProgress(0.25);
        thresholdCounts = count(calls, GAIN_CODES);
        thresholdSecondaryCounts = count(calls, LOSS_CODES);
        monitor.setProgress(0.5);
        imbalanceCounts = count(allelic, IMBALANCE_CODES);
        lohCounts = count(allelic, LOH_CODES);
        monitor.setProgress(0.75);
        mutationCounts = count(mutations, null);
        monitor.setProgress(1.0);
        // The p-values are computed from the same calls, so they are tested against the same counts.
        pValueCounts = thresholdCounts;
        pValueSecondaryCounts = thresholdSecondaryCounts;
    }

    /**
     * @param codes the call values counted; null counts any nonzero call
     * @return per chromosome, the number of samples with a matching call over each stretch
     */
    private RegionMap<Integer> count(List<RegionMap<Integer>> samples, int[] codes) {
        Map<Integer, RegionList<Integer>> byChromosome = new HashMap<Integer, RegionList<Integer>>();
        for (int chr = 0; chr < genome.getChromosomeCount(); chr++) {
            // position -> change of the count there; a call covers start..end inclusive
            TreeMap<Double, Integer> steps = new TreeMap<Double, Integer>();
            for (RegionMap<Integer> sample : samples) {
                // A null sample map, or one with no regions on this chromosome, adds nothing to
                // the steps.
                RegionList<Integer> regions = sample == null ? null : sample.regionsOf(chr);
                if (regions == null) {
                    continue;
                }
                // a sample counts once where its own calls overlap
                TreeMap<Double, Integer> own = new TreeMap<Double, Integer>();
                for (Region<Integer> r : regions) {
                    if (!matches(r.getValue(), codes)) {
                        continue;
                    }
                    add(own, r.getStart(), 1);
                    // The end is inclusive, so the drop falls one past it: a call on 10..20 gives
                    // +1 at 10 and -1 at 21.
                    add(own, r.getEnd() + 1, -1);
                }
                // Only passes from zero to positive and back reach the shared steps, so calls
                // 10..20 and 15..30 from one sample add just +1 at 10 and -1 at 31.
                int depth = 0;
                for (Map.Entry<Double, Integer> e : own.entrySet()) {
                    int next = depth + e.getValue();
                    if (depth == 0 && next > 0) {
                        add(steps, e.getKey(), 1);
                    } else if (depth > 0 && next == 0) {
                        add(steps, e.getKey(), -1);
                    }
                    depth = next;
                }
            }
            RegionCollection<Integer> out = SegmentStats.newList();
            int depth = 0;
            Double start = null;
            // Each step closes the stretch from the previous step up to one before this key. For
            // example, sample A on 10..20 and sample B on 15..30 give regions 10..14 with depth 1,
            // 15..20 with depth 2 and 21..30 with depth 1.
            for (Map.Entry<Double, Integer> e : steps.entrySet()) {
                // Stretches where the depth is zero are skipped, so gaps between calls produce no
                // region.
                if (start != null && depth > 0) {
                    out.add(RegionFactory.createRegion(chr, start, e.getKey() - 1, depth));
                }
                depth += e.getValue();
                start = e.getKey();
            }
            // Every chromosome gets an entry, even when its list is empty.
            byChromosome.put(chr, out.build());
        }
        return new RegionMap<Integer>(byChromosome);
    }

    private static boolean matches(Integer value, int[] codes) {
        // A region with no value never matches, even when codes is null.
        if (value == null) {
            return false;
        }
        if (codes == null) {
            return value != 0;
        }
        for (int code : codes) {
            if (value == code) {
                return true;
            }
        }
        return false;
    }

    private static void add(TreeMap<Double, Integer> steps, double position, int change) {
        Integer old = steps.get(position);
        // Changes at the same position are summed, so a sample's call ending at 20 and another
        // starting at 21 cancel at 21 and leave its depth unbroken.
        steps.put(position, old == null ? change : old + change);
    }
}

package app.nexus.query;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.AllelicState;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.framework.license.LicenseManager2;
import nexus.data.CnvStates;
import nexus.data.Sample;
import nexus.data.SampleResults;
import nexus.settings.mutation.MutationProcessing;
import app.util.ValueTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Compute frequencies and build sets of states for samples.
 */
public class ScoreCalculator {

    /**
     * Compute frequencies for samples.
     * 
     * @param setsBySample
     *            - sets of values per Sample label.
     * @return frequencies for each Sample label.
     */
    public static <T> ValueTable<T, String, Double> computeFrequencies(ValueTable<T, String, TreeSet<String>> setsBySample) {
        // build complete set of names (in all samples)
        HashSet<String> names = new HashSet<String>();
        for (Set<String> set : setsBySample.getValues()) {
            names.addAll(set);
        }
        
        // Sorting the names makes each object's frequencies get stored in name order.
        TreeSet<String> uniqVals = new TreeSet<String>(names);
        Set<String> sampleLabels = setsBySample.keySet();
        Set<T> objects = setsBySample.getRowKeys();
        ValueTable<T, String, Double> frequencies = new ValueTable<T, String, Double>();

        // build fraction of samples having each name
        // outer-loop = selection objects
        for (T obj : objects) {
            for (String name : uniqVals) {
                double sum = 0;
                // inner-loop = sample labels
                for (String sampleLabel : sampleLabels) {
                    // Each object is expected to hold a set for every sample label.
                    TreeSet<String> snames = setsBySample.get(obj, sampleLabel);
                    if (snames.contains(name)) {
                        sum += 1.0;
                    }
                }
                // store frequency (per sample)
                double freq = sum / (double) sampleLabels.size();
                frequencies.put(obj, name, freq);
            }
        }
        return frequencies;
    }

    /**
     * Build sets of state names (active regions), indexed by Sample.
     * 
     * @param qr
     *            - probe-based query results.
     * @param results
     *            - query results for all samples.
     * @return set of state names, indexed by sample label.
     */
    public static <T> ValueTable<T, String, TreeSet<String>> collectSetsByKey(QueryResult<T> qr, SampleResults results) {
        Map<T, GenomicRange> regions = qr.results;
        ValueTable<T, String, TreeSet<String>> setsByKey = new ValueTable<T, String, TreeSet<String>>();

        // collect set of state names, per-sample, per-key
        for (T key : regions.keySet()) {
            // build set of state names, by sample
            GenomicRange bpr = regions.get(key);
            // Every sample is scanned once per key, so cost grows with keys times samples.
            Map<String, TreeSet<String>> sets = buildSetsForProbe(bpr, results, qr.completeOnly);
            for (String sname : sets.keySet()) {
                setsByKey.put(key, sname, sets.get(sname));
            }
        }
        return setsByKey;
    }

    /**
     * Compute set of state names for probe range.
     * 
     * @param r
     *            - probe range.
     * @param results
     *            - all sample results.
     * @param completeOnly
     *            - match complete or partial overlaps?
     * @return set of segment/probe/snp names, separately indexed by sample.
     */
    private static Map<String, TreeSet<String>> buildSetsForProbe(GenomicRange r, SampleResults results, boolean completeOnly) {
        Map<String, TreeSet<String>> sets = new HashMap<String, TreeSet<String>>();
        
        // iterate over sample results...
        for (Sample sampleLabel : results.getSamples()) {
            RegionMap<Integer> probes = results.getProbeValues(sampleLabel);
            RegionMap<Integer> segments = results.getSegmentValues(sampleLabel);
            RegionMap<Integer> snps = results.getSnpValues(sampleLabel);
          
            // have one or more segments within probe range?
            RegionList<Integer> prSegs = probes.regionsOverlapping(r);
            RegionList<Integer> segmRegions = segments.regionsOverlapping(r);
            // SNP regions are gathered only when the Affymetrix licence check passes. Otherwise an
            // empty list is used, so no mutation names reach the sets.
            RegionList<Integer> snpRegions = LicenseManager2.isAffymetrixEnabled() ? snps.regionsIn(new GenomicRange[] { r }) : SegmentStats.newEmpty();

            // collect the segment state names within the range
            TreeSet<String> names = null;
            // Partial mode takes every label of every overlapping region, with no coverage,
            // uniformity or contiguity test.
            if (!completeOnly) { // allow partial overlaps?
                names = unionOfNames(prSegs, segmRegions, snpRegions);
            } else {
                // In complete mode each source is filtered on its own. One source can add labels
                // while another adds none.
                names = new TreeSet<String>();
                TreeSet<String> gene_names = selectSymbols(prSegs, r);
                names.addAll(gene_names);
                
                TreeSet<String> seg_names = selectNames(segmRegions, r);
                names.addAll(seg_names);
                
                TreeSet<String> snp_names = selectMutationNames(snpRegions, r);
                names.addAll(snp_names);
            }

            // Sets are keyed by label string, so samples sharing a label overwrite each other and
            // the last one wins.
            sets.put(sampleLabel.getLabel(), names);
        }
        return sets;
    }

    /**
     * Puts all the segments' state names into a set (must be contiguous).
     * 
     * @param state
     *            - state values within a subset of segments.
     * @param pr
     *            - probe range to check against.
     * @return set of state names for all segments (in the range).
     */
    private static TreeSet<String> selectSymbols(RegionList<Integer> state, GenomicRange pr) {
        // The first entry must start at or before the range start and the last must end at or
        // after the range end. Otherwise the range is not fully covered and nothing is reported.
        if (state.isEmpty() || state.get(0).getStart() > pr.getStart()
                || state.get(state.size() - 1).getEnd() < pr.getEnd()) {
            return new TreeSet<String>();
        } else {
            TreeSet<String> names = new TreeSet<String>();
            // Every region must agree with the first on gain versus non-gain. A uniform run of
            // non-gain regions also passes, since only agreement is tested.
            boolean gain = CnvStates.isGain(state.get(0).getValue());
            for (Region<Integer> r : state) {
                boolean mismatch = gain != CnvStates.isGain(r.getValue());
                if (mismatch) {
                    return new TreeSet<String>();
                }
                names.add(CnvStates.getLabel(r.getValue()));
            }
            // Contiguity is checked only after the whole list has agreed, so a single gap discards
            // every collected label.
            return isContiguous(state) ? names : new TreeSet<String>();
        }
    }

    /**
     * Puts all the segments' state names into a set (must be contiguous).
     * 
     * @param state
     *            - state values within a subset of segments.
     * @param pr
     *            - probe range to check against.
     * @return set of state names for all segments (in the range).
     */
    private static TreeSet<String> selectNames(RegionList<Integer> state, GenomicRange pr) {
        if (state.isEmpty() || state.get(0).getStart() > pr.getStart()
                || state.get(state.size() - 1).getEnd() < pr.getEnd()) {
            return new TreeSet<String>();
        } else {
            TreeSet<String> names = new TreeSet<String>();
            // As with gains, every region must share the first region's imbalance result,
            // whichever way it goes.
            boolean imbal = AllelicState.isImbalance(state.get(0).getValue());
            for (Region<Integer> r : state) {
                boolean mismatch = imbal != AllelicState.isImbalance((r.getValue()));
                if (mismatch) {
                    return new TreeSet<String>();
                }                
                names.add(AllelicState.stateLabel((r.getValue())));
            }
            return isContiguous(state) ? names : new TreeSet<String>();
        }
    }

    /**
     * Check that segment regions are contiguous.
     * 
     * @param segmRegions
     *            - regions to check.
     * @return are they all contiguous?
     */
    private static boolean isContiguous(RegionList<Integer> segmRegions) {
        for (int i = 1; i < segmRegions.size(); i++) {
            Region<Integer> prev = segmRegions.get(i - 1);
            Region<Integer> next = segmRegions.get(i);
            // Regions may touch or overlap. A gap of at most one base is still contiguous, e.g.
            // end 100 then start 101 passes, but end 100 then start 102 fails.
            if (prev.getEnd() + 1.0 < next.getStart()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Union of copy-number labels, allelic state labels and mutation names.
     */
    private static TreeSet<String> unionOfNames(RegionList<Integer> cnvs, RegionList<Integer> segs, RegionList<Integer> snps) {
        TreeSet<String> union = new TreeSet<String>();
        for (Region<Integer> r : cnvs) {
            union.add(CnvStates.getLabel(r.getValue()));
        }
        for (Region<Integer> r : segs) {
            union.add(AllelicState.stateLabel(r.getValue()));
        }
        for (Region<Integer> r : snps) {
            // Mutation values are 1-based: value 1 reads entry 0. A value of 0 or above the table
            // size throws ArrayIndexOutOfBoundsException.
            union.add(MutationProcessing.TYPE_LABELS[r.getValue()-1]);
        }
        return union;
    }

    /**
     * Collect a subset of segment indices, overlapping a range of basepair
     * positions.
     * 
     * @param segments
     *            - all segments.
     * @param basepair
     *            - range of basepair positions to select over.
     * @param complete
     *            - test segments for copy-number gain (true) or allelic imbalance (false).
     * @return indices of the segments overlapping given positions.
     */
    public static List<GenomicRange> collectIndices(RegionList<Integer> segments,
            GenomicRange basepair, boolean complete) {
        if (segments.isEmpty() || segments.get(0).getStart() > basepair.getStart()
                || segments.get(segments.size() - 1).getEnd() < basepair.getEnd()) {
            // Every rejection returns the shared empty list, which cannot be added to.
            return Collections.emptyList();
        } else {
            List<GenomicRange> indices = new ArrayList<GenomicRange>();
            // The flag selects the test (gain or imbalance), and all segments must match the first
            // segment's result. A run that uniformly fails the test still yields indices.
            boolean targetFlag = matchesFlag(segments.get(0), complete);
            for (Region<Integer> r : segments) {
                boolean mismatch = targetFlag != matchesFlag(r, complete);
                if (mismatch) {
                    return Collections.emptyList();
                }
                indices.add(r.getRange());
            }
            return isContiguous(segments) ? indices : Collections.<GenomicRange> emptyList();
        }
    }

    /**
     * Check segment region (copy-number gain or allelic imbalance).
     * 
     * @param segRegion
     *            - segment region to check.
     * @param gain
     *            - check for copy-number gain (true) or allelic imbalance (false)?
     * @return does it match the flag?
     */
    private static boolean matchesFlag(Region<Integer> segRegion, boolean gain) {
        return gain ? CnvStates.isGain(segRegion.getValue()) : AllelicState.isImbalance((segRegion.getValue()));
    }

    private static TreeSet<String> selectMutationNames(RegionList<Integer> state, GenomicRange pr) {
        // Mutation names need full coverage and contiguity, but there is no uniformity test
        // between regions.
        if (state.isEmpty() || state.get(0).getStart() > pr.getStart() || state.get(state.size() - 1).getEnd() < pr.getEnd()) {
            return new TreeSet<String>();
        } else {
            if (isContiguous(state)) {
                TreeSet<String> names = new TreeSet<String>();
                for (Region<Integer> r : state) {
                    names.add(MutationProcessing.TYPE_LABELS[r.getValue()-1]);
                }
                return names;
            }
            return new TreeSet<String>();
        }
    }
}

package app.nexus.ui;

import app.segmentation.RegionMerger;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.framework.license.LicenseManager2;
import nexus.data.BuildSource;
import nexus.data.SampleDetail;
import nexus.data.SampleResults;
import bd.nexus.significance.SiteSignificance;
import bd.nexus.ui.ProfileAggregate;
import bd.nexus.significance.SiteSignificance.ThresholdDistribution;
import nexus.ui.options.OptionsManager;
import app.ui.BoundedDoubleModel;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import app.ui.UiException;
import app.util.ChangeListenerRegistry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Caches data for the significance test.
 * This data is computed on first access.
 */
public class SignificanceModel implements ChangeListener, ChangeListenerRegistry {

    public final JToggleButton.ToggleButtonModel toggleModel = new JToggleButton.ToggleButtonModel();
    /**
     * Listeners registered via {@link #addListener(ChangeListener)}.
     */
    private Set<ChangeListener> m_listeners = new LinkedHashSet<ChangeListener>();
    /**
     * The genome to get data for.
     */
    private final BuildSource genome;
    private final SampleResults sampleResults;
    /**
     * Collect the various counts in this object
     */
    private final SampleCounts results;
    private ProfileAggregate renderSettings;
    private final PValueResults pValueResults;
    private final ThresholdResults thresholdResults;
    private final CountResults countResults;
    private final AllelicResults allelicResults;
    private final MutationResults mutationResults;
    /**
     * Use the alternate counts for the count map.
     */
    private boolean useAlternate;
    /**
     * Show seq. variants over entire genes.
     */
    private boolean entireGene;
    /**
     * The threshold percentage: should be recomputed after setting
     */
    private final BoundedDoubleModel thresholdPercent;
    /**
     * The threshold for the pvalue: should also be recomputed after setting
     */
    private final BoundedDoubleModel pValueCutoff;
    /**
     * Computed pvalues
     */
    private SiteSignificance pValues;

    /**
     * @param thresholdPercent initial value for thresholdPercent
     * @param pValueCutoff initial value for pValueCutoff
     */
    public SignificanceModel(BuildSource genome,
            SampleResults sampleResults, double thresholdPercent, double pValueCutoff) {
        this.genome = genome;
        this.sampleResults = sampleResults;

        // initialise cached values
        results = new SampleCounts(this.genome,
                this.sampleResults.sampleDetails.values(), new NullTaskMonitor());

        // The percentage is clamped to 0..100 and the cutoff to 0..1, matching the divisions by
        // 100 and the p-value comparison.
        this.thresholdPercent = new BoundedDoubleModel(thresholdPercent, 0, 100);
        this.pValueCutoff = new BoundedDoubleModel(pValueCutoff, 0, 1);

        pValueResults = new PValueResults();
        thresholdResults = new ThresholdResults();
        countResults = new CountResults();
        allelicResults = new AllelicResults();
        mutationResults = new MutationResults();

        useAlternate = false;
        // initialise from user options
        toggleModel.setSelected(OptionsManager.getInstance().getGeneralOptions().isPeaksOnly());

        // Threshold and cutoff changes invalidate all cached maps through stateChanged.
        this.thresholdPercent.addListener(this);
        this.pValueCutoff.addListener(this);

        // Toggling filtering clears the caches, so the next fetch switches between computeFiltered
        // and computeAll.
        toggleModel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                notifyChanged();
            }
        });

    }

    /**
     * Changing this does not clear the cached maps. The new choice only applies at the next
     * recompute after a change notification.
     */
    public void setUseAlternate(boolean useAlternate) {
        this.useAlternate = useAlternate;
    }

    public boolean isUseAlternate() {
        return useAlternate;
    }

    /**
     * Seq. variants are shown over entire genes rather than regions; like setUseAlternate, the
     * caller sends the change notification.
     */
    public void setEntireGene(boolean entireGene) {
        this.entireGene = entireGene;
    }

    public boolean isEntireGene() {
        return entireGene;
    }

    /**
     * @return cached count data
     */
    public SampleCounts getResults() {
        return results;
    }

    /**
     * @return the aggregate profiles of the samples, built on first use
     */
    public ProfileAggregate getRenderSettings() {
        if (renderSettings == null) {
            renderSettings = new ProfileAggregate(genome, sampleResults.sampleDetails.values(), new NullTaskMonitor());
        }
        return renderSettings;
    }

    public BoundedDoubleModel getThresholdPercent() {
        return thresholdPercent;
    }

    public BoundedDoubleModel getPValueCutoff() {
        return pValueCutoff;
    }

    public SiteSignificance getPValues() {
        return pValues;
    }

    public BuildSource getGenome() {
        return genome;
    }

    /**
     * Compute the pvalues (might take a long time!)
     * @return the pvalues
     */
    public SiteSignificance computePValues(InputField input) {
        // A cancelled computation leaves pValues null, so the next call starts the computation
        // again instead of returning a cached failure.
        if (pValues == null) {
            long before = System.currentTimeMillis();
            // Each sample enters as its copy-number calls over the whole genome.
            List<RegionList> calls = new ArrayList<RegionList>(sampleResults.sampleDetails.size());
            for (SampleDetail detail : sampleResults.sampleDetails.values()) {
                calls.add(detail.callRegions.allRegions());
            }
            try {
                pValues = new SiteSignificance(genome,
                        calls, 10000, input);
            } catch (UiException e) {
                System.err.println("pvalue computation cancelled");
            }
            // The elapsed time is printed even when the computation was cancelled.
            long after = System.currentTimeMillis();
            System.out.println("P-Value computation time =" + (after - before) / 1000.0d);

        }
        return pValues;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        notifyChanged();
    }

    public RegionMap<Double> getPValueMain() {
        ensureComputed();
        return pValueResults.mainValues;
    }

    public RegionMap<Double> getPValueSecondary() {
        ensureComputed();
        return pValueResults.secondaryValues;
    }

    public RegionMap<Double> getThresholdMain() {
        ensureComputed();
        return thresholdResults.mainValues;
    }

    public RegionMap<Double> getThresholdSecondary() {
        ensureComputed();
        return thresholdResults.secondaryValues;
    }

    public RegionMap<Double> getCountMain() {
        ensureComputed();
        return countResults.mainValues;
    }

    public RegionMap<Double> getCountSecondary() {
        ensureComputed();
        return countResults.secondaryValues;
    }

    /** @return the aggregate gain regions */
    public RegionMap<Double> getCopyNumberRegions() {
        return getThresholdMain();
    }

    /** @return the aggregate loss regions */
    public RegionMap<Double> getLossRegions() {
        return getThresholdSecondary();
    }

    public RegionMap<Double> getImbalanceRegions() {
        ensureComputed();
        return allelicResults.mainValues;
    }

    public RegionMap<Double> getLohRegions() {
        ensureComputed();
        return allelicResults.secondaryValues;
    }

    public RegionMap<Double> getMutationRegions() {
        ensureComputed();
        return mutationResults.mainValues;
    }

    /**
     * Clear the variables, notify listeners that all data changed.
     */
    private void notifyChanged() {
        // Clear all data so it is recalculated on first fetch
        pValueResults.clearValues();
        thresholdResults.clearValues();
        countResults.clearValues();
        allelicResults.clearValues();
        mutationResults.clearValues();
        // send an <b>un</b>specified change event, to all 'our' listeners
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : m_listeners) {
            listener.stateChanged(event);
        }
    }

    @Override
    public void addListener(ChangeListener listener) {
        m_listeners.add(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Ensure results are computed
     */
    private void ensureComputed() {
        // All three result objects are cleared and recomputed together, so the p-value main map
        // alone serves as the "not yet computed" marker.
        if (pValueResults.mainValues == null) {
            recompute();
        }
    }

    /**
     * Clears and recomputes data
     */
    protected void recompute() {
        // The toggle chooses between peak detection with a percentage threshold (filtered) and
        // every region reaching an absolute count threshold (all).
        final boolean filtered = toggleModel.isSelected();
        if (filtered) {
            pValueResults.computeFiltered();
            thresholdResults.computeFiltered();
            countResults.computeFiltered();
            allelicResults.computeFiltered();
            mutationResults.computeFiltered();
        } else {
            pValueResults.computeAll();
            thresholdResults.computeAll();
            countResults.computeAll();
            allelicResults.computeAll();
            mutationResults.computeAll();
        }
    }

    /**
     * Collapses runs of adjacent regions together.
     * <p>
     * Additionally this will only merge runs if they are the same data type:
     * zero or non-zero.
     */
    private static RegionList<Double> collapseRuns(RegionList<Double> src) {
        // Fewer than two regions cannot be merged, so the input collection itself is returned.
        if (src.size() < 2) {
            return src;
        }
        RegionCollection out = SegmentStats.newListWithCapacity(src.size());
        int i = 0;
        // The outer loop stops one short of the end. If the last region was not absorbed by a run,
        // it is appended unchanged after the loop.
        while (i < src.size() - 1) {
            int chrom = src.get(i).getChromosome();
            double start = src.get(i).getStart();
            double end = src.get(i).getEnd();
            double val = src.get(i).getValue();
            ++i;
            // merge regions together if they are adjacent
            // "adjacent" can also mean possible an overlap
            while (i < src.size()
                    && src.get(i).getStart() < end + 1
                    && (src.get(i).getValue() != 0 || val == 0)
                    && (val != 0 || src.get(i).getValue() == 0)) {
                // A region joins the run when it starts at or before end + 1, meaning it touches
                // or overlaps the run, and when it is zero exactly when the run is zero. For
                // example, values 0,0,1 merge to 0,1.
                end = src.get(i).getEnd();
                // use min val for overlaps
                val = Math.min(val, src.get(i).getValue());
                // this region is not appended in the output list
                ++i;
            }
            // add current region to output before going to next
            out.add(RegionFactory.createDoubleRegion(
                    new GenomicRange(chrom, start, end), val));
        }

        // At this point i is size - 1 only when the final region was not consumed by the previous
        // run.
        if (i < src.size()) {
            // if i reaches the end we have not added the last region
            out.add(src.get(src.size() - 1));
        }
        return out.build();
    }

    /**
     * Computes and caches the main and secondary value maps from a pair of count maps.
     */
    abstract class ResultsBase {

        /**
         * Whether values inside gene regions are removed
         */
        private final boolean filterEnabled;
        /**
         * Values computed from the main counts
         */
        RegionMap<Double> mainValues;
        /**
         * Values computed from the secondary counts
         */
        RegionMap<Double> secondaryValues;

        protected abstract SiteSignificance getSignificance();

        protected abstract RegionMap<Integer> getMainCounts();

        protected abstract RegionMap<Integer> getSecondaryCounts();

        ResultsBase() {
            // The option is read once at construction, so later changes to it do not affect this
            // instance.
            this.filterEnabled = OptionsManager.getInstance().getMutationOptions().hasRegionFilter();
        }

        /**
         * Computes values at local count maxima that reach the threshold
         */
        void computeFiltered() {
            // This is a fraction, compared against count / total. For example, 10% of 50 samples
            // means a count of 5 gives 0.1 and passes.
            double threshold = thresholdPercent.getValue() / 100.0;
            Map<Integer, ThresholdDistribution> mainDistribution = null;
            Map<Integer, ThresholdDistribution> secondaryDistribution = null;
            SiteSignificance sig = getSignificance();
            if (sig != null) {
                mainDistribution = sig.getLeftMap();
                secondaryDistribution = sig.getRightMap();
            }
            mainValues = new RegionMap<Double>(filterByGenome(computeScores(getMainCounts(),
                    threshold, results.totalSamples, mainDistribution)));
            secondaryValues = new RegionMap<Double>(filterByGenome(computeScores(getSecondaryCounts(),
                    threshold, results.totalSamples, secondaryDistribution)));
        }

        /**
         * clear objects, recalculate on next use.
         */
        void clearValues() {
            mainValues = null;
            secondaryValues = null;
        }

        /**
         * Removes value regions that lie within a gene region.
         */
        private Map<Integer, RegionList<Double>> filterByGenome(
                final Map<Integer, RegionList<Double>> values) {
            // With filtering off, or with no gene annotation, the input map is returned as is.
            if (!filterEnabled) {
                return values;
            }
            RegionMap genome_regions = genome.getStartRegions();
            // shortcut if no genes
            if (genome_regions == null) {
                return values;
            }
            Map<Integer, RegionList<Double>> out =
                    new HashMap<Integer, RegionList<Double>>();
            for (Integer c : values.keySet()) {
                // retrieve the gene regions
                RegionList gene_regions = genome_regions.regionsOf(c);
                // retrieve the chromosome values, and filter
                RegionList<Double> val_regions = values.get(c);
                // Gene regions are merged first so the two-pointer walk below sees non-overlapping
                // genes in order. Value regions are assumed to be sorted by start.
                List merged = RegionMerger.mergeRegions(gene_regions);
                int gi = 0;
                int vi = 0;
                RegionCollection accepted
                        = SegmentStats.newListWithCapacity(val_regions.size());
                while (vi < val_regions.size() && gi < merged.size()) {
                    GenomicRange gene = (GenomicRange) merged.get(gi);
                    // keep value regions that start before the current gene
                    while (vi < val_regions.size()
                            && val_regions.get(vi).getStart() < gene.getStart()) {
                        // A value region that starts before the gene is kept even if it extends
                        // into the gene.
                        accepted.add(val_regions.get(vi++));
                    }
                    // discard value regions that end inside the gene
                    while (vi < val_regions.size()
                            && val_regions.get(vi).getEnd() <= gene.getEnd()) {
                        // Only regions that start inside or after the gene start and end by the
                        // gene end are dropped. A region that runs past the gene end survives and
                        // is checked against the next gene.
                        ++vi;
                    }
                    // next gene
                    ++gi;
                }
                // append any remaining vals
                while (vi < val_regions.size()) {
                    accepted.add(val_regions.get(vi++));
                }
                out.put(c, accepted.build());
            }
            return out;
        }

        /**
         * Compute the scores.
         * @return Map of scores for each chromosome
         */
        private Map<Integer, RegionList<Double>> computeScores(
                RegionMap<Integer> counts,
                double threshold, int total,
                final Map<Integer, ThresholdDistribution> distributions) {
            Map<Integer, RegionList<Double>> chrmaps
                    = new HashMap<Integer, RegionList<Double>>();
            final double pcutoff = pValueCutoff.getValue();
            for (int i = 0; i < genome.getChromosomeCount(); i++) {
                // check if there is any information regarding pvalues for this chromosome
                final ThresholdDistribution distribution =
                        distributions == null ? null : distributions.get(i);
                // at each chromosome over all base positions
                RegionList<Integer> reg = counts.regionsOf(i);
                RegionCollection repl = SegmentStats.newList();
                for (int ri = 0; ri < reg.size(); ++ri) {
                    // for each region in the chromosome
                    Region<Integer> vt = reg.get(ri);
                    // access to count value
                    double value = vt.getValue();
                    // first condition: does the value reach the percentage threshold?
                    boolean val_satisfied = value / total >= threshold;

                    // criteria: no region before, or the previous value is lower,
                    // OR if there is a gap between adjacent regions
                    boolean beg_satisfied = ri == 0
                            || value > reg.get(ri - 1).getValue()
                            || reg.get(ri - 1).getEnd() + 1 < vt.getStart();

                    // same stuff if we look at the next element
                    boolean end_satisfied = ri + 1 == reg.size()
                            || value > reg.get(ri + 1).getValue()
                            || vt.getEnd() + 1 < reg.get(ri + 1).getStart();

                    // compute a new value if all three satisfied
                    if (val_satisfied && beg_satisfied && end_satisfied) {
                        // Without a distribution for this chromosome, only the threshold and peak
                        // tests apply. Otherwise the p-value must be at or below the cutoff.
                        if (distribution == null || distribution.evaluate(
                                vt.getStart(), vt.getEnd(), vt.getValue()) <= pcutoff) {
                            // The stored value is the fraction of samples, not the raw count.
                            repl.add(RegionFactory.createDoubleRegion(vt.getRange(), value / total));
                        }
                    }
                }

                chrmaps.put(i, repl.build());
            }
            return chrmaps;
        }

        /**
         * Compute values for all positions
         */
        void computeAll() {
            Map<Integer, ThresholdDistribution> mainDistribution = null;
            Map<Integer, ThresholdDistribution> secondaryDistribution = null;
            SiteSignificance sig = getSignificance();
            if (sig != null) {
                mainDistribution = sig.getLeftMap();
                secondaryDistribution = sig.getRightMap();
            }
            mainValues = new RegionMap<Double>(filterByGenome(computeCounts(getMainCounts(),
                    results.totalSamples, mainDistribution)));
            secondaryValues = new RegionMap<Double>(filterByGenome(computeCounts(getSecondaryCounts(),
                    results.totalSamples, secondaryDistribution)));
        }

        private Map<Integer, RegionList<Double>> computeCounts(
                RegionMap<Integer> counts, int total, final Map<Integer, ThresholdDistribution> distributions) {
            // Unlike computeFiltered, this threshold is an absolute count. For example, 200
            // samples at 5% gives 10.
            final double threshold = total * thresholdPercent.getValue() / 100.0;
            final double pcutoff = pValueCutoff.getValue();
            Map<Integer, RegionList<Double>> chrmaps
                    = new HashMap<Integer, RegionList<Double>>();
            for (int i = 0; i < genome.getChromosomeCount(); i++) {
                // check if there is any information regarding pvalues for this chromosome
                final ThresholdDistribution distribution =
                        distributions == null ? null : distributions.get(i);
                // at each chromosome over all base positions
                RegionList<Integer> reg = counts.regionsOf(i);
                RegionCollection repl = SegmentStats.newList();
                for (Region<Integer> vt : reg) {
                    // access to count value
                    double value = vt.getValue();
                    // first condition: does the value reach the percentage threshold?
                    boolean val_satisfied = value >= threshold;
                    // Here there is no peak test. Every region reaching the threshold and passing
                    // the p-value check is kept.
                    if (val_satisfied && (
                            distribution == null || distribution.evaluate(
                            vt.getStart(), vt.getEnd(), vt.getValue()) <= pcutoff)) {
                        repl.add(RegionFactory.createDoubleRegion(vt.getRange(), value / total));
                    }
                }
                // try to collapse the runs of 0,0,1,1,1,... to just 0,1,...
                chrmaps.put(i, collapseRuns(repl.build()));
            }
            return chrmaps;
        }
    }

    /**
     * Provides results for the count map.
     */
    class CountResults extends ResultsBase {

        @Override
        protected SiteSignificance getSignificance() {
            // No p-value filtering is applied to the count map.
            return null;
        }

        @Override
        protected RegionMap<Integer> getMainCounts() {
            // Without export permission the count map is computed from an empty map, so it holds
            // no regions.
            return LicenseManager2.isExportAllowed() ?
                    useAlternate ? results.alternateCounts : results.defaultCounts :
                    new RegionMap<>(SegmentStats.newEmpty());
        }

        @Override
        protected RegionMap<Integer> getSecondaryCounts() {
            // The count map never has secondary values.
            return new RegionMap<>(SegmentStats.newEmpty());
        }
    }

    /**
     * Results for the threshold map.
     */
    class ThresholdResults extends ResultsBase {

        @Override
        protected SiteSignificance getSignificance() {
            // No p-value filtering is applied to the threshold map.
            return null;
        }

        @Override
        protected RegionMap<Integer> getMainCounts() {
            return results.thresholdCounts;
        }

        @Override
        protected RegionMap<Integer> getSecondaryCounts() {
            return results.thresholdSecondaryCounts;
        }
    }

    /**
     * Results for the pvalue map.
     */
    class PValueResults extends ResultsBase {

        @Override
        protected SiteSignificance getSignificance() {
            // This stays null until computePValues succeeds. Until then, p-value results are
            // filtered by threshold only.
            return getPValues();
        }

        @Override
        protected RegionMap<Integer> getMainCounts() {
            return results.pValueCounts;
        }

        @Override
        protected RegionMap<Integer> getSecondaryCounts() {
            return results.pValueSecondaryCounts;
        }
    }

    /**
     * Results for the allelic maps: imbalance is the main map, LOH the secondary one.
     */
    class AllelicResults extends ResultsBase {

        @Override
        protected SiteSignificance getSignificance() {
            return null;
        }

        @Override
        protected RegionMap<Integer> getMainCounts() {
            return results.imbalanceCounts;
        }

        @Override
        protected RegionMap<Integer> getSecondaryCounts() {
            return results.lohCounts;
        }
    }

    /**
     * Results for the mutation map.
     */
    class MutationResults extends ResultsBase {

        @Override
        protected SiteSignificance getSignificance() {
            return null;
        }

        @Override
        protected RegionMap<Integer> getMainCounts() {
            return results.mutationCounts;
        }

        @Override
        protected RegionMap<Integer> getSecondaryCounts() {
            return new RegionMap<>(SegmentStats.newEmpty());
        }
    }
}

/*
 * Builds the tables and default settings shared by result views: per-region comparison tables,
 * per-region summary percentages over all samples, base display colours and the registered
 * clustering algorithms. createTableModel builds each row with addRowValues and its headers with
 * addColumnHeaders, and both test the same comparison flags so values and column names line up.
 * createSummaryTableModel turns each target region into one computeSummaryRow result.
 * configureClustering builds an OptionsManager from createColorOptions, registers algorithms,
 * loads options, applies them through applyOptions and installs the manager as the shared
 * instance, so subclasses can change colours and option handling by overriding the two protected
 * hooks.
 */
package app.nexus;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.SegmentStats;
import bd.nexus.cluster.AbstractClusterAlgorithm;
import bd.nexus.cluster.AverageLinkageClustering;
import bd.nexus.cluster.ClusterAlgorithm;
import bd.nexus.cluster.ClusteringRegistry;
import bd.nexus.cluster.CompleteLinkageClustering;
import bd.nexus.cluster.KMeansClustering;
import bd.nexus.cluster.SingleLinkageClustering;
import nexus.data.Sample;
import nexus.data.SampleResults;
import app.nexus.ui.ColumnVisibility;
import bd.nexus.ui.comparison.ProfileComparison;
import bd.nexus.ui.options.DisplayOptions;
import nexus.ui.options.FactorListSettings;
import nexus.ui.options.OptionsManager;
import app.ui.table.ArrayTableModel;
import app.util.Pair;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

public abstract class AbstractResultsModel extends AbstractTemplateProvider implements NexusSettingsProvider {

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Pair<Double, Double> getDefaultRange() {
        return Pair.of(-1.08, 1.08);
    }

    @Override
    public double getDefaultValue() {
        return 0;
    }

    /**
     * Converts counts to percentages of each side of the comparison: with size1 = 20, scale1 is
     * 5.0, so a maximum of 7 in the region's span becomes 35.0. Adds exactly two values, the first
     * side then the second, both taken from the region's chromosome in the given set.
     */
    private static void addPercentages(List<Double> vals, ProfileComparison comparison, ProfileComparison.ComparisonSet globList, GenomicRange region) {
        double rowStart = region.getStart();
        double rowStop = region.getEnd();
        double scale1 = 100.0 / comparison.size1;
        double scale2 = 100.0 / comparison.size2;
        Pair.SamePair<RegionList<Integer>> globPair = globList.getComparison(region.getChromosomeName());
        vals.add(scale1 * SegmentStats.maxInRange(globPair.first, rowStart, rowStop));
        vals.add(scale2 * SegmentStats.maxInRange(globPair.second, rowStart, rowStop));
    }

    private static void addHeaderPair(List<String> headers, ProfileComparison comparison, String label) {
        headers.add(comparison.getSource().getLeftLabel() + label);
        headers.add(comparison.getSource().getRightLabel() + label);
    }

    /**
     * The order and conditions here must match addColumnHeaders, or values land under the wrong
     * column names: gain and loss always, imbalance and LOH only together, sequence variant only
     * when present.
     */
    private static void addRowValues(List<Double> vals, ProfileComparison comparison, GenomicRange region) {
        addPercentages(vals, comparison, comparison.gain, region);
        addPercentages(vals, comparison, comparison.loss, region);
        if (comparison.hasAlleleImbalance()) {
            addPercentages(vals, comparison, comparison.alleleImbalance, region);
            addPercentages(vals, comparison, comparison.loh, region);
        }
        if (comparison.hasSeqVariant()) {
            addPercentages(vals, comparison, comparison.seqVariant, region);
        }
    }

    /**
     * Each call to addHeaderPair adds the left then right label, matching the two values
     * addPercentages adds for the same set.
     */
    private static void addColumnHeaders(List<String> headers, ProfileComparison comparison) {
        addHeaderPair(headers, comparison, " gain %");
        addHeaderPair(headers, comparison, " loss %");
        if (comparison.hasAlleleImbalance()) {
            addHeaderPair(headers, comparison, " imbalance %");
            addHeaderPair(headers, comparison, " loh %");
        }
        if (comparison.hasSeqVariant()) {
            addHeaderPair(headers, comparison, " seq.var %");
        }
    }

    @Override
    public TableModel createTableModel(ProfileComparison comparison, List<GenomicRange> targetList) {
        List<double[]> rows = new ArrayList<double[]>();
        for (GenomicRange region : targetList) {
            // fill in values
            List<Double> vals = new ArrayList<Double>();
            addRowValues(vals, comparison, region);
            int nvals = vals.size();
            double[] row = new double[nvals];
            for (int i = 0; i < row.length; i++)
                row[i] = vals.get(i);
            rows.add(row);
        }
        List<String> headers = new ArrayList<String>();
        addColumnHeaders(headers, comparison);
        return new ArrayTableModel(headers, rows);
    }

    @Override
    public TableModel createSummaryTableModel(SampleResults results, List<GenomicRange> targetList) {
        List<double[]> rows = new ArrayList<double[]>();
        for (GenomicRange region : targetList) {
            double[] row = computeSummaryRow(results, region);
            rows.add(row);
        }
        if (results.hasZygosityCalls()) {
            return new ArrayTableModel(Arrays.asList("Gain %", "Loss %", "LOH %", "Imbalance %"), rows);
        } else {
            return new ArrayTableModel(Arrays.asList("Gain %", "Loss %"), rows);
        }
    }

    /**
     * Counts the samples with each kind of event in the region and divides by the sample count:
     * with 8 samples of which 3 count as gain, the first value is 37.5. LOH and imbalance are only
     * counted when zygosity calls exist and are found by segment values equal to 1.0 and 3.0. With
     * no samples, each value is 0 divided by 0.0, which is NaN in double arithmetic.
     */
    private double[] computeSummaryRow(SampleResults results, GenomicRange region) {
        int g_count = 0;
        int l_count = 0;
        int h_count = 0;
        int i_count = 0;
        for (Sample s : results.getSamples()) {
            int sum = RegionMap.sumIn(results.getProbeValues(s), region);
            int max = RegionMap.minIn(results.getProbeValues(s), region);
            boolean hasLOH = false;
            boolean hasImbalance = false;
            if (results.hasZygosityCalls()) {
                hasLOH = RegionMap.anyValueIn(results.getSegmentValues(s), region, 1.0);
                hasImbalance = RegionMap.anyValueIn(results.getSegmentValues(s), region, 3.0);
            }
            if (max > 0) {
                g_count++;
            }
            if (sum < 0) {
                l_count++;
            }
            if (hasLOH)
                h_count++;
            if (hasImbalance)
                i_count++;
        }
        double n = results.getSamples().size();
        return new double[] { 100.0 * g_count / n, 100.0 * l_count / n, 100.0 * h_count / n, 100.0 * i_count / n };
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public ClusterAlgorithm createClusterAnalysis() {
        return ClusteringRegistry.getInstance().getSelectedAlgorithm();
    }

    protected DisplayOptions createColorOptions() {
        return baseColorOptions();
    }

    /**
     * Display options holding the base colours of the products that keep no colours of their own.
     */
    public static DisplayOptions baseColorOptions() {
        DisplayOptions opts = new DisplayOptions();
        Map<String, Color> colorMap = new LinkedHashMap<String, Color>(6);
        colorMap.put("Probe_color", Color.gray);
        colorMap.put("Segment_color", Color.black);
        colorMap.put("Moving_average_line", new Color(255, 204, 0));
        opts.setBaseColors(colorMap);
        opts.setUseRainbow(true);
        return opts;
    }

    @Override
    public void configureClustering() {
        // The complete-linkage algorithm is named as selected before it is registered, and all
        // four algorithms are registered before load() runs.
        OptionsManager opMan = new OptionsManager(createColorOptions());
        ClusteringRegistry clusterReg = opMan.getClusteringRegistry();
        clusterReg.register(new KMeansClustering());
        clusterReg.register(new AverageLinkageClustering());
        AbstractClusterAlgorithm clCl = new CompleteLinkageClustering();
        clusterReg.setSelectedName(clCl.getName());
        clusterReg.register(clCl);
        clusterReg.register(new SingleLinkageClustering());

        opMan.load();

        FactorListSettings opVals = opMan.getSessionOptions();
        // Saved session options are applied to the view before the mutation options are reset and
        // the manager becomes the shared instance.
        applyOptions(opVals);
        opMan.resetMutationOptions();
        OptionsManager.setInstance(opMan);
    }

    @Override
    protected ColumnVisibility.VisibilityPolicy createTemplateBuilder() {
        return new ColumnVisibility.DefaultVisibilityRules();
    }

    protected void applyOptions(FactorListSettings opVals) {
        opVals.applyToView();
    }
}
